/*
 * Shows one service's details from a JSON string passed in the intent: its name, its unit as the
 * amount field's hint, and an on/off switch whose state is mirrored as text. launch() packs the
 * JSON string into EXTRA_SERVICE_INFO. initView parses that string before it fills the views, so
 * every lookup reads from the parsed object.
 */
package com.bririrex.qinmi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririrex.data.JsonUtils;
import com.bririrex.views.SlipButton;

public class CheckModifyServiceActivity extends BaseActivity implements View.OnClickListener {
    public static final String EXTRA_SERVICE_INFO = "service_info";

    TextView serviceNameTextView;
    TextView serviceStateTextView;
    EditText brandEditText, amountEditText, remarkEditText;
    ImageView iconImageView;
    SlipButton slipButton;

    /**
     * Parsed form of the EXTRA_SERVICE_INFO string. It stays null when the intent carries no such
     * extra.
     */
    Object infoJson;

    public static void launch(Context ctx, String serviceInfo) {
        Intent intent = new Intent(ctx, CheckModifyServiceActivity.class);
        intent.putExtra(EXTRA_SERVICE_INFO, serviceInfo);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    void initView() {
        setContentView(R.layout.activity_modify_service);
        String jsonString = getIntent().getStringExtra(EXTRA_SERVICE_INFO);
        if (jsonString != null) {
            infoJson = JsonUtils.Parse(jsonString);
        }
        slipButton = (SlipButton) findViewById(R.id.slipbutton);
        serviceStateTextView = (TextView) findViewById(R.id.service_state_tv);
        // Each toggle of the slip button rewrites the state label, using the open text when
        // checked and the closed text when unchecked.
        slipButton.setOnCheckStateChangeListener(new SlipButton.OnCheckStateChangeListener() {
            @Override
            public void onChanged(View v, boolean checkState) {
                if (checkState) {
                    serviceStateTextView.setText(R.string.service_in_open);
                } else {
                    serviceStateTextView.setText(R.string.service_in_close);
                }
            }
        });
        iconImageView = (ImageView) findViewById(R.id.icon_img);
        serviceNameTextView = (TextView) findViewById(R.id.service_name_tv);
        brandEditText = (EditText) findViewById(R.id.brand_et);
        amountEditText = (EditText) findViewById(R.id.amount_et);
        remarkEditText = (EditText) findViewById(R.id.remark_et);
        // Missing keys fall back to empty strings, so JSON without "unit" leaves the amount field
        // with an empty hint.
        serviceNameTextView.setText(JsonUtils.getString(infoJson, "serviceName", ""));
        amountEditText.setHint(JsonUtils.getString(infoJson, "unit", ""));
        // The remark hint is fixed text, not taken from the service JSON.
        remarkEditText.setHint("无");
        findViewById(R.id.confirm_btn).setOnClickListener(this);
        findViewById(R.id.back_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            finish();
        }
    }
}
