/*
 * Implements ViewBinding by returning its ScrollView field as the root, narrowing getRoot's return
 * type.
 */
package com.cydalin.geo.databinding;

import android.widget.ScrollView;

import androidx.viewbinding.ViewBinding;

public final class ActivityCircleGuideSecondBinding implements ViewBinding {
  private ScrollView rootView;

  @Override
  public ScrollView getRoot() {
    return rootView;
  }
}
