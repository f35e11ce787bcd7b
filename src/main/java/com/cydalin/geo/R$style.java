package com.cydalin.geo;

/**
 * Style ids share type byte 0x10. The fields are non-final, so a theme id cannot be a switch case
 * label. Entries jump, for example from 0xf5 to 0x100, so refer to styles by field name and not by
 * offset.
 */
public final class R$style {
    public static int AppTheme_Launcher = 0x7f100008;
    public static int BillingCountdownSplit_tv_sale = 0x7f1000e6;
    public static int BillingCountdown_tv_sale = 0x7f1000e7;
    public static int Billing_tv_averagePrice = 0x7f1000e8;
    public static int Billing_tv_averagePrice2 = 0x7f1000e9;
    public static int Billing_tv_crossedPrice = 0x7f1000ea;
    public static int Billing_tv_endTime = 0x7f1000eb;
    public static int Billing_tv_mainPrice = 0x7f1000ec;
    public static int Billing_tv_tag = 0x7f1000ed;
    public static int CountdownSaleView_split = 0x7f1000f2;
    public static int CountdownSaleView_tv = 0x7f1000f3;
    public static int Intro_tv_sale = 0x7f1000f5;
    public static int MyButtonStyle = 0x7f100100;
    public static int MyDialog = 0x7f100101;
    public static int MyTabLayoutStyle = 0x7f100102;
    public static int Theme_SeeYou = 0x7f100203;
    public static int Theme_SeeYou_Transparent = 0x7f100204;
    public static int Translucent_Dialog_DimEnabled = 0x7f100236;
    public static int Translucent_Dialog_DimEnabled_InputMode = 0x7f100237;
    public static int anim_fade = 0x7f100307;
    public static int continue_button = 0x7f100308;
    public static int customSpinnerStyle = 0x7f100309;
    public static int customTheme = 0x7f10030a;
    public static int main_button = 0x7f10030b;
    public static int picture_alert_dialog = 0x7f10030c;
    public static int radio_button = 0x7f10030d;
    public static int radio_group = 0x7f10030e;
}
