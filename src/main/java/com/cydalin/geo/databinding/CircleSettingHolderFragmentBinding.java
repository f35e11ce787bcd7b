/*
 * Holds a single LinearLayout root for ViewBinding callers; getRoot hands back the rootView field
 * as stored, exposing no child views.
 */
package com.cydalin.geo.databinding;

import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class CircleSettingHolderFragmentBinding implements ViewBinding {
  @NonNull
  private LinearLayout rootView;

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }
}
