// Stand-in for the app's cloud server (ServerEndpoints.appBaseUrl, the endpoints of devicehttp/ServerApi.java): an HTTPS server on 127.0.0.1 that keeps everything in memory.
package cloudserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Keeps accounts, the devices bound to them, groups, scenes, scene pictures, shares, names and
 * orders in memory, and answers every request from them in the server's envelope
 * {"code":0,"msg":"","data":...,"token":...}; a failure has the code the app knows (10031 unknown
 * account, 10032 account exists, 10033 wrong password, 401 no valid token, 40001 device offline,
 * ...). The account is the one whose token came in the header "token", as login gave it.
 * <p>
 * Modules reach the server through link, with their remote key. Devices are the server's own
 * copies: bind takes only a module that has reached the server (else 40001, as for a device
 * offline) and, when the app opens remote access with a key, only the key the module linked with
 * (else 40006). A device is online while its module is linked, and keeps a 14-byte state (81,
 * type, power, mode, ..., checksum) that state queries read and power, colour and mode commands
 * and scene steps change. Payments are unpaid, MQTT has no broker, no scene icon is
 * published and no firmware or app version is newer, unless a test says otherwise through the
 * setters below.
 * <p>
 * It also stands in for the vendor's log server that CrashDialogActivity posts crash reports to
 * (getCrashReportUrl), keeping each report it is sent.
 * <p>
 * The app sends its account requests over HTTPS, so this server speaks HTTPS only, with a
 * certificate made for 127.0.0.1 that start() makes the JVM's HTTP clients trust. A test starts
 * it, sets ServerEndpoints.appBaseUrl to getBaseUrl() and then builds the app's client anew
 * (ApiManager.getInstance().clearInstance()).
 */
public class CloudServer {
    private static final char[] PASSWORD = "cloudserver".toCharArray();
    private static SSLContext sslContext;

    private final Gson gson = new Gson();
    private final Random random = new Random();
    private HttpsServer server;

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();
    private final Set<String> products = new LinkedHashSet<>();
    private final Map<String, Boolean> upgrades = new HashMap<>();
    private final Map<String, Integer> requestCounts = new HashMap<>();
    /**
     * The modules linked to this server: MAC address to the remote key each linked with.
     */
    private final Map<String, String> links = new HashMap<>();
    private boolean paymentsVerified = false;
    private String mqttBroker;
    private JsonObject newFirmware;
    private String firmwareModuleId;
    private JsonObject newApp;
    /**
     * Theme name to its icons, each {iconName, iconMd5}; the pictures are kept in images.
     */
    private final Map<String, JsonArray> icons = new LinkedHashMap<>();
    private final List<JsonObject> crashReports = new ArrayList<>();

    public synchronized void start() throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/app/", this::handle);
        server.createContext("/mawoniph/feedback/handle/log", this::handleCrashReport);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The value for ServerEndpoints.appBaseUrl.
     */
    public String getBaseUrl() {
        return "https://127.0.0.1:" + getPort() + "/app/";
    }

    /**
     * The value for CrashDialogActivity.reportUrl.
     */
    public String getCrashReportUrl() {
        return "https://127.0.0.1:" + getPort() + "/mawoniph/feedback/handle/log";
    }

    /**
     * For tests: the crash reports received, {typeDetail, logContent, fromAppData}, oldest first.
     */
    public synchronized List<JsonObject> getCrashReports() {
        return new ArrayList<>(crashReports);
    }

    /**
     * For tests: whether payment credentials are accepted. Unpaid by default.
     */
    public synchronized void setPaymentsVerified(boolean verified) {
        paymentsVerified = verified;
    }

    /**
     * For tests: Google Play's own notice to the server that the open orders were paid. The app's
     * credentials for an order already paid are then answered with 40026.
     */
    public synchronized void payOrders() {
        for (JsonObject order : orders.values()) {
            order.addProperty("paid", true);
        }
    }

    /**
     * For tests: a newer firmware, built for modules of the given id, offered to every module whose
     * firmware number is lower.
     */
    public synchronized void setNewFirmware(String moduleId, String firmwareVer, int firmwareVerNum, int ledVersionNum) {
        newFirmware = object("firmwareVerStr_New", firmwareVer, "firmwareVerNum_New", firmwareVerNum,
                "ledversionNum_New", ledVersionNum);
        firmwareModuleId = moduleId;
    }

    /**
     * For tests: a newer app version with the text that describes it, offered to every app whose
     * version is lower.
     */
    public synchronized void setNewAppVersion(String version, String content) {
        newApp = object("version", version, "content", content);
    }

    /**
     * For tests: a built-in scene icon of a theme, listed by loadSceneIcon and downloaded by its
     * MD5, which is returned.
     */
    public synchronized String addSceneIcon(String themeName, String iconName, byte[] image) throws GeneralSecurityException {
        String md5 = bytesToHex(MessageDigest.getInstance("MD5").digest(image)).toLowerCase(Locale.ROOT);
        images.put(md5, image);
        icons.computeIfAbsent(themeName, theme -> new JsonArray()).add(object("iconName", iconName, "iconMd5", md5));
        return md5;
    }

