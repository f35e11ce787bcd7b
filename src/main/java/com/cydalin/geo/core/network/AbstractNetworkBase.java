package com.cydalin.geo.core.network;

/**
 * Network基类
 */
public abstract class AbstractNetworkBase {
}
