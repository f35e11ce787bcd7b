// Stand-in for jsbridge's CallBackFunction (short name used by the app): the reply to the page.
package bridge;

public interface JsResponseCallback {
    void onCallBack(String data);
}
