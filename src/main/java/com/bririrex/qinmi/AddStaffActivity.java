/*
 * Collects a new staff member's name, mobile number and initial password and checks them locally.
 * It then POSTs them as JSON to the company/addmember endpoint through a Volley queue that the
 * activity owns. A click on the add button runs the checks in areAllParamValid, and only when they
 * pass is a loading dialog shown and the request queued. On a zero result code it shows a success
 * toast and posts a textMessage notification naming the new staff member. It then sets RESULT_OK
 * and closes after two seconds, and the queue is stopped in onDestroy.
 */
package com.bririrex.qinmi;

import android.os.Bundle;
import android.text.TextUtils;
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
import com.bririrex.data.MD5;
import com.bririrex.data.QMConstants;
import com.bririrex.data.UserAccount;
import com.bririrex.data.extra.NotificationCenter;
import com.bririrex.views.CustomToast;
import com.bririrex.views.LoadingDialog;
import com.bririrex.views.NavigationBar;

import java.util.HashMap;
import java.util.Map;

import utils.network.ResponseListenerWrapper;

public class AddStaffActivity extends BaseActivity implements View.OnClickListener {
    EditText nameEditText, phoneEditText, passwordEditText;

    /**
     * Created once in initView and reused for every add request until onDestroy stops it.
     */
    RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    void initView() {
        setContentView(R.layout.activity_add_staff);
        requestQueue = Volley.newRequestQueue(this);
        nameEditText = (EditText) findViewById(R.id.name_et);
        phoneEditText = (EditText) findViewById(R.id.phone_et);
        passwordEditText = (EditText) findViewById(R.id.password_et);
        findViewById(R.id.add_staff_btn).setOnClickListener(this);
        initNavigation();
    }

    void initNavigation() {
        NavigationBar naviBar = (NavigationBar) findViewById(R.id.navi_bar);
        naviBar.setLeftText(R.string.back);
        naviBar.setCenterText("添加新员工");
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

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.add_staff_btn) {
            requestAddStaff();
        }
    }

    /**
     * Checks the fields in a fixed order and shows a toast for the first failure only, returning
     * true only when every check passes. The name must be non-empty after trimming, so three
     * spaces fail the second branch. The phone must be exactly 11 characters and start with "1".
     * The password needs at least 6 characters, so "abc12" fails and "abc123" passes.
     */
    boolean areAllParamValid() {
        boolean pass = false;
        if (TextUtils.isEmpty(nameEditText.getText())) {
            CustomToast.showToast("请填写员工姓名", false, false);
        } else if (TextUtils.isEmpty(nameEditText.getText().toString().trim())) {
            CustomToast.showToast("请填写员工姓名", false, false);
        } else if (TextUtils.isEmpty(phoneEditText.getText())) {
            CustomToast.showToast("请填写员工11位手机号", false, false);
        } else if (phoneEditText.getText().length() != 11) {
            CustomToast.showToast("请填写员工11位手机号", false, false);
        } else if (!phoneEditText.getText().toString().startsWith("1")) {
            CustomToast.showToast("请填写正确的手机号", false, false);
        } else if (TextUtils.isEmpty(passwordEditText.getText())) {
            CustomToast.showToast("请填写初始密码，至少6位", false, false);
        } else if (passwordEditText.getText().length() < 6) {
            CustomToast.showToast("请填写初始密码，至少6位", false, false);
        } else {
            pass = true;
        }
        return pass;
    }

    void requestAddStaff() {
        if (areAllParamValid()) {
            final LoadingDialog loadingDialog = LoadingDialog.createLoadingDialog(this);
            Map<String, String> jsonMap = new HashMap<>();
            // The company and caller ids come from the logged-in account in UserAccount.account.
            // The password is sent only as the output of MD5.getMD5, not as the typed text.
            jsonMap.put("companyId", UserAccount.account.companyId);
            jsonMap.put("secretaryUid", UserAccount.account.uid);
            jsonMap.put("staffType", "2");
            jsonMap.put("mobilePhone", phoneEditText.getText().toString());
            jsonMap.put("username", nameEditText.getText().toString());
            jsonMap.put("password", MD5.getMD5(passwordEditText.getText().toString()));
            String requestUrl = UserAccount.MAIN_HOST + "company/addmember";
            FastJsonRequest request = new FastJsonRequest(Request.Method.POST, requestUrl, JSON.toJSONString(jsonMap), new ResponseListenerWrapper() {
                @Override
                public void onReceiveResponse(Object response) {
                    loadingDialog.dismiss();
                    // A response without a code field reads as -1 and takes the error branch. Any
                    // non-zero code is turned into text by
                    // QMConstants.RequestResultCode.getErrorMessage.
                    int code = JsonUtils.getInteger(response, "code", -1);
                    if (0 == code) {
                        CustomToast.showToast(String.format("添加成功，请提醒%s下载亲秘登录。", nameEditText.getText()), true, false);
                        // Sends a bracketed message containing the staff name to
                        // NotificationCenter under the "textMessage" name, with a null sender.
                        NotificationCenter.getInstance().postNotification(null, "textMessage",
                                "[用户添加了新员工：" + nameEditText.getText() + "]");
                        // RESULT_OK reaches a caller that started this screen for a result, and
                        // the screen stays open two more seconds before finishing.
                        setResult(RESULT_OK);
                        delayFinish(2000);
                    } else {
                        CustomToast.showToast(QMConstants.RequestResultCode.getErrorMessage(code), false, false);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network or HTTP failures only dismiss the dialog and show a generic
                    // connection error, so the form keeps its input for another try.
                    loadingDialog.dismiss();
                    CustomToast.showToast("服务器连接错误", false, false);
                }
            });
            loadingDialog.show();
            requestQueue.add(request);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's cache and network dispatcher threads so they do not outlive the
        // activity.
        requestQueue.stop();
    }

    /**
     * Schedules finish() through the phone field's view handler after delay milliseconds; 2000
     * gives a two-second pause.
     */
    void delayFinish(long delay) {
        phoneEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, delay);
    }
}
