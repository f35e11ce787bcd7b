/*
 * Holds direct references to every view the billing layout needs, each found once at bind time.
 * Either inflate overload inflates R.layout.activity_billing and passes the root to bind. Bind
 * looks up all 24 required child ids in a fixed order and hands them, with the root, to the
 * private constructor. If a lookup finds nothing, bind stops at that id and throws a
 * NullPointerException naming it. A layout edit that removes one of these views therefore fails at
 * bind time instead of at first use.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.cydalin.geo.R;
import com.cydalin.geo.ui.widget.shadow.ShadowLayout;

public final class ActivityBillingBinding implements ViewBinding {
  /**
   * Root of the layout; the constructor receives it already cast from the view given to bind.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView buttonSubscribe;

  @NonNull
  public final RelativeLayout buttonWeekly;

  @NonNull
  public final RelativeLayout buttonYear;

  /**
   * Looked up by R.id.cl_viewpager_container, an id that differs from this field's name.
   */
  @NonNull
  public final ConstraintLayout viewpagerContainer;

  @NonNull
  public final ImageView imageClose;

  @NonNull
  public final ImageView indicator0;

  @NonNull
  public final ImageView indicator1;

  @NonNull
  public final LinearLayout indicatorContainer;

  @NonNull
  public final LinearLayout layoutBottom;

  @NonNull
  public final LinearLayout layoutCheck;

  @NonNull
  public final ShadowLayout mapBack;

  /**
   * Declared as plain View, so any view class at its id satisfies the lookup; the same holds for
   * statusViewHolderBack.
   */
  @NonNull
  public final View navigationViewHolder;

  @NonNull
  public final View statusViewHolderBack;

  @NonNull
  public final TextView textPreWeeklyPrice;

  @NonNull
  public final TextView textPreYearPrice;

  @NonNull
  public final TextView textPrivacyPolicy;

  @NonNull
  public final TextView textSubscribeTip;

  @NonNull
  public final TextView textTermsOfUse;

  @NonNull
  public final TextView textWeekly;

  @NonNull
  public final TextView textWeeklyPrice;

  @NonNull
  public final TextView textYear;

  @NonNull
  public final TextView textYearPrice;

  @NonNull
  public final ImageView textYearTag;

  @NonNull
  public final ViewPager2 viewPagerAnimation;

  /**
   * Private: instances come only from bind, after every argument has been found non-null; each is
   * stored unchanged.
   */
  private ActivityBillingBinding(@NonNull RelativeLayout rootView, @NonNull TextView buttonSubscribe,
      @NonNull RelativeLayout buttonWeekly, @NonNull RelativeLayout buttonYear,
      @NonNull ConstraintLayout viewpagerContainer, @NonNull ImageView imageClose,
      @NonNull ImageView indicator0, @NonNull ImageView indicator1,
      @NonNull LinearLayout indicatorContainer, @NonNull LinearLayout layoutBottom,
      @NonNull LinearLayout layoutCheck, @NonNull ShadowLayout mapBack,
      @NonNull View navigationViewHolder, @NonNull View statusViewHolderBack,
      @NonNull TextView textPreWeeklyPrice, @NonNull TextView textPreYearPrice,
      @NonNull TextView textPrivacyPolicy, @NonNull TextView textSubscribeTip,
      @NonNull TextView textTermsOfUse, @NonNull TextView textWeekly,
      @NonNull TextView textWeeklyPrice, @NonNull TextView textYear, @NonNull TextView textYearPrice,
      @NonNull ImageView textYearTag, @NonNull ViewPager2 viewPagerAnimation) {
    this.rootView = rootView;
    this.buttonSubscribe = buttonSubscribe;
    this.buttonWeekly = buttonWeekly;
    this.buttonYear = buttonYear;
    this.viewpagerContainer = viewpagerContainer;
    this.imageClose = imageClose;
    this.indicator0 = indicator0;
    this.indicator1 = indicator1;
    this.indicatorContainer = indicatorContainer;
    this.layoutBottom = layoutBottom;
    this.layoutCheck = layoutCheck;
    this.mapBack = mapBack;
    this.navigationViewHolder = navigationViewHolder;
    this.statusViewHolderBack = statusViewHolderBack;
    this.textPreWeeklyPrice = textPreWeeklyPrice;
    this.textPreYearPrice = textPreYearPrice;
    this.textPrivacyPolicy = textPrivacyPolicy;
    this.textSubscribeTip = textSubscribeTip;
    this.textTermsOfUse = textTermsOfUse;
    this.textWeekly = textWeekly;
    this.textWeeklyPrice = textWeeklyPrice;
    this.textYear = textYear;
    this.textYearPrice = textYearPrice;
    this.textYearTag = textYearTag;
    this.viewPagerAnimation = viewPagerAnimation;
  }

  /**
   * Returns the same RelativeLayout given to bind; the return type narrows ViewBinding's View, so
   * callers need no cast.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Equivalent to passing a null parent and false. The root is neither attached nor given
   * LayoutParams from any container, and its root-level layout_ attributes are ignored.
   */
  @NonNull
  public static ActivityBillingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: parent must be non-null when attachToParent is true, since it is dereferenced to
   * add the root.
   */
  @NonNull
  public static ActivityBillingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent only so the inflater can build LayoutParams of that parent's type from the
    // root's layout_ attributes. False keeps it from attaching and makes it return the layout root
    // rather than parent, which bind needs.
    View root = inflater.inflate(R.layout.activity_billing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Bind runs after any attach, so if a view is missing, the root stays added to parent when the
    // exception propagates.
    return bind(root);
  }

  /**
   * Searches rootView's descendants for each required id; rootView must itself be a
   * RelativeLayout, as construction casts it.
   */
  @NonNull
  public static ActivityBillingBinding bind(@NonNull View rootView) {
    // Every child view is required; the first missing one is reported by its resource name.
    int id;
    // Labeled block: a failed lookup breaks out with id still set to that view's id and skips the
    // return, so only a fully successful pass constructs the binding.
    missingId: {
      // id is assigned before each lookup so that after a break it names exactly the view found
      // null. For example, with image_close absent, the first four lookups succeed, id holds
      // R.id.image_close, and the message names image_close.
      id = R.id.button_subscribe;
      TextView buttonSubscribe = ViewBindings.findChildViewById(rootView, id);
      if (buttonSubscribe == null) {
        break missingId;
      }

      id = R.id.button_weekly;
      RelativeLayout buttonWeekly = ViewBindings.findChildViewById(rootView, id);
      if (buttonWeekly == null) {
        break missingId;
      }

      id = R.id.button_year;
      RelativeLayout buttonYear = ViewBindings.findChildViewById(rootView, id);
      if (buttonYear == null) {
        break missingId;
      }

      id = R.id.cl_viewpager_container;
      ConstraintLayout viewpagerContainer = ViewBindings.findChildViewById(rootView, id);
      if (viewpagerContainer == null) {
        break missingId;
      }

      id = R.id.image_close;
      ImageView imageClose = ViewBindings.findChildViewById(rootView, id);
      if (imageClose == null) {
        break missingId;
      }

      id = R.id.indicator_0;
      ImageView indicator0 = ViewBindings.findChildViewById(rootView, id);
      if (indicator0 == null) {
        break missingId;
      }

      id = R.id.indicator_1;
      ImageView indicator1 = ViewBindings.findChildViewById(rootView, id);
      if (indicator1 == null) {
        break missingId;
      }

      id = R.id.indicator_container;
      LinearLayout indicatorContainer = ViewBindings.findChildViewById(rootView, id);
      if (indicatorContainer == null) {
        break missingId;
      }

      id = R.id.layout_bottom;
      LinearLayout layoutBottom = ViewBindings.findChildViewById(rootView, id);
      if (layoutBottom == null) {
        break missingId;
      }

      id = R.id.layout_check;
      LinearLayout layoutCheck = ViewBindings.findChildViewById(rootView, id);
      if (layoutCheck == null) {
        break missingId;
      }

      id = R.id.map_back;
      // The generic lookup is cast to ShadowLayout by this assignment, so a different view class
      // at map_back throws ClassCastException here rather than the missing-view error. Every typed
      // lookup behaves the same way.
      ShadowLayout mapBack = ViewBindings.findChildViewById(rootView, id);
      if (mapBack == null) {
        break missingId;
      }

      id = R.id.navigation_view_holder;
      View navigationViewHolder = ViewBindings.findChildViewById(rootView, id);
      if (navigationViewHolder == null) {
        break missingId;
      }

      id = R.id.status_view_holder_back;
      View statusViewHolderBack = ViewBindings.findChildViewById(rootView, id);
      if (statusViewHolderBack == null) {
        break missingId;
      }

      id = R.id.text_pre_weekly_price;
      TextView textPreWeeklyPrice = ViewBindings.findChildViewById(rootView, id);
      if (textPreWeeklyPrice == null) {
        break missingId;
      }

      id = R.id.text_pre_year_price;
      TextView textPreYearPrice = ViewBindings.findChildViewById(rootView, id);
      if (textPreYearPrice == null) {
        break missingId;
      }

      id = R.id.text_privacy_policy;
      TextView textPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (textPrivacyPolicy == null) {
        break missingId;
      }

      id = R.id.text_subscribe_tip;
      TextView textSubscribeTip = ViewBindings.findChildViewById(rootView, id);
      if (textSubscribeTip == null) {
        break missingId;
      }

      id = R.id.text_terms_of_use;
      TextView textTermsOfUse = ViewBindings.findChildViewById(rootView, id);
      if (textTermsOfUse == null) {
        break missingId;
      }

      id = R.id.text_weekly;
      TextView textWeekly = ViewBindings.findChildViewById(rootView, id);
      if (textWeekly == null) {
        break missingId;
      }

      id = R.id.text_weekly_price;
      TextView textWeeklyPrice = ViewBindings.findChildViewById(rootView, id);
      if (textWeeklyPrice == null) {
        break missingId;
      }

      id = R.id.text_year;
      TextView textYear = ViewBindings.findChildViewById(rootView, id);
      if (textYear == null) {
        break missingId;
      }

      id = R.id.text_year_price;
      TextView textYearPrice = ViewBindings.findChildViewById(rootView, id);
      if (textYearPrice == null) {
        break missingId;
      }

      id = R.id.text_year_tag;
      ImageView textYearTag = ViewBindings.findChildViewById(rootView, id);
      if (textYearTag == null) {
        break missingId;
      }

      id = R.id.view_pager_animation;
      // Last lookup; the order matters only for which id is reported when several are missing,
      // since the first absent one in this sequence wins.
      ViewPager2 viewPagerAnimation = ViewBindings.findChildViewById(rootView, id);
      if (viewPagerAnimation == null) {
        break missingId;
      }

      // Reached only when no lookup broke out. Argument order must match the constructor's
      // parameters, which Java checks only by type, so swapping two TextViews would still compile.
      return new ActivityBillingBinding((RelativeLayout) rootView, buttonSubscribe, buttonWeekly,
          buttonYear, viewpagerContainer, imageClose, indicator0, indicator1, indicatorContainer,
          layoutBottom, layoutCheck, mapBack, navigationViewHolder, statusViewHolderBack,
          textPreWeeklyPrice, textPreYearPrice, textPrivacyPolicy, textSubscribeTip, textTermsOfUse,
          textWeekly, textWeeklyPrice, textYear, textYearPrice, textYearTag, viewPagerAnimation);
    }
    // getResourceName turns the int id into its package:type/entry name, so the message identifies
    // the view rather than showing a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Unchecked, so callers of inflate and bind need no catch; the message is the fixed prefix
    // followed by that name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
