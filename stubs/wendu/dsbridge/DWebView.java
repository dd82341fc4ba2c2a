// Stand-in for DSBridge's DWebView (wendu.dsbridge, not served): a WebView with the JS bridge.
package wendu.dsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * A WebView whose page and app call each other by method name. The app registers objects with
 * addJavascriptObject; the page calls their @JavascriptInterface methods that take one Object
 * argument through the "_dsbridge" interface as call("namespace.method", "{\"data\":...}"), and
 * gets back {"code":0,"data":result}, or code -1 when no such method is registered. The app calls
 * a page handler with callHandler; the page answers through returnValue with
 * {"id":..,"data":..,"complete":true}.
 */
public class DWebView extends WebView {
    private final Map<String, Object> javaScriptNamespaceInterfaces = new HashMap<>();
    private final Map<Integer, OnReturnValue> handlerMap = new HashMap<>();
    private int callID = 0;

    public DWebView(Context context) {
        super(context);
        init();
    }

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        super.addJavascriptInterface(new Bridge(), "_dsbridge");
    }

    /**
     * Registers the object's @JavascriptInterface methods under the namespace; a null namespace
     * is the empty one, so the page calls them by bare name.
     */
    public void addJavascriptObject(Object object, String namespace) {
        if (namespace == null) {
            namespace = "";
        }
        if (object != null) {
            javaScriptNamespaceInterfaces.put(namespace, object);
        }
    }

    /**
     * Calls the page's handler with the arguments; its answer reaches handler.onValue.
     */
    public <T> void callHandler(String method, Object[] args, OnReturnValue<T> handler) {
        int id = ++callID;
        if (handler != null) {
            handlerMap.put(id, handler);
        }
        JSONObject message = new JSONObject();
        try {
            message.put("method", method);
            message.put("callbackId", id);
            message.put("data", new JSONArray(args == null ? new Object[0] : args).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        final String script = "window._handleMessageFromNative(" + message + ")";
        post(() -> evaluateJavascript(script, null));
    }

    private class Bridge {
        @JavascriptInterface
        public String call(String methodName, String argStr) {
            String namespace = "";
            int dot = methodName.lastIndexOf('.');
            if (dot >= 0) {
                namespace = methodName.substring(0, dot);
                methodName = methodName.substring(dot + 1);
            }
            JSONObject ret = new JSONObject();
            try {
                ret.put("code", -1);
                Object target = javaScriptNamespaceInterfaces.get(namespace);
                if (target == null) {
                    return ret.toString();
                }
                Object arg = argStr == null ? null : new JSONObject(argStr).opt("data");
                for (Method m : target.getClass().getMethods()) {
                    if (m.getName().equals(methodName) && m.getParameterTypes().length == 1
                            && m.isAnnotationPresent(JavascriptInterface.class)) {
                        Object result = m.invoke(target, arg == JSONObject.NULL ? null : arg);
                        ret.put("code", 0);
                        ret.put("data", result == null ? JSONObject.NULL : result);
                        break;
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return ret.toString();
        }

        @JavascriptInterface
        @SuppressWarnings("unchecked")
        public void returnValue(String json) {
            try {
                JSONObject value = new JSONObject(json);
                int id = value.getInt("id");
                boolean complete = value.optBoolean("complete", true);
                OnReturnValue handler = complete ? handlerMap.remove(id) : handlerMap.get(id);
                if (handler != null && value.has("data")) {
                    handler.onValue(value.get("data"));
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }
}
