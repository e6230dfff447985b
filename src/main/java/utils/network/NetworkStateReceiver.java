/*
 * Keeps a static flag of whether a network is available and starts the chat client whenever a
 * connectivity broadcast reports a usable network.
 */
package utils.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.bririrex.chat.ChatManager;

public class NetworkStateReceiver extends BroadcastReceiver {

    /**
     * Assumed true until the first broadcast arrives.
     */
    public static boolean networkAvailable = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm =(ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        try {
            if(info != null && info.isAvailable()){
                Log.d("mqtt", "network on");
                networkAvailable = true;
                // Runs on every broadcast that reports a usable network, not only the first one.
                ChatManager.init(context);
                ChatManager.instance.start();
            } else{
                Log.d("mqtt", "network off");
                networkAvailable = false;
            }
        } catch(Exception e) {}
    }
}
