/*
 * Lists the users a device is shared with, and lets the user share the device with someone else or
 * remove an existing share. initData reads the device from the intent and has Dagger inject the
 * presenter through ShareDeviceModule. initViews checks the device against the current connection,
 * starts the load and gives the presenter's account list to the adapter. The presenter calls
 * refreshAccounts after each load and handles the share button and the per-row menu.
 */
package com.welrerio.wifi.activity.ShareDevice;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.OnClick;

import com.PIX01.blev2.R;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.WebService.Models.SOUserAccount;
import com.welrerio.wifi.activity.BaseActivity;
import com.welrerio.wifi.adapter.ShareDeviceAdapter;
import com.welrerio.wifi.e9.component.DaggerShareDeviceComponent;
import com.welrerio.wifi.e9.module.ShareDeviceModule;

import java.util.ArrayList;
import java.util.List;

public class ShareDeviceActivity extends BaseActivity<ShareDevicePresenter> {
    /**
     * Replaced in initViews by the presenter's own list, so a row click at position i picks the
     * same entry the adapter shows there.
     */
    private List<SOUserAccount> accounts = new ArrayList<>();
    protected ShareDeviceAdapter adapter;
    @BindView(R.id.a_setting_share_layoutAppearance)
    LinearLayout _layoutAppearance;
    @BindView(R.id.root_layout)
    LinearLayout _rootView;
    @BindView(R.id.a_setting_share_tvAppearance)
    TextView _tvAppearance;
    private BaseDeviceInfo deviceInfo;
    @BindView(R.id.a_setting_share_listView)
    ListView listview;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    protected void refreshAccounts() {
        // Reveals the heading and list area whenever the presenter delivers accounts, then redraws
        // the rows from the shared list.
        this._tvAppearance.setVisibility(View.VISIBLE);
        this._layoutAppearance.setVisibility(View.VISIBLE);
        this.adapter.notifyDataSetChanged();
    }

    @OnClick(R.id.a_setting_share_button)
    public void goToShareDevice() {
        this.presenter.showShareDialog();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting_share;
    }

    @Override
    protected void initData() {
        // This copy from the intent goes to the module; initViews then swaps it for the entry that
        // the current connection holds for the same MAC address.
        BaseDeviceInfo baseDeviceInfo = (BaseDeviceInfo) getIntent().getSerializableExtra("BaseDeviceInfo");
        this.deviceInfo = baseDeviceInfo;
        DaggerShareDeviceComponent.builder().setShareDeviceModule(new ShareDeviceModule(this.deviceInfo, this)).build().injectMembers(this);
    }

    @Override
    protected void initViews() {
        // With no device or no active connection there is nothing to share, so the screen closes
        // before any view is wired.
        if (this.deviceInfo == null || ConnectionManager.getCurrent() == null) {
            finish();
            return;
        }
        BaseDeviceInfo findDeviceInfoByMacAddress = ConnectionManager.getCurrent().findDeviceInfoByMacAddress(this.deviceInfo.getMacAddress());
        this.deviceInfo = findDeviceInfoByMacAddress;
        if (findDeviceInfoByMacAddress == null) {
            finish();
            return;
        }
        setTitle(getString(R.string.str_share));
        setSupportActionBar(this.toolbar);
        // Starts fetching into the presenter's list, which the next line retrieves and hands to
        // the adapter.
        this.presenter.loadAccounts();
        this.accounts = this.presenter.getAccounts();
        ShareDeviceAdapter shareDeviceAdapter = new ShareDeviceAdapter(this, this.accounts);
        this.adapter = shareDeviceAdapter;
        this.listview.setAdapter(shareDeviceAdapter);
        this.listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                ShareDeviceActivity.this.presenter.showAccountMenu(ShareDeviceActivity.this.accounts.get(i));
            }
        });
    }
}
