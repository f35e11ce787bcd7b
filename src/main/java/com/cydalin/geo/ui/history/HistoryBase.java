package com.cydalin.geo.ui.history;

/**
 * 历史轨迹基类
 */
public abstract class HistoryBase {
}
