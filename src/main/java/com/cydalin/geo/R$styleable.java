package com.cydalin.geo;

/**
 * Each int[] lists attribute ids in a fixed order, and each index constant is a position in that
 * array. For example, a TypedArray from obtainStyledAttributes with IconEditTextView is read at
 * IconEditTextView_text = 11, which is the twelfth entry.
 */
public final class R$styleable {
    public static int CircleImageView_civ_border_color = 0;
    public static int CircleImageView_civ_border_overlay = 1;
    public static int CircleImageView_civ_border_width = 2;
    public static int CircleImageView_civ_fill_color = 3;
    /**
     * The index constants 0 to 3 above read this array, so reordering its entries breaks every
     * lookup.
     */
    public static int[] CircleImageView = {2130903222, 2130903223, 2130903224, 2130903225};
    public static int[] ClipViewLayout = {2130903229, 2130903230, 2130903231, 2130903739};
    public static int ClipViewLayout_clipBorderRadius = 0;
    public static int ClipViewLayout_clipBorderWidth = 1;
    public static int ClipViewLayout_clipType = 2;
    public static int ClipViewLayout_mHorizontalPadding = 3;
    public static int[] CustomViewfinderView = {2130903299, 2130903696, 2130903911, 2130903912};
    public static int CustomViewfinderView_cornerColor = 0;
    public static int CustomViewfinderView_lineColor = 1;
    public static int CustomViewfinderView_scanFrameHeight = 2;
    public static int CustomViewfinderView_scanFrameWidth = 3;
    /**
     * Twelve entries, matching the indices 0 to 11 below. Adding an attribute means adding both an
     * entry here and a new index.
     */
    public static int[] IconEditTextView = {2130903379, 2130903380, 2130903385, 2130903455, 2130903571, 2130903572, 2130903575, 2130903576, 2130903577, 2130903579, 2130903776, 2130904089};
    public static int IconEditTextView_edtHint = 0;
    public static int IconEditTextView_edtIcon = 1;
    public static int IconEditTextView_enable = 2;
    public static int IconEditTextView_focusable = 3;
    public static int IconEditTextView_isHideIcon = 4;
    public static int IconEditTextView_isIconGone = 5;
    public static int IconEditTextView_isNumeric = 6;
    public static int IconEditTextView_isPassword = 7;
    public static int IconEditTextView_isPhoneNum = 8;
    public static int IconEditTextView_isRequired = 9;
    public static int IconEditTextView_maxLength = 10;
    public static int IconEditTextView_text = 11;
    public static int[] MaxLimitRecyclerView = {2130903694, 2130903695};
    public static int MaxLimitRecyclerView_limit_maxHeight = 0;
    public static int MaxLimitRecyclerView_limit_maxWidth = 1;
    /**
     * Thirty-four entries. ShadowLayout_clickable = 0 through ShadowLayout_hl_text_true = 33 must
     * stay in step with this order.
     */
    public static int[] ShadowLayout = {2130903228, 2130903498, 2130903499, 2130903500, 2130903501, 2130903502, 2130903503, 2130903504, 2130903505, 2130903506, 2130903507, 2130903508, 2130903509, 2130903510, 2130903511, 2130903512, 2130903513, 2130903514, 2130903515, 2130903516, 2130903517, 2130903518, 2130903519, 2130903520, 2130903521, 2130903522, 2130903523, 2130903524, 2130903525, 2130903526, 2130903527, 2130903528, 2130903529, 2130903530};
    public static int ShadowLayout_clickable = 0;
    public static int ShadowLayout_hl_angle = 1;
    public static int ShadowLayout_hl_bindTextView = 2;
    public static int ShadowLayout_hl_centerColor = 3;
    public static int ShadowLayout_hl_cornerRadius = 4;
    public static int ShadowLayout_hl_cornerRadius_leftBottom = 5;
    public static int ShadowLayout_hl_cornerRadius_leftTop = 6;
    public static int ShadowLayout_hl_cornerRadius_rightBottom = 7;
    public static int ShadowLayout_hl_cornerRadius_rightTop = 8;
    public static int ShadowLayout_hl_endColor = 9;
    public static int ShadowLayout_hl_layoutBackground = 10;
    public static int ShadowLayout_hl_layoutBackground_clickFalse = 11;
    public static int ShadowLayout_hl_layoutBackground_true = 12;
    public static int ShadowLayout_hl_shadowColor = 13;
    public static int ShadowLayout_hl_shadowHidden = 14;
    public static int ShadowLayout_hl_shadowHiddenBottom = 15;
    public static int ShadowLayout_hl_shadowHiddenLeft = 16;
    public static int ShadowLayout_hl_shadowHiddenRight = 17;
    public static int ShadowLayout_hl_shadowHiddenTop = 18;
    public static int ShadowLayout_hl_shadowLimit = 19;
    public static int ShadowLayout_hl_shadowOffsetX = 20;
    public static int ShadowLayout_hl_shadowOffsetY = 21;
    public static int ShadowLayout_hl_shadowSymmetry = 22;
    public static int ShadowLayout_hl_shapeMode = 23;
    public static int ShadowLayout_hl_startColor = 24;
    public static int ShadowLayout_hl_strokeColor = 25;
    public static int ShadowLayout_hl_strokeColor_true = 26;
    public static int ShadowLayout_hl_strokeWith = 27;
    public static int ShadowLayout_hl_stroke_dashGap = 28;
    public static int ShadowLayout_hl_stroke_dashWidth = 29;
    public static int ShadowLayout_hl_text = 30;
    public static int ShadowLayout_hl_textColor = 31;
    public static int ShadowLayout_hl_textColor_true = 32;
    public static int ShadowLayout_hl_text_true = 33;
    /**
     * Thirteen entries. The index constants 0 to 12 below must stay in this array's order.
     */
    public static int[] VerificationCodeView = {2130903545, 2130903546, 2130903547, 2130903548, 2130903549, 2130903550, 2130903551, 2130903552, 2130903553, 2130903554, 2130903555, 2130903556, 2130903557};
    public static int VerificationCodeView_icv_et_bg_error = 0;
    public static int VerificationCodeView_icv_et_bg_focus = 1;
    public static int VerificationCodeView_icv_et_bg_normal = 2;
    public static int VerificationCodeView_icv_et_divider_center = 3;
    public static int VerificationCodeView_icv_et_divider_drawable = 4;
    public static int VerificationCodeView_icv_et_height = 5;
    public static int VerificationCodeView_icv_et_number = 6;
    public static int VerificationCodeView_icv_et_pwd = 7;
    public static int VerificationCodeView_icv_et_pwd_radius = 8;
    public static int VerificationCodeView_icv_et_text_color = 9;
    public static int VerificationCodeView_icv_et_text_size = 10;
    public static int VerificationCodeView_icv_et_width = 11;
    public static int VerificationCodeView_icv_number = 12;
}
