/*
 * Shows a dialog with a date wheel and a text view that mirrors the wheel's date, rewriting the
 * text each time the wheel reports a change.
 */
package com.bririrex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.bririrex.qinmi.R;
import com.bririrex.views.DateWheel;

import java.util.Locale;

public class OrderCommisionerDialog extends Dialog {
    TextView dateTextView;
    DateWheel dateWheel;

    public OrderCommisionerDialog(Context context) {
        super(context, R.style.DialogThemeNoAnim);
        initView(context);
    }

    void initView(Context context) {
        setContentView(R.layout.dialog_order_commissioner);
        dateTextView = (TextView) findViewById(R.id.brand_tv);
        dateWheel = (DateWheel) findViewById(R.id.datewheel);

        dateWheel.setOnDateChangeListener(new DateWheel.OnDateChangeListener() {
            @Override
            public void onDateChange(DateWheel dateWheel, int year, int month, int day) {
                // Values are printed unpadded as the wheel reports them, so month 3 and day 7 give
                // 3月7日; until the first change the text view keeps whatever text the layout gives
                // it.
                String d = String.format(Locale.getDefault(), "%d年%d月%d日", year, month, day);
                dateTextView.setText(d);
            }
        });
    }
}
