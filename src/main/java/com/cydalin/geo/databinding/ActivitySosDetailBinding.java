/*
 * Wraps the activity_sos_detail layout: both inflate overloads build the view tree and pass its
 * root to bind, which finds eleven required children by ID and stores them with the root in final
 * fields. Callers may also call bind on a view already inflated from this layout, and both paths
 * end in the same checks. After construction the binding only hands out references and never looks
 * views up again.
 */
package com.cydalin.geo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cydalin.geo.R;
import com.cydalin.geo.ui.widget.shadow.ShadowLayout;

public final class ActivitySosDetailBinding implements ViewBinding {
  /**
   * Returned by getRoot; holds the very same object as rootLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout addPlaces;

  @NonNull
  public final ShadowLayout imageLocationReset;

  @NonNull
  public final ImageView imageStill;

  @NonNull
  public final LinearLayout layoutBottom;

  @NonNull
  public final RelativeLayout layoutSos;

  @NonNull
  public final LinearLayout layoutStill;

  @NonNull
  public final ImageView mapBack;

  /**
   * Typed as plain View, so any view class at navigation_map_holder is accepted, unlike the typed
   * fields, where a view of the wrong class fails with ClassCastException on assignment in bind.
   */
  @NonNull
  public final View navigationMapHolder;

  /**
   * Not a looked-up child: bind casts the root view itself into this field, so it is rootView
   * under a second name.
   */
  @NonNull
  public final RelativeLayout rootLayout;

  @NonNull
  public final View statusMapHolder;

  @NonNull
  public final TextView textStillAddress;

  @NonNull
  public final TextView textStillTime;

  /**
   * Private, so instances come only from bind after every lookup has returned non-null.
   */
  private ActivitySosDetailBinding(@NonNull RelativeLayout rootView, @NonNull LinearLayout addPlaces,
      @NonNull ShadowLayout imageLocationReset, @NonNull ImageView imageStill,
      @NonNull LinearLayout layoutBottom, @NonNull RelativeLayout layoutSos,
      @NonNull LinearLayout layoutStill, @NonNull ImageView mapBack, @NonNull View navigationMapHolder,
      @NonNull RelativeLayout rootLayout, @NonNull View statusMapHolder,
      @NonNull TextView textStillAddress, @NonNull TextView textStillTime) {
    this.rootView = rootView;
    this.addPlaces = addPlaces;
    this.imageLocationReset = imageLocationReset;
    this.imageStill = imageStill;
    this.layoutBottom = layoutBottom;
    this.layoutSos = layoutSos;
    this.layoutStill = layoutStill;
    this.mapBack = mapBack;
    this.navigationMapHolder = navigationMapHolder;
    this.rootLayout = rootLayout;
    this.statusMapHolder = statusMapHolder;
    this.textStillAddress = textStillAddress;
    this.textStillTime = textStillTime;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySosDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySosDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed even when attaching: with true the inflater would return the parent rather
    // than the layout root, while a non-null parent still supplies layout params.
    View root = inflater.inflate(R.layout.activity_sos_detail, parent, false);
    if (attachToParent) {
      // The parent must be non-null whenever attachToParent is true, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySosDetailBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its resource name.
    int id;
    missingId: {
      // Each id is set before its lookup, so a break leaves id at the failed ID; with add_places
      // and layout_sos both absent, the error names add_places because it is checked first.
      id = R.id.add_places;
      LinearLayout addPlaces = ViewBindings.findChildViewById(rootView, id);
      if (addPlaces == null) {
        break missingId;
      }

      id = R.id.image_location_reset;
      ShadowLayout imageLocationReset = ViewBindings.findChildViewById(rootView, id);
      if (imageLocationReset == null) {
        break missingId;
      }

      id = R.id.image_still;
      ImageView imageStill = ViewBindings.findChildViewById(rootView, id);
      if (imageStill == null) {
        break missingId;
      }

      id = R.id.layout_bottom;
      LinearLayout layoutBottom = ViewBindings.findChildViewById(rootView, id);
      if (layoutBottom == null) {
        break missingId;
      }

      id = R.id.layout_sos;
      RelativeLayout layoutSos = ViewBindings.findChildViewById(rootView, id);
      if (layoutSos == null) {
        break missingId;
      }

      id = R.id.layout_still;
      LinearLayout layoutStill = ViewBindings.findChildViewById(rootView, id);
      if (layoutStill == null) {
        break missingId;
      }

      id = R.id.map_back;
      ImageView mapBack = ViewBindings.findChildViewById(rootView, id);
      if (mapBack == null) {
        break missingId;
      }

      id = R.id.navigation_map_holder;
      View navigationMapHolder = ViewBindings.findChildViewById(rootView, id);
      if (navigationMapHolder == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a RelativeLayout, before the
      // remaining lookups run.
      RelativeLayout rootLayout = (RelativeLayout) rootView;

      id = R.id.status_map_holder;
      View statusMapHolder = ViewBindings.findChildViewById(rootView, id);
      if (statusMapHolder == null) {
        break missingId;
      }

      id = R.id.text_still_address;
      TextView textStillAddress = ViewBindings.findChildViewById(rootView, id);
      if (textStillAddress == null) {
        break missingId;
      }

      id = R.id.text_still_time;
      TextView textStillTime = ViewBindings.findChildViewById(rootView, id);
      if (textStillTime == null) {
        break missingId;
      }

      return new ActivitySosDetailBinding((RelativeLayout) rootView, addPlaces,
          imageLocationReset, imageStill, layoutBottom, layoutSos, layoutStill, mapBack,
          navigationMapHolder, rootLayout, statusMapHolder, textStillAddress, textStillTime);
    }
    // Example: if only text_still_time is missing, id still holds R.id.text_still_time, and
    // getResourceName supplies its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
