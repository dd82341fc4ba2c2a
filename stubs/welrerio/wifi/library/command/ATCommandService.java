// Stand-in for the maker's Wi-Fi library (not served): the module's AT commands over UDP port 48899.
package welrerio.wifi.library.command;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import welrerio.wifi.library.SdkLog;
import welrerio.wifi.library.model.Module;
import welrerio.wifi.library.net.UDPCommunication;
import welrerio.wifi.library.result.Result2;

/**
 * Each call sends its commands in turn, "AT+NAME\r" to read a value and "AT+NAME=value\r" to set
 * one, and reads the module's answer to each: "+ok=value" for a read, "+ok" for a set, "+ERR=code"
 * when refused. The result has code 0 when every command was answered "+ok", NO_REPLY when an
 * answer did not come, FAILED when one was refused or the socket failed.
 * <p>
 * The values a module holds, by name: MACID the id the cloud binds the module with,
 * LVER firmware version, WMODE AP or STA, WAP the access point's SSID, WAKEY its security
 * ("OPEN,NONE" or "WPA2PSK,AES,password"), WSSSID and WSKEY the router to join (the key as
 * "auth,cipher,password"), SECKEY the cloud secret key, NETP the remote server, RMTEN remote
 * access ("on" or "off", then the password), TCPLK whether the link to the remote server is up
 * ("on" or "off"), RMTKEY the remote authorization key. Z restarts the module, RELD restores its
 * defaults, LOGIN opens a protected module's commands.
 */
public class ATCommandService {
    public static final String DISCOVERY_TEXT = "HF-A11ASSISTHREAD";
    public static final int NO_REPLY = -88;
    public static final int FAILED = -1;

    /**
     * The address the module has on its own access point, where the phone finds it in AP mode.
     */
    public static String apModuleAddress = "10.10.100.254";

    /**
     * The access point's name and security as the module reports them.
     */
    public static class ApInfo {
        public String ssid;
        public String security;
        public String encryption;
        public String password;
    }

    /**
     * What the module gives for binding it to an account: its MACID and firmware version.
     */
    public static class ApiModuleInfo {
        public String macId;
        public String firmwareVer;
    }

    /**
     * The module's remote access: whether it is on, whether the module is linked to the remote
     * server, and the key the cloud authorizes an account with.
     */
    public static class RemoteInfo {
        public boolean enabled;
        public boolean online;
        public String authKey;
    }

    /**
     * Finds the module of the access point the phone is on by the discovery text.
     */
    public static Result2<Module> getModuleInfoForAPDiscorver() {
        UDPCommunication comm = new UDPCommunication(apModuleAddress);
        if (!comm.open()) {
            return new Result2<>(FAILED, "open udp error", null);
        }
        try {
            String reply = comm.send(DISCOVERY_TEXT);
            if (reply == null) {
                return new Result2<>(NO_REPLY, "no reply from " + apModuleAddress, null);
            }
            Module module = Module.parse(reply);
            if (module == null) {
                return new Result2<>(FAILED, "bad reply: " + reply, null);
            }
            return new Result2<>(0, "", module);
        } catch (IOException e) {
            return new Result2<>(FAILED, e.getMessage(), null);
        } finally {
            comm.close();
        }
    }

    public static Result2<ApiModuleInfo> getModuleMacId(String ip) {
        Result2<List<String>> values = exchange(ip, false, "AT+MACID", "AT+LVER");
        if (values.getCode() != 0) {
            return new Result2<>(values.getCode(), values.getMessage(), null);
        }
        ApiModuleInfo info = new ApiModuleInfo();
        info.macId = values.getData().get(0);
        info.firmwareVer = values.getData().get(1);
        return new Result2<>(0, "", info);
    }

