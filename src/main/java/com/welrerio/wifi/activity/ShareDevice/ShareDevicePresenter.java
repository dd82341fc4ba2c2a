/*
 * Handles the share screen's server requests. It fetches the users a device is bound to, shares
 * the device with a user ID typed into a dialog, and removes a chosen user's binding. Each request
 * shows a loading dialog and subscribes with a success handler plus a RequestErrorCallback that
 * hides the dialog again. A successful share or removal reloads the list. Each load refills the
 * single accounts list that the activity's adapter reads and then asks the activity to refresh.
 */
package com.welrerio.wifi.activity.ShareDevice;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.UserControl.ListPickerDialog;
import com.welrerio.wifi.WebService.Models.SOUserAccount;
import com.welrerio.wifi.WebService.Models.SoShareDeviceDetail;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorCallback;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.activity.BasePresenter;
import com.welrerio.wifi.devicehttp.ServerApi;

import java.util.ArrayList;
import java.util.List;

public class ShareDevicePresenter extends BasePresenter<ShareDeviceActivity> {
    /**
     * Created once and only cleared and refilled, because the activity and its adapter hold this
     * same list from getAccounts.
     */
    private List<SOUserAccount> accounts = new ArrayList<>();
    private String currentUserId = "";
    private final BaseDeviceInfo deviceInfo;

    public ShareDevicePresenter(BaseDeviceInfo baseDeviceInfo, ShareDeviceActivity shareDeviceActivity) {
        super(shareDeviceActivity);
        this.deviceInfo = baseDeviceInfo;
    }

    private void handleAccounts(List<SOUserAccount> list) {
        this.activity.dismissLoadingDialog();
        this.currentUserId = AppSettings.getInstance().getString("AccountUserID", "");
        // A null list keeps the previous entries but still refreshes the screen.
        if (list != null) {
            this.accounts.clear();
            this.accounts.addAll(list);
            // The signed-in user is not listed among the users the device is shared with
            for (int size = this.accounts.size() - 1; size >= 0; size--) {
                if (this.accounts.get(size).userName.equals(this.currentUserId)) {
                    this.accounts.remove(size);
                }
            }
        }
        this.activity.refreshAccounts();
    }

    private void handleShareResult(Boolean bool) {
        this.activity.dismissLoadingDialog();
        // A false result just hides the loader; no alert appears and the list is not reloaded.
        if (bool.booleanValue()) {
            // The alert's callback does nothing, so the reload below starts at once rather than
            // after the alert closes.
            this.activity.showAlert("", this.activity.getString(R.string.share_device_success), this.activity.getString(R.string.str_OK), z -> {
            });
            loadAccounts();
        }
    }

    private void handleUnbindResult(Boolean bool) {
        this.activity.dismissLoadingDialog();
        loadAccounts();
    }

    private void onFriendSelected(String str) {
        shareDeviceWith(str);
    }

    /**
     * Takes the binding id first and the MAC address second, then passes them to removeBindedUser
     * as MAC first and binding id second.
     */
    private void unbindUser(String str, String str2) {
        this.activity.showLoadingDialog(R.string.txt_Loading);
        ServerApi.removeBindedUser(str2, str).subscribe(bool -> handleUnbindResult(bool), new RequestErrorCallback() {
            @Override
            public void onRequestError(RequestErrorException requestErrorException) {
                ShareDevicePresenter.this.activity.dismissLoadingDialog();
                ShareDevicePresenter.this.activity.showRequestError(requestErrorException);
            }
        });
    }

    protected void loadAccounts() {
        this.activity.showLoadingDialog(R.string.txt_Loading);
        ServerApi.getBindedUserList(this.deviceInfo.getMacAddress()).subscribe(list -> handleAccounts(list), new RequestErrorCallback() {
            private void finishActivity(boolean z) {
                ShareDevicePresenter.this.activity.finish();
            }

            @Override
            public void onRequestError(RequestErrorException requestErrorException) {
                ShareDevicePresenter.this.activity.dismissLoadingDialog();
                // A failed load uses the error code as the alert title and closes the whole screen
                // once the alert is dismissed.
                ShareDevicePresenter.this.activity.showAlert("" + requestErrorException.getErrorCode(), requestErrorException.getMessage(), null, z -> finishActivity(z));
            }
        });
    }

    protected void showAccountMenu(final SOUserAccount sOUserAccount) {
        ArrayList<ListValueItem> arrayList = new ArrayList<>();
        // The menu has a single entry, and onItemSelected ignores which item was picked, so any
        // selection removes that user's binding.
        arrayList.add(new ListValueItem(1, this.activity.getString(R.string.ETUserRemete_DeleteBound)));
        ListPickerDialog listPickerDialog = new ListPickerDialog(this.activity.getContext()) {
            @Override
            public void onItemSelected(int i, ListValueItem listValueItem) {
                ShareDevicePresenter.this.unbindUser(sOUserAccount.bindedUniID, ShareDevicePresenter.this.deviceInfo.getMacAddress());
            }
        };
        listPickerDialog.setItems(arrayList);
        listPickerDialog.showPopup(this.activity._rootView);
    }

    public void shareDeviceWith(String str) {
        SoShareDeviceDetail soShareDeviceDetail = new SoShareDeviceDetail();
        soShareDeviceDetail.friendUserID = str;
        soShareDeviceDetail.macAddress = this.deviceInfo.getMacAddress();
        this.activity.showLoading();
        ServerApi.shareDevice(soShareDeviceDetail).subscribe(bool -> handleShareResult(bool), new RequestErrorCallback() {
            @Override
            public void onRequestError(RequestErrorException requestErrorException) {
                ShareDevicePresenter.this.activity.dismissLoadingDialog();
                ShareDevicePresenter.this.activity.showRequestError(requestErrorException);
            }
        });
    }

    public List<SOUserAccount> getAccounts() {
        return this.accounts;
    }

    public void showShareDialog() {
        // The text entered in the dialog is used directly as the friend's user ID for the share
        // request.
        this.activity.showInputDialog("", this.activity.getString(R.string.LIST_Type_Device_share), null, str -> onFriendSelected(str));
    }
}
