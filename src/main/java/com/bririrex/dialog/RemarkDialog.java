/*
 * Shows the remark layout in a dialog with the DialogThemeNoAnim style and adds no behavior beyond
 * setting that content view.
 */
package com.bririrex.dialog;

import android.app.Dialog;
import android.content.Context;

import com.bririrex.qinmi.R;

public class RemarkDialog extends Dialog {

    public RemarkDialog(Context context) {
        super(context, R.style.DialogThemeNoAnim);
        initView(context);
    }

    void initView(Context context) {
        setContentView(R.layout.dialog_remark);
    }
}
