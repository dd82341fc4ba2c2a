// Stand-in for DSBridge's OnReturnValue (wendu.dsbridge, not served).
package wendu.dsbridge;

/**
 * Receives the page's answer to DWebView.callHandler.
 */
public interface OnReturnValue<T> {
    void onValue(T retValue);
}
