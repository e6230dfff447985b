/*
 * Lets the user edit the company address and POSTs it as JSON to the company/update endpoint.
 * launch() passes the current address, and initView pre-fills the field with the cursor at its
 * end. The confirm button calls requestUpdate, which sends only if checkAllParamValid passes. On a
 * zero result code the new address goes back in a result intent under EXTRA_ADDR and the screen
 * closes two seconds later. Any other code, or a connection error, leaves the screen open with a
 * failure toast.
 */
package com.bririrex.qinmi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.FastJsonRequest;
import com.android.volley.toolbox.Volley;
import com.bririrex.data.JsonUtils;
import com.bririrex.data.UserAccount;
import com.bririrex.views.CustomToast;
import com.bririrex.views.LoadingDialog;
import com.bririrex.views.NavigationBar;

import java.util.HashMap;

import utils.network.ResponseListenerWrapper;

public class EditCompanyAddrActivity extends BaseActivity {
    /**
     * Key for the address in both the launch intent and the result intent sent back after a
     * successful update.
     */
    public static final String EXTRA_ADDR = "addr";

    EditText addrEditText;

    public static void launch(Context ctx, String address) {
        Intent intent = new Intent(ctx, EditCompanyAddrActivity.class);
        intent.putExtra(EXTRA_ADDR, address);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    void initView() {
        setContentView(R.layout.activity_edit_company_addr);
        addrEditText = ((EditText) findViewById(R.id.addr_et));
        initNavigation();
        findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestUpdate();
            }
        });
        String addr = getIntent().getStringExtra(EXTRA_ADDR);
        if (!TextUtils.isEmpty(addr)) {
            addrEditText.setText(addr);
            // Puts the cursor after the last character, so typing continues the existing address.
            addrEditText.setSelection(addr.length());
        }
    }

    void initNavigation() {
        NavigationBar naviBar = (NavigationBar) findViewById(R.id.navi_bar);
        naviBar.setLeftText(R.string.back);
        naviBar.setCenterText("修改公司地址");
        naviBar.setOnNavigationBarClickListener(new NavigationBar.OnNavigationBarClickListener() {
            @Override
            public void onRightClick(View navi) {
            }

            @Override
            public void onLeftClick(View navi) {
                finish();
            }

            @Override
            public void onCenterClick(View navi) {
            }
        });
    }

    /**
     * Requires a non-empty address of at least 5 characters, counted before any trimming. "abcd"
     * fails with the short-address toast, while two spaces followed by three letters passes.
     */
    boolean checkAllParamValid() {
        boolean pass = false;
        if (TextUtils.isEmpty(addrEditText.getText())) {
            CustomToast.showToast("请填写公司地址", false, false);
        } else if (addrEditText.getText().toString().length() < 5) {
            CustomToast.showToast("公司地址不应少于5个字", false, false);
        } else {
            pass = true;
        }
        return pass;
    }

    void requestUpdate() {
        if (checkAllParamValid()) {
            HashMap<String, String> jsonMap = new HashMap<>();
            jsonMap.put("companyId", UserAccount.account.companyId);
            jsonMap.put("secretaryUid", UserAccount.account.uid);
            jsonMap.put("addr", addrEditText.getText().toString());

            final LoadingDialog loadingDialog = LoadingDialog.createLoadingDialog(this);
            // A fresh Volley queue is made for each update request and is not kept in a field.
            RequestQueue requestQueue = Volley.newRequestQueue(this);
            String loginUrl = UserAccount.MAIN_HOST + "company/update";
            FastJsonRequest request = new FastJsonRequest(Request.Method.POST,
                    loginUrl, JSON.toJSONString(jsonMap), new ResponseListenerWrapper() {
                @Override
                public void onReceiveResponse(Object response) {
                    loadingDialog.dismiss();
                    // A response without a code field yields -1 and takes the failure branch, like
                    // any other non-zero code.
                    int code = JsonUtils.getInteger(response, "code", -1);
                    if (0 == code) {
                        CustomToast.showToast("更新成功", true, false);
                        Intent data = new Intent();
                        // The result carries the same text that was sent in the request body.
                        data.putExtra(EXTRA_ADDR, addrEditText.getText().toString());
                        setResult(RESULT_OK, data);
                        delayFinish(2000);
                    } else {
                        CustomToast.showToast("更新失败", false, false);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Logs the Volley error message under the qinmi tag before the user sees the
                    // connection toast.
                    Log.d("qinmi", "login fail" + error.getMessage());
                    CustomToast.showToast("连接服务器失败", false, false);
                    loadingDialog.dismiss();
                }
            });
            loadingDialog.show();
            requestQueue.add(request);
        }
    }

    /**
     * Finishes after delay milliseconds by posting to the address field's handler; it is called
     * with 2000 after success.
     */
    void delayFinish(long delay) {
        addrEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, delay);
    }
}
