// Stand-in for SmartRefreshLayout 1.x's SpinnerStyle (ordinals follow the srlClassicsSpinnerStyle
// attribute values).
package com.scwang.smartrefresh.layout.constant;

public enum SpinnerStyle { Translate, Scale, FixedBehind, FixedFront, MatchLayout }