    /**
     * For tests: whether upgradeSuccess reported the upgrade that genCheckCode gave this id.
     */
    public synchronized boolean isUpgradeReported(String uniID) {
        return Boolean.TRUE.equals(upgrades.get(uniID));
    }

    /**
     * For tests: how many requests came for a path (without the "/PIXIE01" suffix).
     */
    public synchronized int getRequestCount(String path) {
        return requestCounts.getOrDefault(path, 0);
    }

    /**
     * For tests: a product the server sells through Google Pay.
     */
    public synchronized void addProduct(String productId) {
        products.add(productId);
    }

    /**
     * For tests: the MQTT broker handed out by mqtt/info, as "host:port".
     */
    public synchronized void setMqttBroker(String hostAndPort) {
        mqttBroker = hostAndPort;
    }

    /**
     * A module on its router with remote access on reaches the server with its remote key; it is
     * linked until unlink.
     */
    public synchronized void link(String macAddress, String key) {
        links.put(macAddress.toUpperCase(Locale.ROOT), key);
    }

    public synchronized void unlink(String macAddress) {
        links.remove(macAddress.toUpperCase(Locale.ROOT));
    }

    /**
     * For tests: a device's module reaching the server or dropping off; a module linked before
     * keeps its key, one that never was has none.
     */
    public synchronized void setDeviceOnline(String macAddress, boolean online) {
        if (online) {
            links.putIfAbsent(macAddress.toUpperCase(Locale.ROOT), "");
        } else {
            unlink(macAddress);
        }
    }

    /**
     * For tests: the last verification code user/verifyCode sent to the account, as the user
     * would read it in the mail; null if none was sent.
     */
    public synchronized String getVerifyCode(String userID) {
        Account account = accounts.get(userID);
        return account == null ? null : account.verifyCode;
    }

