/*
 * Satisfies ViewBinding by exposing the stored RelativeLayout as root, with getRoot typed as
 * RelativeLayout.
 */
package com.cydalin.geo.databinding;

import android.widget.RelativeLayout;

import androidx.viewbinding.ViewBinding;

public final class ActivityAccountNameBinding implements ViewBinding {
  private RelativeLayout rootView;

  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }
}
