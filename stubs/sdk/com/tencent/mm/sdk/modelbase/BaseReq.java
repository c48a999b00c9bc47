package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the old WeChat SDK's request base class (the WeChat SDK is not available here).
 */
public abstract class BaseReq {
}
