/*
 * Lists the members of the user's company. It does this by filling in ListDataActivity's hooks:
 * the request URL, adapter, layout and list key. A header row opens AddStaffActivity for a result.
 * When that activity returns RESULT_OK under this screen's request code, the list is reloaded
 * through refreshData.
 */
package com.bririrex.qinmi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bririrex.adapter.ListDataAdapter;
import com.bririrex.adapter.StaffListAdapter;
import com.bririrex.data.UserAccount;
import com.bririrex.views.NavigationBar;

public class StaffListActivity extends ListDataActivity
{
    TextView addStaffTipsTextView;
    /**
     * Passed to startActivityForResult and checked again in onActivityResult to recognize the
     * add-staff result.
     */
    public final static int REQUEST_CODE_ADD_STAFF = 10086;

    public static void launch(Context context)
    {
        Intent intent = new Intent(context, StaffListActivity.class);
        context.startActivity(intent);
    }


    @Override
    public String getAPI()
    {
        // The URL is built from the current account. For example, companyId 5 and uid "u1" give
        // MAIN_HOST + "company/listmember/5/u1".
        return UserAccount.MAIN_HOST + "company/listmember/"
                + UserAccount.account.companyId + "/" + UserAccount.account.uid;
    }

    @Override
    public ListDataAdapter getDataAdapter()
    {
        return new StaffListAdapter();
    }

    @Override
    public int getLayoutRes()
    {
        return R.layout.activity_staff_list;
    }

    @Override
    public String getListKey()
    {
        return "staff";
    }

    @Override
    protected void onInitView()
    {
        // Fills the tip with the company name and relabels the shared item row as the add-staff
        // entry.
        addStaffTipsTextView = (TextView) findViewById(R.id.add_staff_tips);
        addStaffTipsTextView.setText(
                "添加 \"" + UserAccount.account.company + "\" 的同事，这样他们就可以享受亲秘服务啦。");

        View addStaffLayout = findViewById(R.id.add_staff_layout);
        ((TextView) addStaffLayout.findViewById(R.id.item_name_tv)).setText("添加新员工");
        addStaffLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startAddStaffActivity();
            }
        });
    }

    void startAddStaffActivity()
    {
        Intent intent = new Intent(this, AddStaffActivity.class);
        startActivityForResult(intent, REQUEST_CODE_ADD_STAFF);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Both conditions must hold, so a cancelled add or a result for another request code
        // leaves the list as it is.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_ADD_STAFF)
            refreshData();
    }

    @Override
    protected void onInitNavigaionBar(NavigationBar navigationBar)
    {
        // Only the left button does anything: it closes the screen.
        navigationBar.setLeftText(R.string.back);
        navigationBar.setCenterText("公司员工");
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

}
