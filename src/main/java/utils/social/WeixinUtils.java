/*
 * Holds one lazily created WeChat API handle for the app and registers the app id with it.
 */
package utils.social;

import android.content.Context;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WeixinUtils {

    static final String APP_ID = "YOUR_WEIXIN_APP_ID";

    /**
     * Null until register runs, so getWXAPI returns null before then.
     */
    static IWXAPI wxapi;

    public static void register(Context context) {
        if (wxapi == null) {
            wxapi = WXAPIFactory.createWXAPI(context, APP_ID, true);
        }
        // Runs on every call, so registration repeats even when the handle already exists.
        wxapi.registerApp(APP_ID);
    }

    public static IWXAPI getWXAPI() {
        return wxapi;
    }

}
