/*
 * A load-more footer for the refresh layout that shows only a centred spinner. initView builds the
 * spinner and reads styling from ClassicsFooter attributes. The layout then calls onInitialized,
 * onStartAnimator when loading begins and onFinish when it ends. setNoMoreData stops and hides the
 * spinner, and while it is set, the state callbacks leave the spinner alone. The spinner animates
 * in one of three ways: a ProgressDrawable made when no drawable attribute is given, a supplied
 * Animatable drawable, or a long view rotation. Vertical padding is recorded at construction and
 * reapplied or dropped on each measure.
 */
package com.cydalin.geo.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.scwang.smartrefresh.layout.R;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.internal.ProgressDrawable;
import com.scwang.smartrefresh.layout.util.DensityUtil;

import w0.b_2;

@SuppressLint("RestrictedApi")
public class CustomClassicsFooter extends RelativeLayout implements RefreshFooter {

    /**
     * Boxed so they stay null until a color is set.
     */
    protected Integer primaryColor;
    protected Integer accentColor;

    /**
     * Non-null only when the drawable attribute is absent; the start and stop code branches on
     * this.
     */
    protected ProgressDrawable progressDrawable;
    /**
     * Set by onInitialized; until then setPrimaryColor cannot forward the background color.
     */
    protected RefreshKernel behaviorProvider;
    protected b_2 refreshKernel;
    protected ImageView progressView;
    protected SpinnerStyle spinnerStyle = SpinnerStyle.Translate;
    protected int primaryColorValue;
    /**
     * Milliseconds returned by onFinish; the srlFinishDuration attribute can override 500.
     */
    protected int finishDuration = 500;
    /**
     * The initial 20 is raw pixels; initView replaces both values with the real padding.
     */
    protected int paddingTopValue = 20;
    protected int paddingBottomValue = 20;

    /**
     * While true, the spinner stays hidden and onFinish returns 0.
     */
    protected boolean noMoreData = false;


    public CustomClassicsFooter(Context context) {
        super(context);
        this.initView(context, null, 0);
    }

