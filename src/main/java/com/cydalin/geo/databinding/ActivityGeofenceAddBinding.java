/*
 * Implements ViewBinding by returning the ConstraintLayout held in rootView, so getRoot callers
 * get that type without a cast.
 */
package com.cydalin.geo.databinding;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

public final class ActivityGeofenceAddBinding implements ViewBinding {
  private ConstraintLayout rootView;

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
