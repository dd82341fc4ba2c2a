package com.welrerio.wifi.cloud;

import com.welrerio.wifi.WebService.Models.SOModuleItem;
import com.welrerio.wifi.WebService.Models.SOUserAccount;
import com.welrerio.wifi.devicehttp.ServerApi;

import io.reactivex.Observable;

import java.util.List;

/**
 * The server side of a device's remote access: open it for the signed-in account, close it, and
 * list or drop the accounts bound to the device.
 */
public class RemoteWebApi {

    /**
     * Binds the device to the account; remoteId is the device's remote key, sent as the security
     * id.
     */
    public static Observable<Boolean> openRemote(SOModuleItem module, String remoteId, String opType) {
        return ServerApi.bindModule(module, remoteId, opType);
    }

    /**
     * Closes the device's remote access on the server, for every account bound to it.
     */
    public static Observable<Boolean> removeRemote(String macAddress) {
        return ServerApi.closeRemoteController(macAddress);
    }

    public static Observable<Boolean> unbindUser(String macAddress, String bindedUniId) {
        return ServerApi.removeBindedUser(macAddress, bindedUniId);
    }

    public static Observable<List<SOUserAccount>> getBoundAccounts(String macAddress) {
        return ServerApi.getBindedUserList(macAddress);
    }
}
