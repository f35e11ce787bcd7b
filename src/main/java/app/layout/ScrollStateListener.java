/*
 * Callback that tells whether content is at its top and at its bottom.
 */
package app.layout;

public interface ScrollStateListener {
   void onScrollStateChanged(boolean top, boolean bottom);
}
