/*
 * Shows a dialog with back and open buttons. Both only close it, because the shared click handler
 * dismisses without checking which view was clicked.
 */
package com.bririrex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.bririrex.qinmi.R;

public class OpenQinmiDialog extends Dialog implements View.OnClickListener {
    public OpenQinmiDialog(Context context) {
        super(context, R.style.DialogThemeNoAnim);
        init(context);
    }

    void init(Context context) {
        setContentView(R.layout.dialog_open_qinmi);

        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.open_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
