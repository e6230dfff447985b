/*
 * Lets a user reset a forgotten password with their phone number and an SMS code. onSendSmsClick
 * checks the phone number and posts it to the SMS endpoint; a zero result code starts a countdown
 * that blocks new requests while the `ticker` field is above zero. onConfirmClick checks the code
 * and both password fields, then posts the code, the phone number and an MD5 hash of the new
 * password; success shows a toast and closes the screen. Both requests go through the one Volley
 * queue built in initView, so initView must run before either click handler.
 */
package com.bririrex.qinmi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.FastJsonRequest;
import com.android.volley.toolbox.Volley;
import com.umeng.analytics.MobclickAgent;
import com.bririrex.data.JsonUtils;
import com.bririrex.data.MD5;
import com.bririrex.data.QMConstants;
import com.bririrex.data.UserAccount;
import com.bririrex.views.CustomToast;
import com.bririrex.views.LoadingDialog;
import com.bririrex.views.NavigationBar;

import java.util.HashMap;

import utils.network.ResponseListenerWrapper;

public class RetrievePasswordActivity extends BaseActivity
{

    EditText phoneEditText;
    EditText newPasswordEditText;
    EditText confirmEditText;
    EditText codeEditText;
    Button sendSmsButton;
    NavigationBar navigationBar;
    /**
     * Created in initView and shared by both network requests.
     */
    RequestQueue requestQueue;

