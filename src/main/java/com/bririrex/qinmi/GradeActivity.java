/*
 * Asks the user to rate an order with a RatingBar and sends the rating to the order/feedback
 * endpoint. launch() stores the order id and service type as extras, and submitGrage reads them
 * back to build the JSON body. The grade field starts at -1 and changes only when the bar reports
 * a change, so submitting without touching the bar shows a prompt instead of sending. On success
 * the rating is also reported to Umeng analytics as a kEvtRateService event before the screen
 * closes.
 */
package com.bririrex.qinmi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.FastJsonRequest;
import com.android.volley.toolbox.Volley;
import com.umeng.analytics.MobclickAgent;
import com.bririrex.data.JsonUtils;
import com.bririrex.data.QMConstants;
import com.bririrex.data.UserAccount;
import com.bririrex.views.CustomToast;
import com.bririrex.views.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

public class GradeActivity extends BaseActivity {
    public static final String EXTRA_ORDER_ID = "order_id";
    public static final String EXTRA_SERVICE_TYPE = "service_type";

    RatingBar ratingBar;

    /**
     * -1 means no rating has been chosen yet; submitGrage rejects any negative value.
     */
    int grade = -1;

    public static void launch(Context ctx, int serviceType, String orderId) {
        Intent intent = new Intent(ctx, GradeActivity.class);
        intent.putExtra(EXTRA_ORDER_ID, orderId);
        intent.putExtra(EXTRA_SERVICE_TYPE, serviceType);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    void initView() {

        setContentView(R.layout.activity_grade);
        ratingBar = (RatingBar) findViewById(R.id.rating_bar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Truncates the float rating, so 3.5 stars becomes 3 and half a star becomes 0,
                // which still counts as a grade.
                grade = (int) rating;
            }
        });
        findViewById(R.id.submit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitGrage(grade);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng session tracking expects this call paired with MobclickAgent.onPause for each
        // visible period.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations closes the screen with no transition.
        overridePendingTransition(0, 0);
    }

    void submitGrage(int grade) {
        if (grade < 0) {
            CustomToast.showToast("请评分", false, false);
        } else {
            final LoadingDialog loadingDialog = LoadingDialog.createLoadingDialog(this);
            loadingDialog.show();
            // A new queue is created for each submission.
            RequestQueue requestQueue = Volley.newRequestQueue(this);
            Map<String, String> jsonMap = new HashMap<>();
            jsonMap.put("uid", UserAccount.account.uid);
            jsonMap.put("orderId", getIntent().getStringExtra(EXTRA_ORDER_ID));
            // A missing service-type extra is sent as "-1"; both numbers travel as strings in the
            // JSON body.
            jsonMap.put("serviceType", "" + getIntent().getIntExtra(EXTRA_SERVICE_TYPE, -1));
            jsonMap.put("evaluatedService", "" + grade);
            String requestUrl = UserAccount.MAIN_HOST + "order/feedback";
            FastJsonRequest request = new FastJsonRequest(Request.Method.POST, requestUrl, JSON.toJSONString(jsonMap), new Response.Listener<Object>() {
                @Override
                public void onResponse(Object response) {
                    loadingDialog.dismiss();
                    int code = JsonUtils.getInteger(response, "code", -1);
                    if (code == 0) {
                        CustomToast.showToast("评分成功", true, false);
                        // The event carries the submitted grade as its string label.
                        MobclickAgent.onEvent(GradeActivity.this, "kEvtRateService", "" + grade);
                        finish();
                    } else {
                        // The code is read again with ORDER_FEEDBACK_FAIL as the fallback. A
                        // response with no code field therefore shows that failure's message,
                        // while a present non-zero code shows its own.
                        CustomToast.showToast(QMConstants.RequestResultCode.getErrorMessage(
                                JsonUtils.getInteger(response, "code", QMConstants.RequestResultCode.ORDER_FEEDBACK_FAIL)), false, false);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    loadingDialog.dismiss();
                    CustomToast.showToast("服务器连接错误", false, false);
                }
            });

            requestQueue.add(request);
        }
    }
}
