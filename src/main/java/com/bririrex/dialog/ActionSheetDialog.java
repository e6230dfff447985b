/*
 * Builds an action-sheet dialog with a title that shows once setTitle is called, a vertical layout
 * of rows each followed by a thin gray separator, and a cancel button. setItems turns an array of
 * labels into clickable rows. Each row reports its index to one listener and then closes the
 * dialog, and the cancel button reports CANCEL_BUTTON_INDEX to that same listener. Callers can add
 * their own views through addItemView or getCustomLayout.
 */
package com.bririrex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririrex.qinmi.MyApplication;
import com.bririrex.qinmi.R;

public class ActionSheetDialog extends Dialog {
    /**
     * -1 can't clash with a row index, since rows are numbered from 0.
     */
    public final static int CANCEL_BUTTON_INDEX = -1;

    public ActionSheetDialog(Context context) {
        super(context, R.style.DialogTheme);
        // initView runs in the constructor, so the view fields are set before any setter is
        // called.
        initView(context);
    }

    TextView titleTextView;
    LinearLayout customLayout;

    protected void initView(Context context) {
        setContentView(R.layout.dialog_action_sheet);
        customLayout = (LinearLayout) findViewById(R.id.custom_layout);
        titleTextView = (TextView) findViewById(R.id.title_tv);
    }

    public LinearLayout getCustomLayout() {
        return customLayout;
    }

    @Override
    public void setTitle(CharSequence title) {
        titleTextView.setText(title);
        titleTextView.setVisibility(View.VISIBLE);
    }

    public void setItems(String[] items, final DialogInterface.OnClickListener l) {
        // 10 density-independent pixels turned into pixels; at a density of 2.0 this is 20 px.
        int padding = (int) (10 * MyApplication.screenDensity);
        for (int i = 0; i < items.length; ++i) {
            TextView textView = new TextView(getContext());
            textView.setPadding(padding, padding, padding, padding);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textView.setLayoutParams(lp);
            textView.setGravity(Gravity.CENTER);
            textView.setText(items[i]);
            // A final copy of i, because the anonymous listener can only capture final values.
            final int index = i;
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    l.onClick(ActionSheetDialog.this, index);
                    ActionSheetDialog.this.dismiss();
                }
            });
            customLayout.addView(textView);
            View sep = new View(getContext());
            // The separator is 2 pixels high and is not scaled by density.
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
            sep.setLayoutParams(lp);
            sep.setBackgroundColor(getContext().getResources().getColor(R.color.gray_1));
            customLayout.addView(sep);
        }
        // The cancel button gets its listener here, so it reports to l only after setItems has
        // run; calling setItems again adds a second set of rows and replaces this listener.
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                l.onClick(ActionSheetDialog.this, CANCEL_BUTTON_INDEX);
                ActionSheetDialog.this.dismiss();
            }
        });
    }

    public void addItemView(View view, LinearLayout.LayoutParams lp) {
        customLayout.addView(view, lp);
        View sep = new View(getContext());
        // The caller's lp has already been applied to their view, so the variable is reused for
        // the separator.
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
        sep.setLayoutParams(lp);
        sep.setBackgroundColor(getContext().getResources().getColor(R.color.gray_1));
        customLayout.addView(sep);
    }
}
