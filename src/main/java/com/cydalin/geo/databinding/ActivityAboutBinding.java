/*
 * Implements ViewBinding by returning its LinearLayout field as the root, narrowing getRoot's
 * declared return type.
 */
package com.cydalin.geo.databinding;

import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

public final class ActivityAboutBinding implements ViewBinding {
  private LinearLayout rootView;

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }
}
