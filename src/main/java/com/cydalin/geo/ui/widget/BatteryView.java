/*
 * Draws a small battery icon from an inflated layout: a fill image whose width follows the level,
 * a background and a charging badge. Construction inflates the layout, converts the 14dp full
 * width to pixels and draws the defaults, 50% and not charging. After that, each updateBattery
 * call redraws it.
 */
package com.cydalin.geo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.cydalin.geo.R;

public class BatteryView extends LinearLayout {


    private ImageView chargeImage;
    private ImageView progressImage;
    private ImageView bgImage;

    /**
     * Fill width in pixels at 100%, derived from batteryWidthDp.
     */
    private float maxProgressWidth;
    private int batteryWidthDp = 14;
    private int batteryLevel = 50; // 当前电量 0~100
    /**
     * Any value above 0 counts as charging.
     */
    private int chargingState = 0;

    public BatteryView(Context context) {
        super(context);
        initView(context);
    }

    public BatteryView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BatteryView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.battery_view, this);


        progressImage = findViewById(R.id.battery_progress);
        chargeImage = findViewById(R.id.image_charge);
        bgImage = findViewById(R.id.image_bg);


        // The views must be found before updateBattery runs, because it sets their layout params
        // and images.
        maxProgressWidth = dpToPx(batteryWidthDp, context);
        updateBattery(batteryLevel, chargingState);

    }

    public float dpToPx(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }


    public void updateBattery(int batteryLevel, int chargingState) {
        this.chargingState = chargingState;
        this.batteryLevel = batteryLevel;
        // Fill width is level × max ÷ 100, truncated. At density 2, max is 28 px and level 50
        // gives 14 px. Levels are expected in 0..100, and nothing clamps them.
        int width = (int) (batteryLevel * maxProgressWidth / 100);
        ViewGroup.LayoutParams layoutParams = progressImage.getLayoutParams();
        layoutParams.width = width;
        progressImage.setLayoutParams(layoutParams);

        if (chargingState > 0) {
            chargeImage.setVisibility(VISIBLE);
        } else {
            chargeImage.setVisibility(GONE);
        }

        // Above 20 is green; 20 and below switch all three images to the red set.
        if (batteryLevel > 20) {
            bgImage.setImageResource(R.drawable.ic_battery_green);
            chargeImage.setImageResource(R.drawable.ic_charge_green);
            progressImage.setImageResource(R.drawable.shape_battery_green);
        } else {
            bgImage.setImageResource(R.drawable.ic_battery_red);
            chargeImage.setImageResource(R.drawable.ic_charge_red);
            progressImage.setImageResource(R.drawable.shape_battery_red);
        }


    }
}
