package com.cydalin.geo;

/**
 * Attribute ids share type byte 0x03. The fields are static but not final, so they are not
 * constant expressions and cannot be switch case labels. Compare them with if/else.
 */
public final class R$attr {
    /**
     * Ids rise in the order the names sort. civ_border_color, 0x7f0300b6, is entry 0xb6 = 182, and
     * the next field is entry 183.
     */
    public static int civ_border_color = 0x7f0300b6;
    public static int civ_border_overlay = 0x7f0300b7;
    public static int civ_border_width = 0x7f0300b8;
    public static int civ_fill_color = 0x7f0300b9;
    /**
     * Entry indexes skip values, here 0xb9 to 0xbc. Never compute an id by adding an offset to a
     * neighbour.
     */
    public static int clickable = 0x7f0300bc;
    public static int clipBorderRadius = 0x7f0300bd;
    public static int clipBorderWidth = 0x7f0300be;
    public static int clipType = 0x7f0300bf;
    public static int cornerColor = 0x7f030103;
    public static int edtHint = 0x7f030153;
    public static int edtIcon = 0x7f030154;
    public static int enable = 0x7f030159;
    public static int focusable = 0x7f03019f;
    public static int hl_angle = 0x7f0301ca;
    public static int hl_bindTextView = 0x7f0301cb;
    public static int hl_centerColor = 0x7f0301cc;
    public static int hl_cornerRadius = 0x7f0301cd;
    public static int hl_cornerRadius_leftBottom = 0x7f0301ce;
    public static int hl_cornerRadius_leftTop = 0x7f0301cf;
    public static int hl_cornerRadius_rightBottom = 0x7f0301d0;
    public static int hl_cornerRadius_rightTop = 0x7f0301d1;
    public static int hl_endColor = 0x7f0301d2;
    public static int hl_layoutBackground = 0x7f0301d3;
    public static int hl_layoutBackground_clickFalse = 0x7f0301d4;
    public static int hl_layoutBackground_true = 0x7f0301d5;
    public static int hl_shadowColor = 0x7f0301d6;
    public static int hl_shadowHidden = 0x7f0301d7;
    public static int hl_shadowHiddenBottom = 0x7f0301d8;
    public static int hl_shadowHiddenLeft = 0x7f0301d9;
    public static int hl_shadowHiddenRight = 0x7f0301da;
    public static int hl_shadowHiddenTop = 0x7f0301db;
    public static int hl_shadowLimit = 0x7f0301dc;
    public static int hl_shadowOffsetX = 0x7f0301dd;
    public static int hl_shadowOffsetY = 0x7f0301de;
    public static int hl_shadowSymmetry = 0x7f0301df;
    public static int hl_shapeMode = 0x7f0301e0;
    public static int hl_startColor = 0x7f0301e1;
    public static int hl_strokeColor = 0x7f0301e2;
    public static int hl_strokeColor_true = 0x7f0301e3;
    public static int hl_strokeWith = 0x7f0301e4;
    public static int hl_text = 0x7f0301e7;
    public static int hl_textColor = 0x7f0301e8;
    public static int hl_textColor_true = 0x7f0301e9;
    public static int hl_text_true = 0x7f0301ea;
    public static int icv_et_bg_error = 0x7f0301f9;
    public static int icv_et_bg_focus = 0x7f0301fa;
    public static int icv_et_bg_normal = 0x7f0301fb;
    public static int icv_et_divider_center = 0x7f0301fc;
    public static int icv_et_divider_drawable = 0x7f0301fd;
    public static int icv_et_height = 0x7f0301fe;
    public static int icv_et_number = 0x7f0301ff;
    public static int icv_et_pwd = 0x7f030200;
    public static int icv_et_pwd_radius = 0x7f030201;
    public static int icv_et_text_color = 0x7f030202;
    public static int icv_et_text_size = 0x7f030203;
    public static int icv_et_width = 0x7f030204;
    public static int icv_number = 0x7f030205;
    public static int isHideIcon = 0x7f030213;
    public static int isIconGone = 0x7f030214;
    public static int isNumeric = 0x7f030217;
    public static int isPassword = 0x7f030218;
    public static int isPhoneNum = 0x7f030219;
    public static int isRequired = 0x7f03021b;
    public static int limit_maxHeight = 0x7f03028e;
    public static int limit_maxWidth = 0x7f03028f;
    public static int lineColor = 0x7f030290;
    public static int mHorizontalPadding = 0x7f0302bb;
    public static int maxLength = 0x7f0302e0;
    public static int scanFrameHeight = 0x7f030367;
    public static int scanFrameWidth = 0x7f030368;
    /**
     * This is the highest attribute entry, 0x419 = 1049, and it still fits in the 16-bit entry
     * field.
     */
    public static int text = 0x7f030419;
}