    // ---- requests ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring("/app/".length());
            if (path.endsWith("/PIXIE01")) {
                path = path.substring(0, path.length() - "/PIXIE01".length());
            }
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            if (path.equals("downloadSceneImage")) {
                byte[] image;
                synchronized (this) {
                    image = images.get(query.get("fileMd5"));
                }
                reply(exchange, image == null ? 404 : 200, image == null ? new byte[0] : image, "image/png");
                return;
            }
            Reply result;
            synchronized (this) {
                requestCounts.merge(path, 1, Integer::sum);
                Account account = tokens.get(exchange.getRequestHeaders().getFirst("token"));
                result = answer(path, query, body, account);
            }
            if (result == null) {
                reply(exchange, 404, new byte[0], "text/plain");
                return;
            }
            JsonObject envelope = new JsonObject();
            envelope.addProperty("code", result.code);
            envelope.addProperty("msg", result.msg);
            envelope.add("data", result.data);
            if (result.token != null) {
                envelope.addProperty("token", result.token);
            }
            reply(exchange, 200, gson.toJson(envelope).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        } catch (RuntimeException e) {
            reply(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    /**
     * Keeps a posted report that has a log; anything else is a bad request.
     */
    private void handleCrashReport(HttpExchange exchange) throws IOException {
        JsonObject report = json(readAll(exchange.getRequestBody()));
        boolean valid = "POST".equals(exchange.getRequestMethod()) && report.has("logContent");
        if (valid) {
            synchronized (this) {
                crashReports.add(report);
            }
        }
        reply(exchange, valid ? 200 : 400, new byte[0], "text/plain");
    }

    /**
     * Null for a path the server does not have.
     */
    private Reply answer(String path, Map<String, String> query, byte[] bytes, Account account) {
        JsonObject body = json(bytes);
        switch (path) {
            case "registerUser":
                return register(body);
            case "login":
                return login(body);
            case "forgetPassword":
                return accounts.containsKey(str(body, "userID")) ? ok(true) : error(10031, "no such account");
            case "loadNation":
                return loadNations();
            case "versionComparison":
                return checkApp(body);
            case "product/list":
                return productList();
            default:
                break;
        }
        if (account == null) {
            return error(401, "Unauthorized");
        }
        switch (path) {
            case "updatePassword":
                return updatePassword(account, body);
            case "user/verifyCode":
                return sendVerifyCode(account, body);
            case "user/cancel":
                return cancelAccount(account, body);
            case "change/server":
                account.serverCode = str(body, "serverCode");
                return ok(true);
            case "getMyBindDevicesAndState":
                return boundDevices(account);
            case "getOneDeviceAndState":
                return oneDevice(account, query.get("macAddress"));
            case "bindToMeWithModel":
            case "bindToMeWithModelAES":
                return bind(account, body);
            case "removeDevice":
                return removeDevice(account, query.get("macAddress"));
            case "shareDevice":
                return share(account, body);
            case "getBindedUserListByMacAddress":
                return boundUsers(query.get("macAddress"));
            case "removeBindedUserItem":
                return removeBoundUser(account, query.get("macAddress"), query.get("bindedUniID"));
            case "postUpdateDeviceName":
                return renameDevices(account, body);
            case "closeRemoteController":
                return closeRemote(account, query.get("macAddress"));
            case "upgradeSuccess":
                return upgrades.replace(query.get("uniID"), true) != null ? ok(true) : error(30004, "no such upgrade");
            case "resetedSocketSuccess":
            case "reportError":
                return ok(true);
            case "sendRequestCommand":
                return sendRequest(account, body);
            case "sendCommandBatch":
                return sendBatch(account, body);
            case "mqtt/info":
                return mqttInfo(account);
            case "addUserGroup":
                return addGroup(account, body);
            case "getUserGroupList":
                return groupList(account);
            case "updateGroupAndDevices":
                return updateGroup(account, body);
            case "deleteUserGroup":
                return account.groups.remove(query.get("groupUniID")) != null ? ok(true) : error(30004, "no such group");
            case "manipulationGroup":
                return runGroup(account, body);
            case "saveScene":
                return saveScene(account, body);
            case "saveSceneItems":
                return saveSceneItems(account, body);
            case "loadScene":
                return sceneList(account);
            case "deleteScene":
                return deleteScene(account, query.get("sceneUniId"));
            case "loadSceneIcon":
                return sceneIcons();
            case "manipulationScene":
                return runScene(account, body);
            case "uploadSceneImage":
                return uploadImage(account, query, bytes);
            case "batchGroupScene":
                return batch(account);
            case "checkNewVer":
                return checkFirmware(body);
            case "genCheckCode":
                return checkCode(body);
            case "application/order":
                return createOrder(account, body);
            case "consumption/pay/credentials":
                return verifyPayment(body);
            case "order/list":
                return orderList(account);
            case "checkQualifications":
                return ok(object("memberType", str(body, "memberType"), "vip", hasPaidOrder(account)));
            case "bindToAlexa":
                return alexaLinks(account);
            case "linkToAlexa":
                account.alexaLinked = !isEmpty(str(body, "code"));
                return ok(account.alexaLinked);
            case "unlinkToAlexa":
                account.alexaLinked = false;
                return ok(true);
            case "bindToGoogle":
                return ok(getBaseUrl() + "google/link?user=" + account.uniID);
            default:
                return null;
        }
    }

    // ---- account ----

    private Reply register(JsonObject body) {
        String userID = str(body, "userID");
        if (isEmpty(userID)) {
            return error(10031, "no account name");
        }
        if (accounts.containsKey(userID)) {
            return error(10032, "account exists");
        }
        Account account = new Account();
        account.uniID = newId();
        account.userID = userID;
        account.password = str(body, "password");
        account.serverCode = str(body, "serverCode");
        accounts.put(userID, account);
        return ok(object("userUniID", account.uniID, "userName", userID));
    }

    private Reply login(JsonObject body) {
        Account account = accounts.get(str(body, "userID"));
        if (account == null) {
            return error(10031, "no such account");
        }
        if (!account.password.equals(str(body, "password"))) {
            return error(10033, "wrong password");
        }
        String token = newId();
        tokens.put(token, account);
        JsonObject data = object("userUniID", account.uniID, "userName", account.userID,
                "userEmail", account.userID, "token", token, "serverCode", account.serverCode,
                "serverName", account.serverCode, "webPathOta", getBaseUrl() + "ota");
        Reply reply = ok(data);
        reply.token = token;
        return reply;
    }

    private Reply loadNations() {
        Set<String> codes = new LinkedHashSet<>();
        for (Account account : accounts.values()) {
            if (account.serverCode != null) {
                codes.add(account.serverCode);
            }
        }
        JsonArray list = new JsonArray();
        for (String code : codes) {
            list.add(object("serverCode", code));
        }
        return ok(list);
    }

    private Reply updatePassword(Account account, JsonObject body) {
        String newPassword = str(body, "newPassword");
        if (!account.password.equals(str(body, "oldPassword"))) {
            return error(10033, "wrong password");
        }
        if (account.password.equals(newPassword)) {
            return error(40011, "same password");
        }
        account.password = newPassword;
        return ok(true);
    }

    private Reply sendVerifyCode(Account account, JsonObject body) {
        Account target = accounts.get(str(body, "userId"));
        if (target == null) {
            return error(10031, "no such account");
        }
        if (target != account) {
            return error(30005, "not your account");
        }
        account.verifyCode = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        return ok(true);
    }

    private Reply cancelAccount(Account account, JsonObject body) {
        if (account.verifyCode == null || !account.verifyCode.equals(str(body, "authCode"))) {
            return error(40012, "wrong code");
        }
        accounts.remove(account.userID);
        tokens.values().removeIf(a -> a == account);
        for (Device device : devices.values()) {
            device.bindings.values().removeIf(uniID -> uniID.equals(account.uniID));
        }
        return ok(true);
    }

    // ---- devices ----

    private Reply bind(Account account, JsonObject body) {
        JsonObject module = body.has("module") && body.get("module").isJsonObject() ? body.getAsJsonObject("module") : null;
        String mac = module == null ? null : str(module, "macAddress");
        if (isEmpty(mac)) {
            return error(40003, "no MAC address");
        }
        String key = links.get(mac.toUpperCase(Locale.ROOT));
        if (key == null) {
            return error(40001, "device offline");
        }
        String securityID = str(body, "securityID");
        if ("OpenRemote".equals(str(body, "opType")) && !isEmpty(securityID) && !securityID.equals(key)) {
            return error(40006, "wrong remote key");
        }
        Device device = devices.get(mac.toUpperCase(Locale.ROOT));
        if (device == null) {
            device = new Device(module);
            devices.put(mac.toUpperCase(Locale.ROOT), device);
        } else {
            device.module = module;
        }
        if (!isEmpty(str(body, "moduleFriendlyName"))) {
            device.name = str(body, "moduleFriendlyName");
        }
        if (!device.bindings.containsValue(account.uniID)) {
            device.bindings.put(newId(), account.uniID);
        }
        return ok(true);
    }

    private Reply boundDevices(Account account) {
        JsonArray list = new JsonArray();
        for (Device device : devices.values()) {
            if (device.isBoundTo(account)) {
                list.add(device.toJson());
            }
        }
        return ok(list);
    }

    private Reply oneDevice(Account account, String mac) {
        Device device = boundDevice(account, mac);
        return device == null ? error(40003, "no such device") : ok(device.toJson());
    }

    private Reply removeDevice(Account account, String mac) {
        Device device = boundDevice(account, mac);
        if (device == null) {
            return error(40003, "no such device");
        }
        device.bindings.values().removeIf(uniID -> uniID.equals(account.uniID));
        return ok(true);
    }

    private Reply share(Account account, JsonObject body) {
        Device device = boundDevice(account, str(body, "macAddress"));
        if (device == null) {
            return error(40005, "not your device");
        }
        Account friend = accounts.get(str(body, "friendUserID"));
        if (friend == null) {
            return error(10031, "no such account");
        }
        if (!device.bindings.containsValue(friend.uniID)) {
            device.bindings.put(newId(), friend.uniID);
        }
        return ok(true);
    }

    /**
     * Any signed-in account may see who is bound to a device, as the remote access screen shows it
     * before that account is authorised; none for a device the server does not know.
     */
    private Reply boundUsers(String mac) {
        Device device = mac == null ? null : devices.get(mac.toUpperCase(Locale.ROOT));
        JsonArray list = new JsonArray();
        for (Map.Entry<String, String> binding : device == null ? Map.<String, String>of().entrySet() : device.bindings.entrySet()) {
            list.add(object("bindedUniID", binding.getKey(), "userName", accountByUniID(binding.getValue()).userID));
        }
        return ok(list);
    }

    private Reply removeBoundUser(Account account, String mac, String bindedUniID) {
        Device device = boundDevice(account, mac);
        if (device == null) {
            return error(40005, "not your device");
        }
        return device.bindings.remove(bindedUniID) != null ? ok(true) : error(30004, "no such binding");
    }

    private Reply renameDevices(Account account, JsonObject body) {
        if (body.has("devices")) {
            for (JsonElement element : body.getAsJsonArray("devices")) {
                JsonObject item = element.getAsJsonObject();
                Device device = boundDevice(account, str(item, "macAddress"));
                if (device != null) {
                    device.name = str(item, "deviceName");
                }
            }
        }
        return ok(true);
    }

    private Reply closeRemote(Account account, String mac) {
        Device device = boundDevice(account, mac);
        if (device == null) {
            return error(40005, "not your device");
        }
        device.bindings.clear();
        return ok(true);
    }

    // ---- commands ----

    private Reply sendRequest(Account account, JsonObject body) {
        Device device = boundDevice(account, str(body, "macAddress"));
        if (device == null) {
            return error(40003, "no such device");
        }
        if (!device.online()) {
            return error(40001, "device offline");
        }
        byte[] answer = device.execute(hexToBytes(str(body, "hexData")));
        int responseCount = body.has("responseCount") ? body.get("responseCount").getAsInt() : 0;
        if (responseCount > 0 && answer == null) {
            return error(40002, "device did not answer");
        }
        return ok(answer == null ? "" : bytesToHex(answer));
    }

    private Reply sendBatch(Account account, JsonObject body) {
        boolean all = true;
        if (body.has("dataCommandItems")) {
            for (JsonElement element : body.getAsJsonArray("dataCommandItems")) {
                JsonObject item = element.getAsJsonObject();
                Device device = boundDevice(account, str(item, "macAddress"));
                if (device != null && device.online()) {
                    device.execute(hexToBytes(str(item, "hexData")));
                } else {
                    all = false;
                }
            }
        }
        return ok(all);
    }

    private Reply mqttInfo(Account account) {
        if (mqttBroker == null) {
            return error(40004, "no MQTT broker");
        }
        return ok(object("mqttName", account.userID, "mqttPassword", account.uniID,
                "mqttServer", mqttBroker, "topicUuid", account.uniID, "ssl", false));
    }

    /**
     * Switches every online device of the list on or off; the answer names those that took it.
     */
    private Reply powerDevices(Account account, List<String> macs, Map<String, byte[]> commands) {
        JsonArray allow = new JsonArray();
        List<String> offline = new ArrayList<>();
        for (String mac : macs) {
            Device device = boundDevice(account, mac);
            if (device != null && device.online()) {
                device.execute(commands.get(mac));
                allow.add(mac);
            } else {
                offline.add(mac);
            }
        }
        JsonObject data = new JsonObject();
        data.add("allow", allow);
        data.addProperty("errorInfo", offline.isEmpty() ? "" : "offline: " + String.join(", ", offline));
        return ok(data);
    }

    // ---- groups ----

    private Reply addGroup(Account account, JsonObject body) {
        Group group = new Group();
        group.uniID = newId();
        group.name = isEmpty(str(body, "groupName")) ? "" : str(body, "groupName");
        account.groups.put(group.uniID, group);
        return ok(group.toJson());
    }

    private Reply groupList(Account account) {
        JsonArray list = new JsonArray();
        for (Group group : account.groups.values()) {
            list.add(group.toJson());
        }
        return ok(list);
    }

    private Reply updateGroup(Account account, JsonObject body) {
        Group group = account.groups.get(str(body, "groupUniID"));
        if (group == null) {
            return error(30004, "no such group");
        }
        if (str(body, "groupName") != null) {
            group.name = str(body, "groupName");
        }
        for (String mac : strings(body, "deleteGroupDevices")) {
            group.devices.remove(mac);
        }
        for (String mac : strings(body, "addGroupDevices")) {
            if (!group.devices.containsKey(mac)) {
                group.devices.put(mac, newId());
            }
        }
        return ok(group.toJson());
    }

    private Reply runGroup(Account account, JsonObject body) {
        Group group = account.groups.get(str(body, "groupUniID"));
        if (group == null) {
            return error(30004, "no such group");
        }
        boolean on = body.has("manipulation") && body.get("manipulation").getAsBoolean();
        Map<String, byte[]> commands = new HashMap<>();
        for (String mac : group.devices.keySet()) {
            commands.put(mac, frame(0x71, on ? 0x23 : 0x24));
        }
        return powerDevices(account, new ArrayList<>(group.devices.keySet()), commands);
    }

    // ---- scenes ----

    private Reply saveScene(Account account, JsonObject body) {
        String uniId = isEmpty(str(body, "sceneUniId")) ? newId() : str(body, "sceneUniId");
        Scene scene = account.scenes.get(uniId);
        if (scene == null) {
            scene = new Scene();
            scene.uniId = uniId;
            account.scenes.put(uniId, scene);
        }
        scene.name = str(body, "sceneName");
        scene.fileMd5 = str(body, "fileMd5");
        scene.fileFormat = str(body, "fileFormat");
        return ok(scene.toJson(account));
    }

    private Reply saveSceneItems(Account account, JsonObject body) {
        Scene scene = account.scenes.get(str(body, "sceneUniId"));
        if (scene == null) {
            return error(40007, "no such scene");
        }
        for (String uniId : strings(body, "deleteSceneItems")) {
            scene.items.remove(uniId);
        }
        if (body.has("sceneItems")) {
            for (JsonElement element : body.getAsJsonArray("sceneItems")) {
                JsonObject item = element.getAsJsonObject().deepCopy();
                if (isEmpty(str(item, "uniId"))) {
                    item.addProperty("uniId", newId());
                }
                if (!item.has("recDate")) {
                    item.add("recDate", gson.toJsonTree(new Date()));
                }
                item.add("lastUpdateDate", gson.toJsonTree(new Date()));
                scene.items.put(str(item, "uniId"), item);
            }
        }
        return ok(scene.toJson(account));
    }

    private Reply sceneList(Account account) {
        JsonArray list = new JsonArray();
        for (Scene scene : account.scenes.values()) {
            list.add(scene.toJson(account));
        }
        return ok(list);
    }

    private Reply deleteScene(Account account, String uniId) {
        return account.scenes.remove(uniId) != null ? ok(uniId) : error(40007, "no such scene");
    }

    /**
     * Runs each step on its device: steps other than 0 and 1 apply their frame (stepFrame) in
     * order, then each device is switched off if its last step is 0, else on.
     */
    private Reply runScene(Account account, JsonObject body) {
        Scene scene = account.scenes.get(str(body, "sceneUniID"));
        if (scene == null) {
            return error(40007, "no such scene");
        }
        Map<String, byte[]> commands = new LinkedHashMap<>();
        for (JsonObject item : scene.items.values()) {
            String mac = str(item, "targetUniId");
            commands.put(mac, frame(0x71, integer(item, "actionType") == 0 ? 0x24 : 0x23));
            Device device = boundDevice(account, mac);
            if (device != null && device.online()) {
                device.execute(stepFrame(item));
            }
        }
        return powerDevices(account, new ArrayList<>(commands.keySet()), commands);
    }

    /**
     * The frame the app sends a device for a scene step (MainFragment's scene run), power aside:
     * 2 colour, 3 warm white, 4 warm and cold, 5 built-in mode at a speed in percent, 6 the custom
     * mode's own frame (cmdHex of its JSON), 7 cold white, 8 colour and white, 9 white levels, 10
     * a white of secondValue with firstValue percent cold.
     */
    private static byte[] stepFrame(JsonObject item) {
        int first = integer(item, "firstValue");
        int second = integer(item, "secondValue");
        int third = integer(item, "thirdValue");
        switch (integer(item, "actionType")) {
            case 2:
                return frame(0x31, first, second, third, 0, 0, 0xF0);
            case 3:
                return frame(0x31, 0, 0, 0, first, 0, 0x0F);
            case 4:
                return frame(0x31, 0, 0, 0, first, second, 0x0F);
            case 5:
                return frame(0x61, first, second);
            case 6:
                return hexToBytes(str(json(String.valueOf(str(item, "jsonData")).getBytes(StandardCharsets.UTF_8)), "cmdHex"));
            case 7:
                return frame(0x31, 0, 0, 0, 0, first, 0x0F);
            case 8:
                return frame(0x31, first, second, third, integer(item, "fourthValue"), 0, 0xFF);
            case 9:
                return frame(0x35, 3, first, second, third, 1);
            case 10:
                return frame(0x31, 0, 0, 0, (int) ((100 - first) / 100.0F * second), (int) (first / 100.0F * second), 0x0F);
            default:
                return null;
        }
    }

    /**
     * The built-in icons by theme, as InsideIcon: {themeName, items: [{iconName, iconMd5}]}.
     */
    private Reply sceneIcons() {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonArray> theme : icons.entrySet()) {
            list.add(object("themeName", theme.getKey(), "items", theme.getValue()));
        }
        return ok(list);
    }

    /**
     * The account's groups and scenes as the server holds them, for the app to synchronize with:
     * {"groups": [...], "scenes": [...]}, each as getUserGroupList and loadScene give them.
     */
    private Reply batch(Account account) {
        JsonObject data = new JsonObject();
        data.add("groups", groupList(account).data);
        data.add("scenes", sceneList(account).data);
        return ok(data);
    }

    private Reply uploadImage(Account account, Map<String, String> query, byte[] image) {
        Scene scene = account.scenes.get(query.get("sceneUniId"));
        if (scene == null) {
            return error(40007, "no such scene");
        }
        if (image.length == 0) {
            return error(40013, "no picture");
        }
        images.put(query.get("fileMd5"), image);
        scene.fileMd5 = query.get("fileMd5");
        scene.fileFormat = query.get("fileFormat");
        return ok(scene.toJson(account));
    }

    // ---- firmware ----

    private boolean hasNewerFirmware(JsonObject module) {
        return newFirmware != null && integer(newFirmware, "firmwareVerNum_New") > integer(module, "firmwareVerNum");
    }

    private Reply checkFirmware(JsonObject module) {
        if (!hasNewerFirmware(module)) {
            return ok(object("hasNewVersion", false, "status", 0));
        }
        JsonObject info = newFirmware.deepCopy();
        info.addProperty("hasNewVersion", true);
        info.addProperty("status", 1);
        info.addProperty("content", "Firmware " + str(newFirmware, "firmwareVerStr_New"));
        info.addProperty("timeoutSeconds", 120);
        return ok(info);
    }

    /**
     * A permit for one upgrade of the module to the newer firmware, which leaves it the module id
     * the firmware is built for.
     */
    private Reply checkCode(JsonObject module) {
        if (!hasNewerFirmware(module)) {
            return error(30003, "no newer firmware");
        }
        String uniID = newId();
        upgrades.put(uniID, false);
        return ok(object("uniID", uniID, "checkCode", newId().substring(0, 8),
                "firmwareVerStr_New", str(newFirmware, "firmwareVerStr_New"), "moduleID_New", firmwareModuleId));
    }

    /**
     * Status 2 with the newer version's text when the app's version (dotted numbers) is lower
     * than the one held, else 0.
     */
    private Reply checkApp(JsonObject app) {
        boolean newer = newApp != null && compareVersions(str(newApp, "version"), str(app, "version")) > 0;
        return ok(object("status", newer ? 2 : 0, "content", newer ? str(newApp, "content") : ""));
    }

    private static int compareVersions(String a, String b) {
        String[] x = String.valueOf(a).split("\\D+");
        String[] y = String.valueOf(b).split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Long.compare(number(x, i), number(y, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static long number(String[] parts, int i) {
        return i < parts.length && !parts[i].isEmpty() ? Long.parseLong(parts[i]) : 0;
    }

    // ---- payment and third parties ----

    private Reply productList() {
        JsonArray list = new JsonArray();
        for (String productId : products) {
            list.add(object("productId", productId));
        }
        return ok(list);
    }

    private Reply createOrder(Account account, JsonObject body) {
        String productId = str(body, "productId");
        if (!products.contains(productId)) {
            return error(30004, "no such product");
        }
        String orderId = newId();
        orders.put(orderId, object("orderId", orderId, "productId", productId, "uid", account.uniID, "paid", false));
        return ok(object("orderId", orderId));
    }

    private Reply verifyPayment(JsonObject body) {
        JsonObject order = orders.get(str(body, "orderId"));
        if (order != null && order.get("paid").getAsBoolean()) {
            return error(40026, "order already paid");
        }
        boolean paid = paymentsVerified && order != null;
        if (paid) {
            order.addProperty("paid", true);
        }
        return ok(paid);
    }

    private Reply orderList(Account account) {
        JsonArray list = new JsonArray();
        for (JsonObject order : orders.values()) {
            if (account.uniID.equals(str(order, "uid"))) {
                list.add(order);
            }
        }
        return ok(list);
    }

    private boolean hasPaidOrder(Account account) {
        for (JsonObject order : orders.values()) {
            if (account.uniID.equals(str(order, "uid")) && order.get("paid").getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    private Reply alexaLinks(Account account) {
        String state = newId();
        return ok(object("bind", account.alexaLinked, "appLinkUrl", getBaseUrl() + "alexa/app?state=" + state,
                "webLinkUrl", getBaseUrl() + "alexa/web?state=" + state, "skillName", "Lighting", "state", state));
    }

    // ---- model ----

    private Device boundDevice(Account account, String mac) {
        Device device = mac == null ? null : devices.get(mac.toUpperCase(Locale.ROOT));
        return device != null && device.isBoundTo(account) ? device : null;
    }

    private Account accountByUniID(String uniID) {
        for (Account account : accounts.values()) {
            if (account.uniID.equals(uniID)) {
                return account;
            }
        }
        return null;
    }

    private static class Account {
        String uniID;
        String userID;
        String password;
        String serverCode;
        String verifyCode;
        boolean alexaLinked;
        final Map<String, Group> groups = new LinkedHashMap<>();
        final Map<String, Scene> scenes = new LinkedHashMap<>();
    }

    private class Group {
        String uniID;
        String name;
        final Date recDate = new Date();
        /**
         * MAC address to the id of its place in the group.
         */
        final Map<String, String> devices = new LinkedHashMap<>();

        JsonObject toJson() {
            JsonObject json = object("uniID", uniID, "groupName", name, "expanded", false);
            json.add("recDate", gson.toJsonTree(recDate));
            JsonArray list = new JsonArray();
            for (Map.Entry<String, String> entry : devices.entrySet()) {
                list.add(object("uniID", entry.getValue(), "groupUniID", uniID, "macAddress", entry.getKey()));
            }
            json.add("userGroupDevices", list);
            return json;
        }
    }

    private class Scene {
        String uniId;
        String name;
        String fileMd5;
        String fileFormat;
        final Map<String, JsonObject> items = new LinkedHashMap<>();

        JsonObject toJson(Account owner) {
            JsonObject json = object("sceneUniId", uniId, "sceneName", name, "fileMd5", fileMd5,
                    "fileFormat", fileFormat, "userUniID", owner.uniID);
            JsonArray list = new JsonArray();
            for (JsonObject item : items.values()) {
                list.add(item);
            }
            json.add("sceneItems", list);
            return json;
        }
    }

    /**
     * The server's copy of a bound controller: the module it was bound with, its name, the
     * accounts bound to it (binding id to account id) and its state; online while its module is
     * linked.
     */
    private class Device {
        JsonObject module;
        String name;
        final Map<String, String> bindings = new LinkedHashMap<>();
        final byte[] state = new byte[14];

        Device(JsonObject module) {
            this.module = module;
            name = str(module, "deviceName");
            state[0] = (byte) 0x81;
            state[1] = (byte) integer(module, "deviceType");
            state[2] = 0x24;
            state[3] = 0x61;
            state[5] = 0x10;
            state[10] = (byte) integer(module, "ledVersionNum");
            state[12] = (byte) 0xF0;
            state[13] = checksum(state, 13);
        }

        boolean online() {
            return links.containsKey(str(module, "macAddress").toUpperCase(Locale.ROOT));
        }

        boolean isBoundTo(Account account) {
            return bindings.containsValue(account.uniID);
        }

        JsonObject toJson() {
            JsonObject json = module.deepCopy();
            json.addProperty("deviceName", name);
            json.addProperty("isOnline", online());
            return json;
        }

        /**
         * Applies a frame, in ProtocolCodec's layouts, and gives the device's answer, or null when
         * the frame has none: the state query (81 8A 8B, or EA 81 8A 8B) is answered with the
         * state; power (71 23|24), colour and white (31 R G B W C mask, the mask saying which of
         * them change), white levels (35 3 W C level on), built-in mode (61 mode speed) and custom
         * mode (51|52 colours speed ..., mode 60) change it.
         */
        byte[] execute(byte[] frame) {
            if (frame == null || frame.length == 0) {
                return null;
            }
            int op = frame[0] & 0xFF;
            if (op == 0xEA && frame.length > 1 && (frame[1] & 0xFF) == 0x81) {
                byte[] answer = new byte[15];
                answer[0] = (byte) 0xEA;
                System.arraycopy(state, 0, answer, 1, 14);
                return answer;
            }
            if (op == 0x81) {
                return state.clone();
            }
            if (op == 0x71 && frame.length > 1) {
                state[2] = frame[1];
            } else if (op == 0x31 && frame.length > 6) {
                state[3] = 0x61;
                if ((frame[6] & 0xF0) != 0) {
                    System.arraycopy(frame, 1, state, 6, 3);
                }
                if ((frame[6] & 0x0F) != 0) {
                    state[9] = frame[4];
                    state[11] = frame[5];
                }
                state[12] = frame[6];
            } else if (op == 0x35 && frame.length > 5) {
                state[2] = (byte) (frame[5] == 1 ? 0x23 : 0x24);
                state[3] = 0x61;
                state[9] = frame[2];
                state[11] = frame[3];
                state[12] = 0x0F;
            } else if (op == 0x61 && frame.length > 2) {
                state[3] = frame[1];
                state[5] = frame[2];
            } else if ((op == 0x51 || op == 0x52) && frame.length > 4) {
                state[3] = 0x60;
                state[5] = frame[frame.length - 4];
            }
            state[13] = checksum(state, 13);
            return null;
        }
    }

    // ---- helpers ----

    private static class Reply {
        int code;
        String msg = "";
        JsonElement data;
        String token;
    }

    private Reply ok(Object data) {
        Reply reply = new Reply();
        reply.data = data instanceof JsonElement ? (JsonElement) data : gson.toJsonTree(data);
        return reply;
    }

    private static Reply error(int code, String msg) {
        Reply reply = new Reply();
        reply.code = code;
        reply.msg = msg;
        return reply;
    }

    /**
     * A frame as the app's LAN commands end: the values, 0x0F and the checksum.
     */
    private static byte[] frame(int... values) {
        byte[] frame = new byte[values.length + 2];
        for (int i = 0; i < values.length; i++) {
            frame[i] = (byte) values[i];
        }
        frame[values.length] = 0x0F;
        frame[values.length + 1] = checksum(frame, values.length + 1);
        return frame;
    }

    private static byte checksum(byte[] data, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += data[i] & 0xFF;
        }
        return (byte) sum;
    }

    private JsonObject object(Object... keysAndValues) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.add((String) keysAndValues[i], gson.toJsonTree(keysAndValues[i + 1]));
        }
        return json;
    }

    private static JsonObject json(byte[] bytes) {
        String text = new String(bytes, StandardCharsets.UTF_8).trim();
        if (!text.startsWith("{")) {
            return new JsonObject();
        }
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private static String str(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static int integer(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? 0 : value.getAsInt();
    }

    private static List<String> strings(JsonObject json, String key) {
        List<String> list = new ArrayList<>();
        JsonElement value = json.get(key);
        if (value != null && value.isJsonArray()) {
            for (JsonElement element : value.getAsJsonArray()) {
                list.add(element.getAsString());
            }
        }
        return list;
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format(Locale.ROOT, "%02X", b & 0xFF));
        }
        return text.toString();
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        byte[] bytes = in.readAllBytes();
        in.close();
        return bytes;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body, String contentType) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * Made once per JVM: a key pair and certificate for 127.0.0.1 made with the JDK's keytool, and
     * a trust store holding that certificate, set as the JVM's default one.
     */
    private static synchronized SSLContext sslContext() throws IOException {
        if (sslContext != null) {
            return sslContext;
        }
        try {
            // Robolectric loads this class once per sandbox; the key made first is kept for all of
            // them, since the trust store set below is the JVM's.
            String made = System.getProperty("cloudserver.keyStore");
            File keyFile = made != null ? new File(made) : makeKeys();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyFile)) {
                keys.load(in, PASSWORD);
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            sslContext = context;
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * The key pair and certificate, in a new PKCS12 file whose path is returned, and the trust
     * store holding the certificate, set as the JVM's default one.
     */
    private static File makeKeys() throws Exception {
        File dir = Files.createTempDirectory("cloudserver").toFile();
        File keyFile = new File(dir, "server.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "30", "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keyFile.getPath(),
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyFile)) {
            keys.load(in, PASSWORD);
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("server", keys.getCertificate("server"));
        File trustFile = new File(dir, "trust.p12");
        try (OutputStream out = new FileOutputStream(trustFile)) {
            trust.store(out, PASSWORD);
        }
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("cloudserver.keyStore", keyFile.getPath());
        return keyFile;
    }
}
