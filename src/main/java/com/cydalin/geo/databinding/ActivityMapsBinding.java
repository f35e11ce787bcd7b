/*
 * Satisfies ViewBinding with one RelativeLayout root reference; getRoot returns rootView directly,
 * and the class binds no other views at all.
 */
package com.cydalin.geo.databinding;

import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class ActivityMapsBinding implements ViewBinding {
  @NonNull
  private RelativeLayout rootView;

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }
}