    /**
     * The module's firmware version, as the server also gives it.
     */
    public static Result2<String> getModuleVersion(String ip) {
        Result2<List<String>> values = exchange(ip, false, "AT+LVER");
        return new Result2<>(values.getCode(), values.getMessage(), values.getCode() == 0 ? values.getData().get(0) : null);
    }

    /**
     * Sent on the module's access point: the router to join, then station mode and a restart.
     * deviceSsid names that access point in the log.
     */
    public static Result2<Boolean> joinRouter(String deviceSsid, String ssid, String authType, String cipherMode, String password) {
        return joinRouter(deviceSsid, ssid, authType, cipherMode, password, "");
    }

    /**
     * As joinRouter, storing the cloud secret key as well when one is given.
     */
    public static Result2<Boolean> joinRouter(String deviceSsid, String ssid, String authType, String cipherMode, String password, String secretKey) {
        SdkLog.log("ATCommandService", "joinRouter from " + deviceSsid + " to " + ssid);
        List<String> commands = new ArrayList<>();
        commands.add("AT+WSSSID=" + ssid);
        commands.add("AT+WSKEY=" + authType + "," + cipherMode + "," + password);
        if (secretKey != null && !secretKey.isEmpty()) {
            commands.add("AT+SECKEY=" + secretKey);
        }
        commands.add("AT+WMODE=STA");
        commands.add("AT+Z");
        return done(exchange(apModuleAddress, false, commands.toArray(new String[0])));
    }

    /**
     * Points the module at the remote server, turns remote access on and restarts it.
     */
    public static Result2<Boolean> enableRemoteAndRestart(String ip, String moduleId, String remoteParam) {
        SdkLog.log("ATCommandService", "enableRemoteAndRestart " + moduleId + " at " + ip);
        return done(exchange(ip, false, "AT+NETP=" + remoteParam, "AT+RMTEN=on", "AT+Z"));
    }

    /**
     * Without a password the module is told only "on".
     */
    public static Result2<Boolean> openRemoteAndReset(String ip, String password) {
        return done(exchange(ip, false, "AT+RMTEN=on" + (password == null || password.isEmpty() ? "" : "," + password), "AT+Z"));
    }

    /**
     * As openRemoteAndReset on a protected module: command mode first when requiresAuth, then the
     * login with the password.
     */
    public static Result2<Boolean> openRemoteAndResetSecure(String ip, String password, boolean requiresAuth) {
        return done(exchange(ip, requiresAuth, "AT+LOGIN=" + password, "AT+RMTEN=on," + password, "AT+Z"));
    }

    public static Result2<RemoteInfo> getRemoteInfo(String ip) {
        return remoteInfo(exchange(ip, false, "AT+RMTEN", "AT+TCPLK", "AT+RMTKEY"));
    }

    /**
     * Nothing in the callers sets the extended form apart; it reads the same key.
     */
    public static Result2<RemoteInfo> getExtendedRemoteInfo(String ip) {
        return getRemoteInfo(ip);
    }

    public static Result2<RemoteInfo> getRemoteInfoSecure(String ip, String password, String account, boolean requiresAuth) {
        return remoteInfo(exchange(ip, requiresAuth, "AT+LOGIN=" + account + "," + password, "AT+RMTEN", "AT+TCPLK", "AT+RMTKEY"));
    }

    public static Result2<RemoteInfo> getExtendedRemoteInfoSecure(String ip, String password, String account, boolean requiresAuth) {
        return getRemoteInfoSecure(ip, password, account, requiresAuth);
    }

    /**
     * Turns remote access off and restarts the module.
     */
    public static Result2<Boolean> closeRemoteAndReset(String ip) {
        return done(exchange(ip, false, "AT+RMTEN=off", "AT+Z"));
    }

    /**
     * As closeRemoteAndReset on a protected module, in command mode.
     */
    public static Result2<Boolean> closeRemoteAndResetSecure(String ip) {
        return done(exchange(ip, true, "AT+RMTEN=off", "AT+Z"));
    }