    public static void launch(Context context)
    {
        Intent intent = new Intent(context, RetrievePasswordActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        initView();
    }

    /**
     * The layout must be set before any findViewById call, so the view lookups that follow depend
     * on this order.
     */
    void initView()
    {
        setContentView(R.layout.activity_retrieve_password);

        requestQueue = Volley.newRequestQueue(this);
        sendSmsButton = (Button) findViewById(R.id.get_identifying_code_btn);
        codeEditText = (EditText) findViewById(R.id.identifying_code_et);
        newPasswordEditText = (EditText) findViewById(R.id.new_password_et);
        confirmEditText = (EditText) findViewById(R.id.confirm_password_et);
        phoneEditText = (EditText) findViewById(R.id.phone_et);

        initNavigationBar();
    }

    // Seconds left before another SMS code may be requested
    int ticker = 0;

    /**
     * Checks the number first, so an invalid phone only shows a toast and sends nothing. A running
     * countdown then makes repeated taps do nothing.
     */
    public void onSendSmsClick(View v)
    {
        if (!isPhoneNumberValid())
            return;
        if (ticker > 0)
            return;

        LoadingDialog loadingDialog = LoadingDialog.createLoadingDialog(this);
        loadingDialog.show();

        HashMap<String, String> postBody = new HashMap<>();
        postBody.put("mobilePhone", phoneEditText.getText().toString());
        postBody.put("module", "findpwd");

        // The "findpwd" module value goes in the body together with the phone number; the body is
        // the map serialized to JSON.
        String url = UserAccount.MAIN_HOST + "sms/sendcode";
        String body = JSON.toJSONString(postBody);
        FastJsonRequest request = new FastJsonRequest(Request.Method.POST,
                url, body,
                new ResponseListenerWrapper()
                {
                    @Override
                    public void onReceiveResponse(Object jsonObject)
                    {
                        // Both the response and the error listener close the dialog, so it never
                        // stays open whatever way the request ends.
                        loadingDialog.dismiss();
                        // A missing "code" reads as -1 and counts as a failure. The error branch
                        // then falls back to USER_NOT_EXIST to pick the message.
                        if (JsonUtils.getInteger(jsonObject, "code", -1) == 0)
                        {
                            CustomToast.showToast("验证码已发送，请注意查收", true, false);
                            startTicker();
                        }
                        else
                            CustomToast.showToast(
                                    QMConstants.RequestResultCode.getErrorMessage(
                                            JsonUtils.getInteger(jsonObject, "code", QMConstants.RequestResultCode.USER_NOT_EXIST)), false, false);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError volleyError)
                    {
                        loadingDialog.dismiss();
                        CustomToast.showToast("服务器连接错误", false, false);
                    }
                });
        requestQueue.add(request);
    }

    /**
     * Sets 61 and posts at once with no delay, so the first run drops the count to 60 and shows
     * it. After that it repeats every 1000 ms: 60, 59 and so on down to 1. At 0 it restores the
     * original button text and stops posting itself.
     */
    void startTicker()
    {
        ticker = 61;
        codeEditText.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (ticker > 0)
                    ticker--;
                if (ticker > 0)
                {
                    // The runnable is posted on the code field's handler, not the button's, and it
                    // reposts only while the count stays positive.
                    codeEditText.postDelayed(this, 1000);
                    sendSmsButton.setText(ticker + "秒后重新发送");
                }
                else
                    sendSmsButton.setText("获取验证码");
            }
        }, 0);
    }

    /**
     * Passes only non-empty text of exactly 11 characters that starts with "1". For example,
     * "13812345678" passes, a 10-digit entry gets the length toast, and "23812345678" gets the
     * format toast. The characters after the first are not checked to be digits.
     */
    boolean isPhoneNumberValid()
    {
        boolean result = false;
        if (!TextUtils.isEmpty(phoneEditText.getText()) && phoneEditText.getText().length() == 11)
        {
            if (!phoneEditText.getText().toString().startsWith("1"))
                CustomToast.showToast("请填写正确的手机号码", false, false);
            else
                result = true;
        }
        else
            CustomToast.showToast("请填写11位手机号码", false, false);
        return result;
    }

    void initNavigationBar()
    {
        navigationBar = (NavigationBar) findViewById(R.id.navi_bar);
        navigationBar.setLeftText(R.string.back);
        navigationBar.setCenterText("重置密码");
        navigationBar.setOnNavigationBarClickListener(new NavigationBar.OnNavigationBarClickListener()
        {
            @Override
            public void onRightClick(View v)
            {

            }

            @Override
            public void onLeftClick(View v)
            {
                finish();
            }

            @Override
            public void onCenterClick(View v)
            {

            }

        });
    }

    /**
     * Checks in a fixed order and toasts only the first problem found. The length check runs after
     * the equality check, so it also covers the new password. For example, "abc12" typed twice
     * passes the match check but fails at 5 characters.
     */
    boolean areAllParamsValid()
    {
        boolean result = false;
        if (TextUtils.isEmpty(codeEditText.getText()))
            CustomToast.showToast("请输入验证码", false, false);
        else if (TextUtils.isEmpty(newPasswordEditText.getText()))
            CustomToast.showToast("新密码不能为空", false, false);
        else if (TextUtils.isEmpty(confirmEditText.getText()))
            CustomToast.showToast("确认密码不能为空", false, false);
        else if (!newPasswordEditText.getText().toString().equals(confirmEditText.getText().toString()))
            CustomToast.showToast("两次输入的密码不匹配", false, false);
        else if (confirmEditText.getText().length() < 6)
            CustomToast.showToast("密码长度不能低于6位", false, false);
        else
            result = true;
        return result;
    }

    public void onConfirmClick(View view)
    {
        resetPassword();
    }

    void resetPassword()
    {
        if (areAllParamsValid())
        {
            // Only the MD5 hash of the new password is sent. The confirm field was already checked
            // to be equal.
            HashMap<String, String> postBody = new HashMap<>();
            postBody.put("smsCode", codeEditText.getText().toString());
            postBody.put("newPassword", MD5.getMD5(newPasswordEditText.getText().toString()));
            postBody.put("mobilePhone", phoneEditText.getText().toString());

            final LoadingDialog loadingDialog = LoadingDialog.createLoadingDialog(this);

            FastJsonRequest request = new FastJsonRequest(Request.Method.POST,
                    UserAccount.MAIN_HOST + "user/findpwd", JSON.toJSONString(postBody),
                    new ResponseListenerWrapper()
                    {
                        @Override
                        public void onReceiveResponse(Object jsonObject)
                        {
                            loadingDialog.dismiss();
                            // A zero code counts as success. If "code" is missing, the error
                            // message falls back to SMS_VERIFY_CODE_ERROR instead.
                            if (JsonUtils.getInteger(jsonObject, "code", -1) == 0)
                                onResetPasswordSucceed(JsonUtils.getObject(jsonObject, "data"));
                            else
                                CustomToast.showToast(
                                        QMConstants.RequestResultCode.getErrorMessage(
                                                JsonUtils.getInteger(jsonObject, "code", QMConstants.RequestResultCode.SMS_VERIFY_CODE_ERROR)), false, false);
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError volleyError)
                        {
                            Log.d("qinmi", "login fail" + volleyError.getMessage());
                            loadingDialog.dismiss();
                            CustomToast.showToast("服务器连接错误", false, false);
                        }
                    });
            // The dialog is shown only after validation passes, just before the request is queued.
            loadingDialog.show();
            requestQueue.add(request);
        }
    }

    /**
     * Finishing returns the user to the previous screen. The JSON "data" passed in is not read.
     */
    void onResetPasswordSucceed(Object json)
    {
        CustomToast.showToast("密码修改成功，请登录", true, false);
        finish();
    }


    /**
     * Pauses and resumes the analytics session together with the activity's own lifecycle.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
