/*
 * Single-method callback that receives one string result.
 */
package com.cydalin.geo.ui.event;

public interface EventCallback {
  void onResult(String s);
}