    /**
     * commandMode first puts the module into command mode, as authenticate does.
     */
    public static Result2<ApInfo> queryApInfo(String ip, boolean commandMode) {
        Result2<List<String>> values = exchange(ip, commandMode, "AT+WAP", "AT+WAKEY");
        if (values.getCode() != 0) {
            return new Result2<>(values.getCode(), values.getMessage(), null);
        }
        ApInfo info = new ApInfo();
        info.ssid = values.getData().get(0);
        String[] key = values.getData().get(1).split(",", 3);
        info.security = key[0];
        info.encryption = key.length > 1 ? key[1] : "";
        info.password = key.length > 2 ? key[2] : "";
        return new Result2<>(0, "", info);
    }

    /**
     * For modules that answer only in command mode.
     */
    public static Result2<ApInfo> queryApInfoAlternate(String ip) {
        return queryApInfo(ip, true);
    }

    /**
     * The access point's SSID, and WPA2PSK/AES with the password when security is set, else
     * open.
     */
    public static Result2<Boolean> setApInfo(String ip, String ssid, boolean security, String password) {
        return done(exchange(ip, false, "AT+WAP=" + ssid, "AT+WAKEY=" + (security ? "WPA2PSK,AES," + password : "OPEN,NONE")));
    }

    public static Result2<Boolean> loadFactoryDefaults(String ip) {
        return done(exchange(ip, false, "AT+RELD"));
    }

    public static Result2<Boolean> restart(String ip) {
        return done(exchange(ip, false, "AT+Z"));
    }

    /**
     * Puts the module into command mode: the discovery text, answered with "ip,mac,model", then
     * "+ok", which is not answered. Returns whether the module answered.
     */
    public static boolean authenticate(UDPCommunication comm, String ip) {
        try {
            String reply = comm.send(DISCOVERY_TEXT);
            if (reply == null) {
                SdkLog.log("ATCommandService", "no reply from " + ip);
                return false;
            }
            comm.sendOnly("+ok");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sends the commands to ip in turn and gives the value of each answer ("" for "+ok").
     * commandMode enters command mode first. Stops at the first command not
     * answered "+ok".
     */
    private static Result2<List<String>> exchange(String ip, boolean commandMode, String... commands) {
        UDPCommunication comm = new UDPCommunication(ip);
        if (!comm.open()) {
            return new Result2<>(FAILED, "open udp error", null);
        }
        try {
            if (commandMode && !authenticate(comm, ip)) {
                return new Result2<>(NO_REPLY, "no reply from " + ip, null);
            }
            List<String> values = new ArrayList<>();
            for (String command : commands) {
                String reply = comm.send(command + "\r");
                if (reply == null) {
                    return new Result2<>(NO_REPLY, "no reply to " + command, null);
                }
                if (!reply.startsWith("+ok")) {
                    return new Result2<>(FAILED, command + ": " + reply, null);
                }
                values.add(reply.startsWith("+ok=") ? reply.substring(4) : "");
            }
            return new Result2<>(0, "", values);
        } catch (IOException e) {
            return new Result2<>(FAILED, e.getMessage(), null);
        } finally {
            comm.close();
        }
    }

    private static Result2<Boolean> done(Result2<List<String>> values) {
        return new Result2<>(values.getCode(), values.getMessage(), values.getCode() == 0);
    }

    private static Result2<RemoteInfo> remoteInfo(Result2<List<String>> values) {
        if (values.getCode() != 0) {
            return new Result2<>(values.getCode(), values.getMessage(), null);
        }
        // The last three values are RMTEN, TCPLK and RMTKEY.
        List<String> data = values.getData();
        RemoteInfo info = new RemoteInfo();
        info.enabled = data.get(data.size() - 3).startsWith("on");
        info.online = data.get(data.size() - 2).equals("on");
        info.authKey = data.get(data.size() - 1);
        return new Result2<>(0, "", info);
    }
}
