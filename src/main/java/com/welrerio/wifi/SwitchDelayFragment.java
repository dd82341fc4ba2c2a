/*
 * Shows and edits the delay timers of a switch device in a swipe-to-refresh list that holds up to
 * 8 entries in timerItems, a list the adapter shares. Loading picks a path by connection status.
 * Local Wi-Fi or BLE runs ActivityTabForSwitch.TimerListTask. Remote-only sends a hex get-timers
 * request and keeps only entries whose isDelay is true. Any other status closes the activity. Both
 * load paths end in displayTimers, and a failure offers a retry dialog that returns to the same
 * path or closes the activity. Deleting or clicking an entry writes the whole list to the local
 * and remote devices through SetTimersCommand, while adding or editing opens a separate editor
 * whose OK result triggers a reload.
 */
package com.welrerio.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.PIX01.blev2.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.COMM.Protocol.SetTimersCommand;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.TimerDetailItem;
import com.welrerio.wifi.UserControl.ListSelectDialog;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorCallback;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.adapter.TimerListAdapter;
import com.welrerio.wifi.devicehttp.ServerApi;

import common.utils.hex.HexUtil;

import java.util.ArrayList;

public class SwitchDelayFragment extends BaseFragment {
    /**
     * Device whose timers are loaded; onViewCreated takes it from findFirstOnlineDevice and closes
     * the activity when it is null.
     */
    private BaseDeviceInfo deviceInfo;
    private FloatingActionButton addTimerButton;
    private ListView delayListView;
    private TextView emptyView;
    private ActivityTabForSwitch tabActivity;
    private TimerListAdapter timerAdapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Backing list shared with timerAdapter; displayTimers refills it in place rather than
     * replacing it, so the adapter keeps seeing the same object.
     */
    private ArrayList<TimerDetailItem> timerItems = new ArrayList<>();
    /**
     * True until the first load that runs when the page becomes visible; reloadOnVisible clears it
     * only after a device was found.
     */
    private boolean needsReload = true;

    /**
     * Remote path: shows a loading dialog, sends the encoded get-timers command to the device MAC
     * and hands the hex reply to parseDelays. A request error dismisses the dialog and offers a
     * retry with useAsync true, so the retry comes back here.
     */
    private void fetchDelays(final BaseDeviceInfo info) {
        getTabActivity().showLoadingWithMessage(getString(R.string.txt_Loading));
        byte[] getDelayCmd = ProtocolCodec.buildGetTimersCommand(true);
        ServerApi.sendHexRequest(info.getMacAddress(), getDelayCmd, 100).subscribe(response -> parseDelays(info, response), new RequestErrorCallback() {
            @Override
            public void onRequestError(RequestErrorException e2) {
                SwitchDelayFragment.this.getTabActivity().dismissLoading();
                SwitchDelayFragment.this.showLoadError(info, true);
            }
        });
    }

