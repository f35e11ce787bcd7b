// Stand-in for jsbridge's BridgeHandler (short name used by the app): handles one named message
// from the page.
package bridge;

public interface JsMessageHandler {
    void handle(String data, JsResponseCallback callback);
}
