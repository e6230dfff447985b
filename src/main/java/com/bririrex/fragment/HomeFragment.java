/*
 * Home screen fragment with three section layouts and their background images, a banner WebView
 * and a navigation bar whose right button opens UserInfoActivity. Tapping the company or more
 * image makes that section the only one visible. The service image or layout asks the hosting
 * MainContainerActivity to switch fragments.
 */
package com.bririrex.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bririrex.qinmi.MainContainerActivity;
import com.bririrex.qinmi.MyApplication;
import com.bririrex.qinmi.R;
import com.bririrex.qinmi.UserInfoActivity;
import com.bririrex.views.NavigationBar;

import utils.network.WebViewUtil;

public class HomeFragment extends BaseFragment implements View.OnClickListener {
    NavigationBar navigationBar;

    @Override
    void onInitView(View v) {
        findViewById(R.id.company_layout).setOnClickListener(this);
        findViewById(R.id.service_layout).setOnClickListener(this);
        findViewById(R.id.more_layout).setOnClickListener(this);

        findViewById(R.id.company_bg_img).setOnClickListener(this);
        findViewById(R.id.service_bg_img).setOnClickListener(this);
        findViewById(R.id.more_bg_img).setOnClickListener(this);

        WebView webView = (WebView) findViewById(R.id.webview);
        WebViewUtil.useDefaultSettings(webView);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url); // 所有链接跳转页面都在本view中
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });
        // The height is set before loadUrl so the banner lays out at its final size.
        adjustWebViewHeight(webView);
        webView.loadUrl("http://app.example/banner.php");
        initNavigationBar();
    }

    /**
     * Sets the height to 40% of MyApplication.screenWidth, a 5:2 width-to-height ratio when the
     * view spans the screen; for example, a width of 1080 gives 432.
     */
    void adjustWebViewHeight(WebView webview){
        ViewGroup.LayoutParams lp = webview.getLayoutParams();
        lp.height= (int) (MyApplication.screenWidth*0.4);
        webview.setLayoutParams(lp);
    }

    void initNavigationBar(){
        navigationBar = (NavigationBar) findViewById(R.id.navi_bar);
        // Arguments are left, top, right and bottom drawable ids, and 0 means none, so the icon
        // sits left of the left text and right of the right text.
        navigationBar.getLeftTextView().setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_launcher, 0, 0, 0);
        navigationBar.getRightTextView().setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_launcher,0);
        navigationBar.setLeftText("关于亲秘");
        navigationBar.setRightText("用户信息");
        // Only the right button acts; left and centre clicks are ignored.
        navigationBar.setOnNavigationBarClickListener(new NavigationBar.OnNavigationBarClickListener() {
            @Override
            public void onRightClick(View navi) {
                UserInfoActivity.launch(navi.getContext());
            }

            @Override
            public void onLeftClick(View navi) {

            }

            @Override
            public void onCenterClick(View navi) {

            }
        });
    }

    @Override
    int getLayoutResource() {
        return R.layout.fragment_home;
    }

    @Override
    public void onClick(View v) {
        // company_layout and more_layout also send clicks here but match no case, so tapping them
        // does nothing.
        switch (v.getId()){
            case R.id.company_bg_img:
                showCompanyLayout();
                break;
            case R.id.service_bg_img:
            case R.id.service_layout:
                // The cast fails if the host is not a MainContainerActivity, and getActivity() is
                // null once the fragment is detached. Either exception is swallowed, so the tap
                // then does nothing.
                try {
                    ((MainContainerActivity)getActivity()).switchFragment(1);
                }catch (Exception e){}
                break;
            case R.id.more_bg_img:
                showMoreLayout();
                break;
        }
    }

    /**
     * Each show method makes one section visible and sets the other two to GONE so they take no
     * layout space.
     */
    void showCompanyLayout(){
        findViewById(R.id.service_layout).setVisibility(View.GONE);
        findViewById(R.id.more_layout).setVisibility(View.GONE);
        findViewById(R.id.company_layout).setVisibility(View.VISIBLE);
    }
    void showServiceLayout(){
        findViewById(R.id.service_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.more_layout).setVisibility(View.GONE);
        findViewById(R.id.company_layout).setVisibility(View.GONE);
    }
    void showMoreLayout(){
        findViewById(R.id.service_layout).setVisibility(View.GONE);
        findViewById(R.id.more_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.company_layout).setVisibility(View.GONE);
    }
}
