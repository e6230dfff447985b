/*
 * Shows a grid of ten office-supply items and a button that opens a chat with customer service.
 * Setup in initView builds each item as a JSON object from two parallel arrays and hands them to
 * ServiceAdapter. It also starts the app's chat service, begins a file download whose callback
 * only logs the message code, and writes the current connectivity into a static flag on
 * NetworkStateReceiver. The user's uid is shown in a text view.
 */
package com.bririrex.qinmi;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.bririrex.adapter.ServiceAdapter;
import com.bririrex.chat.ChatActivity;
import com.bririrex.data.JsonUtils;
import com.bririrex.data.UserAccount;

import utils.network.NetworkStateReceiver;

public class ServiceListActivity extends BaseActivity
        implements View.OnClickListener, ServiceAdapter.OnSupplyClickListener
{
    GridView gridView;

    public static void launch(Context context)
    {
        Intent intent = new Intent(context, ServiceListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        initView();
    }

    void initView()
    {
        setContentView(R.layout.activity_service_list);

        findViewById(R.id.chat_tv).setOnClickListener(this);
        // Setting the package makes the service intent explicit, which Android requires for
        // startService from Lollipop onward.
        startService(new Intent("chat.service").setPackage(getPackageName()));

        // `names` and `units` are matched by index, so they must stay the same length; the loop
        // runs over `units`.
        String[] names = {"桶装水", "矿泉水", "抽纸", "厕纸", "垃圾袋", "纸杯", "洗手液", "空气清新剂", "水果", "零食",};
        String[] units = {"桶", "箱（12瓶）", "包（12盒）", "卷", "包", "包", "袋", "盒", "份", "份",};

        Object services = JsonUtils.New(true);
        for (int i = 0; i < units.length; i ++)
        {
            Object service = JsonUtils.New(false);
            // Item types are numbered from 1, so index 0 becomes type 1 and index 9 becomes type
            // 10.
            JsonUtils.setInteger(service, "serviceType", i + 1);
            JsonUtils.setString(service, "serviceName", names[i]);
            JsonUtils.setString(service, "unit", units[i]);
            JsonUtils.setString(service, "iconNormal", "http://....");
            JsonUtils.setString(service, "iconLack", "http://....");
            JsonUtils.setString(service, "iconExhausted", "http://....");
            JsonUtils.add(service, services);
        }
        Log.d("json", "\"services\":" + services);

        gridView = (GridView) findViewById(R.id.service_gv);
        gridView.setAdapter(new ServiceAdapter(this, services, this));

        String url = "https://www.baidu.com/img/bd_logo1.png";
        String path = MyApplication.instance.fileManager.getAudioDir() + "/bdlogo.png";
        MyApplication.instance.fileManager.downloadFile(url, path, new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                Log.d("http", "msg=" + msg.what);
                return false;
            }
        });

        ConnectivityManager manager = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        try
        {
            // Sets the shared flag once at startup from the active network, if there is one; a
            // missing network counts as unavailable.
            if (networkInfo != null && networkInfo.isAvailable())
                NetworkStateReceiver.networkAvailable = true;
            else
                NetworkStateReceiver.networkAvailable = false;
        } catch (Exception e)
        {

        }

        TextView serviceTextView = (TextView) findViewById(R.id.service_pandect_tv);
        serviceTextView.setText(UserAccount.account.uid);
    }

    /**
     * Required by ServiceAdapter's click listener; tapping a grid item does nothing here.
     */
    @Override
    public void onSupplyClick(View baseView, Object json)
    {
    }


    @Override
    public void onClick(View view)
    {
        // Only the chat view registers this listener.
        switch (view.getId())
        {
            case R.id.chat_tv:
                ChatActivity.launch(this, UserAccount.account.customerServiceUid);
                break;
        }
    }
}
