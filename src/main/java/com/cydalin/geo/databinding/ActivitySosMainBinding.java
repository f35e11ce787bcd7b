/*
 * Binds the activity_sos_main layout: the inflate overloads produce the view tree and bind
 * collects seventeen required children from it by ID into public final fields, throwing with the
 * resource name of the first one not found. The root is cast to RelativeLayout and kept privately
 * for getRoot. Callers either use an inflate overload or call bind on a view already inflated from
 * this layout; both end in the same checks.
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

public final class ActivitySosMainBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView buttonCancel;

  @NonNull
  public final TextView buttonOk;

  /**
   * Avatar slots 0 to 2 each get an ImageView, while slot 3 is bound only through textAvatar3, a
   * TextView.
   */
  @NonNull
  public final ImageView imageAvatar0;

  @NonNull
  public final ImageView imageAvatar1;

  @NonNull
  public final ImageView imageAvatar2;

  @NonNull
  public final ImageView imageRemind;

  /**
   * One ShadowLayout per avatar slot 0 to 3; each is looked up on its own, so bind does not check
   * which views sit inside which container.
   */
  @NonNull
  public final ShadowLayout layoutAvatar0;

  @NonNull
  public final ShadowLayout layoutAvatar1;

  @NonNull
  public final ShadowLayout layoutAvatar2;

  @NonNull
  public final ShadowLayout layoutAvatar3;

  @NonNull
  public final LinearLayout layoutCenter;

  @NonNull
  public final LinearLayout layoutMember;

  @NonNull
  public final TextView textAvatar3;

  @NonNull
  public final TextView textNumber;

  @NonNull
  public final TextView textSend;

  @NonNull
  public final TextView textTip;

  @NonNull
  public final TextView textTitle;

  /**
   * Private and reached only from bind once every lookup has returned non-null, so no field here
   * is ever null.
   */
  private ActivitySosMainBinding(@NonNull RelativeLayout rootView, @NonNull TextView buttonCancel,
      @NonNull TextView buttonOk, @NonNull ImageView imageAvatar0, @NonNull ImageView imageAvatar1,
      @NonNull ImageView imageAvatar2, @NonNull ImageView imageRemind,
      @NonNull ShadowLayout layoutAvatar0, @NonNull ShadowLayout layoutAvatar1,
      @NonNull ShadowLayout layoutAvatar2, @NonNull ShadowLayout layoutAvatar3,
      @NonNull LinearLayout layoutCenter, @NonNull LinearLayout layoutMember,
      @NonNull TextView textAvatar3, @NonNull TextView textNumber, @NonNull TextView textSend,
      @NonNull TextView textTip, @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.buttonOk = buttonOk;
    this.imageAvatar0 = imageAvatar0;
    this.imageAvatar1 = imageAvatar1;
    this.imageAvatar2 = imageAvatar2;
    this.imageRemind = imageRemind;
    this.layoutAvatar0 = layoutAvatar0;
    this.layoutAvatar1 = layoutAvatar1;
    this.layoutAvatar2 = layoutAvatar2;
    this.layoutAvatar3 = layoutAvatar3;
    this.layoutCenter = layoutCenter;
    this.layoutMember = layoutMember;
    this.textAvatar3 = textAvatar3;
    this.textNumber = textNumber;
    this.textSend = textSend;
    this.textTip = textTip;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySosMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent: the root gets no layout params from a container and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySosMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching, because with true the inflater would return the parent
    // instead of the layout root; addView then attaches the root itself.
    View root = inflater.inflate(R.layout.activity_sos_main, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySosMainBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its resource name.
    int id;
    // Each step sets id before its lookup, so a break leaves id at the ID that failed; only when
    // all seventeen are found is the return reached.
    missingId: {
      // Lookup order decides the report: if button_cancel and text_title are both missing, the
      // message names button_cancel, since it is checked first.
      id = R.id.button_cancel;
      TextView buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = R.id.button_ok;
      TextView buttonOk = ViewBindings.findChildViewById(rootView, id);
      if (buttonOk == null) {
        break missingId;
      }

      id = R.id.image_avatar0;
      ImageView imageAvatar0 = ViewBindings.findChildViewById(rootView, id);
      if (imageAvatar0 == null) {
        break missingId;
      }

      id = R.id.image_avatar1;
      ImageView imageAvatar1 = ViewBindings.findChildViewById(rootView, id);
      if (imageAvatar1 == null) {
        break missingId;
      }

      id = R.id.image_avatar2;
      ImageView imageAvatar2 = ViewBindings.findChildViewById(rootView, id);
      if (imageAvatar2 == null) {
        break missingId;
      }

      id = R.id.image_remind;
      ImageView imageRemind = ViewBindings.findChildViewById(rootView, id);
      if (imageRemind == null) {
        break missingId;
      }

      // Typed as ShadowLayout: the generic lookup casts on assignment, so a view of another class
      // at this ID fails with ClassCastException rather than the missing-view error.
      id = R.id.layout_avatar0;
      ShadowLayout layoutAvatar0 = ViewBindings.findChildViewById(rootView, id);
      if (layoutAvatar0 == null) {
        break missingId;
      }

      id = R.id.layout_avatar1;
      ShadowLayout layoutAvatar1 = ViewBindings.findChildViewById(rootView, id);
      if (layoutAvatar1 == null) {
        break missingId;
      }

      id = R.id.layout_avatar2;
      ShadowLayout layoutAvatar2 = ViewBindings.findChildViewById(rootView, id);
      if (layoutAvatar2 == null) {
        break missingId;
      }

      id = R.id.layout_avatar3;
      ShadowLayout layoutAvatar3 = ViewBindings.findChildViewById(rootView, id);
      if (layoutAvatar3 == null) {
        break missingId;
      }

      id = R.id.layout_center;
      LinearLayout layoutCenter = ViewBindings.findChildViewById(rootView, id);
      if (layoutCenter == null) {
        break missingId;
      }

      id = R.id.layout_member;
      LinearLayout layoutMember = ViewBindings.findChildViewById(rootView, id);
      if (layoutMember == null) {
        break missingId;
      }

      id = R.id.text_avatar3;
      TextView textAvatar3 = ViewBindings.findChildViewById(rootView, id);
      if (textAvatar3 == null) {
        break missingId;
      }

      id = R.id.text_number;
      TextView textNumber = ViewBindings.findChildViewById(rootView, id);
      if (textNumber == null) {
        break missingId;
      }

      id = R.id.text_send;
      TextView textSend = ViewBindings.findChildViewById(rootView, id);
      if (textSend == null) {
        break missingId;
      }

      id = R.id.text_tip;
      TextView textTip = ViewBindings.findChildViewById(rootView, id);
      if (textTip == null) {
        break missingId;
      }

      id = R.id.text_title;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the layout root is not a RelativeLayout, and it
      // runs only after all lookups have succeeded.
      return new ActivitySosMainBinding((RelativeLayout) rootView, buttonCancel, buttonOk,
          imageAvatar0, imageAvatar1, imageAvatar2, imageRemind, layoutAvatar0, layoutAvatar1,
          layoutAvatar2, layoutAvatar3, layoutCenter, layoutMember, textAvatar3, textNumber,
          textSend, textTip, textTitle);
    }
    // Example: with text_tip absent, id stays R.id.text_tip and the message ends with its
    // package:type/entry name from the resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