    public CustomClassicsFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView(context, attrs, 0);
    }

    public CustomClassicsFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initView(context, attrs, defStyle);
    }

    /**
     * The spinner is sized by densityUtils.dip2px(20.0F) and centred in the footer.
     */
    private void initView(Context context, AttributeSet attrs, int defStyle) {
        DensityUtil densityUtils = new DensityUtil();
        RelativeLayout.LayoutParams params = new
                RelativeLayout.LayoutParams(
                densityUtils.dip2px(20.0F),
                densityUtils.dip2px(20.0F));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressView = new ImageView(context);
        // A linear interpolator keeps the fallback rotation at a constant speed.
        progressView.animate()
                .setInterpolator(new LinearInterpolator());
        this.addView(progressView, params);
        // Stays hidden until onStartAnimator() starts the spinner.
        progressView.setVisibility(View.GONE);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ClassicsFooter);
        // params is the object already passed to addView, so these changes take effect at the next
        // layout.
        params.rightMargin =
                ta.getDimensionPixelSize(R.styleable.ClassicsFooter_srlDrawableMarginRight, densityUtils.dip2px(20.0F));
        params.width =
                ta.getLayoutDimension(R.styleable.ClassicsHeader_srlDrawableProgressSize, params.width);
        params.height =
                ta.getLayoutDimension(R.styleable.ClassicsHeader_srlDrawableProgressSize, params.height);
        params.width =
                ta.getLayoutDimension(R.styleable.ClassicsHeader_srlDrawableSize, params.width);
        params.height =
                ta.getLayoutDimension(R.styleable.ClassicsHeader_srlDrawableSize, params.height);
        this.finishDuration =
                ta.getInt(R.styleable.ClassicsFooter_srlFinishDuration, this.finishDuration);
        // The attribute is an index into SpinnerStyle.values(), so an out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        this.spinnerStyle =
                SpinnerStyle.values()[ta.getInt(R.styleable.ClassicsFooter_srlClassicsSpinnerStyle, spinnerStyle.ordinal())];
        // A supplied drawable leaves progressDrawable null, so the animation later comes from the
        // drawable itself or from rotating the view.
        if (ta.hasValue(R.styleable.ClassicsFooter_srlDrawableProgress)) {
            progressView.setImageDrawable(
                    ta.getDrawable(R.styleable.ClassicsFooter_srlDrawableProgress));
        } else {
            progressDrawable = new ProgressDrawable();
            // Opaque grey until an accent color replaces it.
            progressDrawable.setColor(0xff666666);
            progressView.setImageDrawable(progressDrawable);
        }

        if (ta.hasValue(R.styleable.ClassicsFooter_srlPrimaryColor)) {
            this.setPrimaryColor(ta.getColor(R.styleable.ClassicsFooter_srlPrimaryColor, 0));
        }
        if (ta.hasValue(R.styleable.ClassicsFooter_srlAccentColor)) {
            this.setAccentColor(ta.getColor(R.styleable.ClassicsFooter_srlAccentColor, 0));
        }
        // Hands the TypedArray back for reuse, so no reads may follow.
        ta.recycle();

        // Fills a zero top or bottom padding with densityUtils.dip2px(20.0F). Both final values are
        // stored in paddingTopValue and paddingBottomValue so onMeasure can put them back.
        if (this.getPaddingTop() == 0) {
            if (this.getPaddingBottom() == 0) {
                this.setPadding(this.getPaddingLeft(),
                        paddingTopValue = densityUtils.dip2px(20.0F),
                        this.getPaddingRight(),
                        paddingBottomValue = densityUtils.dip2px(20.0F));
            } else {
                this.setPadding(this.getPaddingLeft(),
                        paddingTopValue = densityUtils.dip2px(20.0F),
                        this.getPaddingRight(),
                        paddingBottomValue = this.getPaddingBottom());
            }
        } else if (this.getPaddingBottom() == 0) {
            this.setPadding(this.getPaddingLeft(),
                    paddingTopValue = this.getPaddingTop(),
                    this.getPaddingRight(),
                    paddingBottomValue = densityUtils.dip2px(20.0F));
        } else {
            // Both paddings are already set, so they are only recorded.
            paddingTopValue = this.getPaddingTop();
            paddingBottomValue = this.getPaddingBottom();
        }
    }


    @Override
    public boolean setNoMoreData(boolean noMoreData) {
        // Acts only on a change, so repeated calls do nothing; the caller always gets true.
        if (this.noMoreData != noMoreData) {
            this.noMoreData = noMoreData;

            if (progressDrawable != null) {
                progressDrawable.stop();
            } else {
                // Without a ProgressDrawable, the view rotation eases back to 0 over 300 ms.
                progressView.animate()
                        .rotation(0)
                        .setDuration(300);
            }
            progressView.setVisibility(GONE);
        }
        return true;
    }

    @Override
    public int onFinish(@NonNull RefreshLayout refreshLayout, boolean success) {
        // Returns how long the layout holds the finished state: finishDuration ms normally, 0
        // while no-more-data is set.
        if (!noMoreData) {
            if (progressDrawable != null) {
                progressDrawable.stop();
            } else {
                progressView.animate()
                        .rotation(0)
                        .setDuration(300);
            }
            progressView.setVisibility(GONE);
            return this.finishDuration;
        }
        return 0;
    }

    @Override
    public void onHorizontalDrag(float percentX, int offsetX, int offsetMax) {

    }

    /**
     * Horizontal drag is declined, so onHorizontalDrag stays empty.
     */
    @Override
    public boolean isSupportHorizontalDrag() {
        return false;
    }

    @Override
    public void onInitialized(@NonNull RefreshKernel kernel, int height, int maxDragHeight) {
        // Paints the footer background with primaryColorValue, which is 0 unless setPrimaryColor
        // ran earlier.
        this.behaviorProvider = kernel;
        this.behaviorProvider.requestDrawBackgroundForFooter(this.primaryColorValue);
    }

    @Override
    public void onReleased(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight) {

    }

    @Override
    public void onPulling(float percent, int offset, int height, int maxDragHeight) {

    }

    public ImageView getProgressView() {
        return this.progressView;
    }

    @Override
    @NonNull
    public SpinnerStyle getSpinnerStyle() {
        return this.spinnerStyle;
    }

    @Override
    public void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState) {
        if (!noMoreData) {
            // Entering Refreshing hides the spinner; other states leave it as it is.
            switch (newState) {
                case Refreshing:
                    progressView.setVisibility(GONE);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onStartAnimator(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight) {
        // Shows the spinner and starts it by the first available way. The rotation fallback turns
        // 36000 degrees, which is 100 turns, over 100000 ms, so one turn per second.
        if (!noMoreData) {
            this.progressView.setVisibility(View.VISIBLE);

            if (this.progressDrawable != null) {
                this.progressDrawable.start();
            } else {
                Drawable drawable = progressView.getDrawable();
                if (drawable instanceof Animatable) {
                    ((Animatable) drawable).start();
                } else {
                    progressView.animate()
                            .rotation(36000)
                            .setDuration(100000);
                }
            }
        }
    }

    @Override
    public void onReleasing(float percent, int offset, int height, int maxDragHeight) {

    }


    /**
     * Stores the accent and recolours the built-in ProgressDrawable when there is one; returns
     * this for chaining.
     */
    public CustomClassicsFooter setAccentColor(@ColorInt int accentColor) {
        this.accentColor = accentColor;
        if (progressDrawable != null) {
            progressDrawable.setColor(accentColor);
        }
        if (refreshKernel != null) {
            refreshKernel.g(accentColor);
        }
        return this;
    }

    public CustomClassicsFooter setPrimaryColor(@ColorInt int primaryColor) {
        // Kept both boxed (null until set) and as the int later passed to behaviorProvider.requestDrawBackgroundForFooter.
        this.primaryColorValue = this.primaryColor = primaryColor;
        // Skipped before onInitialized, which then applies the stored value.
        if (behaviorProvider != null) {
            behaviorProvider.requestDrawBackgroundForFooter(primaryColor);
        }
        return this;
    }

    @Override
    @NonNull
    public View getView() {
        // The footer is its own view.
        return this;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an exact height, vertical padding is dropped so it does not eat into the space for
        // the centred spinner. Otherwise the recorded paddings come back, which is why initView
        // stored them.
        if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.EXACTLY) {

            this.setPadding(this.getPaddingLeft(), 0, this.getPaddingRight(), 0);
        } else {
            this.setPadding(this.getPaddingLeft(),
                    paddingTopValue,
                    this.getPaddingRight(),
                    paddingBottomValue);
        }

        // Padding is set before measuring so the measure uses it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Deprecated
    @Override
    public void setPrimaryColors(@ColorInt int... colors) {
        // Only the FixedBehind style takes colors here. The first color becomes primary unless the
        // background is a bitmap. The second becomes the accent; without a second, the accent
        // contrasts: a white primary gives grey 0xff666666, and anything else gives white.
        if (spinnerStyle == SpinnerStyle.FixedBehind) {
            if (colors.length > 0) {
                if (!(getBackground() instanceof BitmapDrawable)) {
                    setPrimaryColor(colors[0]);
                }
                if (colors.length > 1) {
                    setAccentColor(colors[1]);
                } else {
                    setAccentColor(colors[0] == 0xffffffff ? 0xff666666 : 0xffffffff);
                }
            }
        }
    }

}
