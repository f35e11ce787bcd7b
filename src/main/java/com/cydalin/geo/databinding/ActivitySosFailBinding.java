/*
 * Binds the activity_sos_fail layout, whose RelativeLayout root must contain a button_ok and a
 * text_title TextView. The inflate overloads build the tree and hand it to bind, which looks up
 * both children and throws with the resource name of the one missing.
 */
package com.cydalin.geo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cydalin.geo.R;

public final class ActivitySosFailBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView buttonOk;

  @NonNull
  public final TextView textTitle;

  private ActivitySosFailBinding(@NonNull RelativeLayout rootView, @NonNull TextView buttonOk,
      @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.buttonOk = buttonOk;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySosFailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySosFailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False comes back with the inflated root itself rather than the parent; when attaching,
    // addView does the work, which needs a non-null parent or throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_sos_fail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySosFailBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its resource name.
    int id;
    // button_ok is checked first, so if both views are absent the message names button_ok; id
    // keeps whichever ID broke out.
    missingId: {
      id = R.id.button_ok;
      TextView buttonOk = ViewBindings.findChildViewById(rootView, id);
      if (buttonOk == null) {
        break missingId;
      }

      id = R.id.text_title;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the layout root is not a RelativeLayout.
      return new ActivitySosFailBinding((RelativeLayout) rootView, buttonOk, textTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
