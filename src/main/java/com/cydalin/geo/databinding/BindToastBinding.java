/*
 * Implements ViewBinding with only a FrameLayout root; getRoot returns the private rootView field,
 * binding no child views.
 */
package com.cydalin.geo.databinding;

import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class BindToastBinding implements ViewBinding {
  @NonNull
  private FrameLayout rootView;

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }
}