    /**
     * Must run after deviceInfo is set, since the adapter is built with it.
     */
    private void bindViews(View view) {
        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
        this.refreshLayout = swipeRefreshLayout;
        // Pull distance is 200 pixels, and size 0 is the library's large spinner constant.
        swipeRefreshLayout.setDistanceToTriggerSync(200);
        this.refreshLayout.setSize(0);
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                SwitchDelayFragment.this.onRefresh();
            }
        });
        this.delayListView = view.findViewById(R.id.lv_switch_delay);
        this.addTimerButton = view.findViewById(R.id.a_timer_list_btnAddTimer);
        this.emptyView = view.findViewById(R.id.a_timer_list_tvNoTimer);
        // The adapter gets the same timerItems list, so later in-place changes show after
        // notifyDataSetChanged; its item callback saves the whole list.
        this.timerAdapter = new TimerListAdapter(getTabActivity(), this.timerItems, this.deviceInfo, item -> onTimerItemClicked(item));
        this.delayListView.setAdapter(this.timerAdapter);
        this.addTimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view2) {
                SwitchDelayFragment.this.onAddClicked(view2);
            }
        });
        this.delayListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public final boolean onItemLongClick(AdapterView adapterView, View view2, int i2, long j) {
                return SwitchDelayFragment.this.onListItemLongClick(adapterView, view2, i2, j);
            }
        });
    }

    /**
     * Decodes the hex reply into timer entries. A null decode result counts as a failure and
     * offers a retry on the remote path, while an empty result still reaches displayTimers and
     * shows the empty view.
     */
    private void parseDelays(BaseDeviceInfo info, String data) {
        byte[] rData = HexUtil.hexToBytes(data);
        ArrayList<TimerDetailItem> exists = ProtocolCodec.StateDecoder.decodeTimers(rData);
        if (exists != null) {
            // Only delay timers belong on this page
            ArrayList<TimerDetailItem> delays = new ArrayList<>();
            for (TimerDetailItem timerDetailItem : exists) {
                if (timerDetailItem.isDelay()) {
                    delays.add(timerDetailItem);
                }
            }
            displayTimers(delays);
            getTabActivity().dismissLoading();
            return;
        }
        getTabActivity().dismissLoading();
        showLoadError(info, true);
    }

    /**
     * Reloads through the same connection-based path as the first load; the pull spinner is
     * stopped at once, so the loading dialog shows progress instead.
     */
    private void onRefresh() {
        loadForConnection(this.deviceInfo);
        this.refreshLayout.setRefreshing(false);
    }

    /**
     * Any click on an entry in the adapter writes the full current list back to the devices.
     */
    private void onTimerItemClicked(TimerDetailItem item) {
        saveAllTimers();
    }

    private void onAddClicked(View view) {
        // At most 8 timers can be stored
        if (this.timerItems.size() < 8) {
            openTimerEditor(this.timerItems, "");
        }
    }

    /**
     * Returning false leaves the long-click event unconsumed after the menu is shown.
     */
    private boolean onListItemLongClick(AdapterView adapterView, View view, int index, long id) {
        showItemMenu(index);
        return false;
    }

    private void updateAddButton() {
        // The button hides at the same limit of 8 that onAddClicked checks. This also closes the
        // loading dialog opened by saveAllTimers.
        this.addTimerButton.setVisibility(this.timerItems.size() >= 8 ? View.GONE : View.VISIBLE);
        getTabActivity().dismissLoading();
    }

    /**
     * Runs from the delayed post in setUserVisibleHint. If deviceInfo is still null because the
     * view is not yet created, needsReload stays true so the next visibility change tries again.
     */
    private void reloadOnVisible() {
        if (this.deviceInfo == null) {
            return;
        }
        loadForConnection(this.deviceInfo);
        this.needsReload = false;
    }

    /**
     * Callback of the retry dialog: yes retries the path that failed (useAsync true means the
     * remote hex request, false the local task), and no closes the activity.
     */
    private void handleLoadResult(boolean useAsync, BaseDeviceInfo info, boolean yes) {
        if (yes) {
            if (!useAsync) {
                loadViaTask(info);
            } else {
                fetchDelays(info);
            }
        } else {
            getTabActivity().finish();
        }
    }

    /**
     * Example: OnLineLocal_Wifi or OnlineLocal_BLE fall through to loadViaTask at the bottom,
     * OnLineRemoteOnly goes to fetchDelays, and any other status finishes the activity without
     * loading.
     */
    private void loadForConnection(BaseDeviceInfo info) {
        if (info.getConnectionStatus() != BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi && info.getConnectionStatus() != BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE) {
            if (info.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
                fetchDelays(info);
                return;
            } else {
                getTabActivity().finish();
                return;
            }
        }
        loadViaTask(info);
    }

    /**
     * Copies the list first so later edits to timerItems do not alter what the commands send. One
     * command targets the local devices and one the remote devices, and updateAddButton closes the
     * saving dialog once sendCommandsAsync reports completion.
     */
    private void saveAllTimers() {
        ArrayList<TimerDetailItem> items = new ArrayList<>(this.timerItems);
        ArrayList<BaseDeviceInfo> local = getTabActivity().getLocalDevices();
        ArrayList<BaseDeviceInfo> remote = getTabActivity().getRemoteDevices();
        SetTimersCommand localCmd = new SetTimersCommand(local, items);
        SetTimersCommand remoteCmd = new SetTimersCommand(remote, items);
        getTabActivity().showLoadingWithMessage(getString(R.string.str_Saving));
        getTabActivity().sendCommandsAsync(localCmd, remoteCmd, new ActivityBase.CompletionCallback() {
            @Override
            public final void onComplete() {
                SwitchDelayFragment.this.updateAddButton();
            }
        });
    }

    /**
     * Both failure paths use this confirm dialog; the parameters are final so the dialog's answer
     * can route back through handleLoadResult.
     */
    private void showLoadError(final BaseDeviceInfo info, final boolean useAsync) {
        getTabActivity().showConfirmDialog(getString(R.string.TIMER_Load_delay_failed), getString(R.string.TIMER_Load_timer_failed_try_again), confirmed -> handleLoadResult(useAsync, info, confirmed));
    }

    /**
     * Menu values 1 and 2 map to edit and delete. The entry is captured as an object before the
     * dialog opens, so the later removal does not depend on the index.
     */
    private void showItemMenu(final int index) {
        final TimerDetailItem item = this.timerItems.get(index);
        ArrayList<ListValueItem> items = new ArrayList<>();
        items.add(new ListValueItem(1, getString(R.string.TIMER_Item_Edit)));
        items.add(new ListValueItem(2, getString(R.string.TIMER_Item_Delete)));
        ListSelectDialog dialog = new ListSelectDialog(getTabActivity()) {
            @Override
            public void onItemSelected(int position, ListValueItem selected) {
                int key = selected.value;
                if (key == 1) {
                    SwitchDelayFragment.this.openTimerEditor(SwitchDelayFragment.this.timerItems, item.uniId);
                } else if (key == 2) {
                    // The entry leaves timerItems before saveAllTimers copies the list, so the
                    // saved list already lacks it; the adapter is told separately.
                    SwitchDelayFragment.this.timerItems.remove(item);
                    SwitchDelayFragment.this.saveAllTimers();
                    SwitchDelayFragment.this.timerAdapter.removeTimer(item);
                    SwitchDelayFragment.this.timerAdapter.notifyDataSetChanged();
                }
            }
        };
        dialog.setItems(items);
        dialog.showDialog(getView());
    }

    /**
     * Refills the shared list in place and toggles between the list and the empty text; 0 entries
     * show the empty view.
     */
    private void displayTimers(ArrayList<TimerDetailItem> timers) {
        this.timerItems.clear();
        this.timerItems.addAll(timers);
        if (this.timerItems.size() == 0) {
            this.delayListView.setVisibility(View.GONE);
            this.emptyView.setVisibility(View.VISIBLE);
        } else {
            this.delayListView.setVisibility(View.VISIBLE);
            this.emptyView.setVisibility(View.GONE);
        }
        // At 8 or more timers the add button is hidden.
        this.addTimerButton.setVisibility(this.timerItems.size() >= 8 ? View.GONE : View.VISIBLE);
        this.timerAdapter.notifyDataSetChanged();
    }

    /**
     * Local path: runs TimerListTask for the device. Failure offers a retry with useAsync false,
     * and success fills the list. Unlike parseDelays, no isDelay filter runs here, so the task's
     * result is shown as given.
     */
    private void loadViaTask(final BaseDeviceInfo info) {
        getTabActivity().showLoadingWithMessage(getString(R.string.txt_Loading));
        new ActivityTabForSwitch.TimerListTask(info, new ActivityTabForSwitch.TimerListCallback() {
            @Override
            public void onFailure() {
                SwitchDelayFragment.this.getTabActivity().dismissLoading();
                SwitchDelayFragment.this.showLoadError(info, false);
            }

            @Override
            public void onSuccess(ArrayList<TimerDetailItem> timers) {
                SwitchDelayFragment.this.displayTimers(timers);
                SwitchDelayFragment.this.getTabActivity().dismissLoading();
            }
        }).execute(new Void[0]);
    }

    /**
     * Starts the delay editor with request code 2, passing the device details, the current list
     * and an entry id; onAddClicked passes an empty id and the edit menu passes the entry's uniId.
     */
    public void openTimerEditor(ArrayList<TimerDetailItem> items, String uniId) {
        Intent timerEditor = new Intent(getActivity(), ActivityCMDTimerEditorDelay.class);
        timerEditor.putExtra("DEVICE_TITLE", getTabActivity().getDeviceTitle());
        timerEditor.putExtra("DEVICE_TYPE", getTabActivity().getDeviceType());
        timerEditor.putExtra("GROUP_DEVICE_MAC", getTabActivity().getGroupMacs());
        timerEditor.putExtra("WIRING_TYPE", getTabActivity().getWiringType());
        timerEditor.putExtra("TimerItems", items);
        timerEditor.putExtra("EditUniID", uniId);
        startActivityForResult(timerEditor, 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK, so only a confirmed result from the request-2 editor triggers
        // a reload through the connection-based path.
        if (requestCode == 2 && resultCode == -1) {
            loadForConnection(this.deviceInfo);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the views are looked up later in onViewCreated.
        return inflater.inflate(R.layout.fragment_switch_delay, null);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Loads only while needsReload is set, and delays the load by 100 ms on the app handler.
        if (isVisibleToUser && this.needsReload) {
            App.getHandler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    SwitchDelayFragment.this.reloadOnVisible();
                }
            }, 100L);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no online device nothing can be loaded, so the activity closes before any view is
        // bound.
        this.deviceInfo = getTabActivity().findFirstOnlineDevice();
        if (this.deviceInfo == null) {
            getTabActivity().finish();
            return;
        }
        this.tabActivity = (ActivityTabForSwitch) getActivity();
        bindViews(view);
    }
}
