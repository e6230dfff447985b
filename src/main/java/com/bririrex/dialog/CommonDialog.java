/*
 * Shows a two-button dialog with a title and body text. Each button's click goes to a listener the
 * caller sets together with that button's label. The dialog itself listens to both buttons and
 * forwards each click to the matching stored listener. A listener that was never set makes the
 * click do nothing, and neither path dismisses the dialog, so callers must close it themselves.
 */
package com.bririrex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bririrex.qinmi.R;

public class CommonDialog extends Dialog implements View.OnClickListener {
    TextView titleTextView, contentTextView;
    Button leftButton, rightButton;
    View verticalSepView;

    public CommonDialog(Context context) {
        super(context, R.style.DialogThemeNoAnim);

        init(context);
    }

    void init(Context context) {
        setContentView(R.layout.dialog_common);
        titleTextView = (TextView) findViewById(R.id.title_tv);
        contentTextView = (TextView) findViewById(R.id.content_tv);
        leftButton = (Button) findViewById(R.id.left_button);
        rightButton = (Button) findViewById(R.id.right_button);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        verticalSepView = findViewById(R.id.vertical_sep_view);
    }

    View.OnClickListener onLeftClickListener, onRightClickListener;

    public void setOnLeftClickListener(String text, View.OnClickListener listener) {
        leftButton.setText(text);
        onLeftClickListener = listener;
    }

    /**
     * Looks up the string resource and delegates to the String overload.
     */
    public void setOnLeftClickListener(int textId, View.OnClickListener listener) {
        setOnLeftClickListener(getContext().getResources().getString(textId), listener);
    }

    public void setOnRightClickListener(int textId, View.OnClickListener listener) {
        setOnRightClickListener(getContext().getResources().getString(textId), listener);
    }

    public void setOnRightClickListener(String text, View.OnClickListener listener) {
        rightButton.setText(text);
        onRightClickListener = listener;
    }

    /**
     * Also hides the separator between the buttons, so the left button stands alone.
     */
    public void hideRightButton(){
        rightButton.setVisibility(View.GONE);
        verticalSepView.setVisibility(View.GONE);
    }

    public void setDialogTitle(String text){
        titleTextView.setText(text);
    }

    public void setContentText(String text){
        contentTextView.setText(text);
    }

    @Override
    public void onClick(View v) {
        // Compares by identity against the two button fields that init filled in.
        if (v == leftButton) {
            if(onLeftClickListener != null){
                onLeftClickListener.onClick(v);
            }
        } else if (v == rightButton) {
            if(onRightClickListener != null){
                onRightClickListener.onClick(v);
            }
        }
    }
}
