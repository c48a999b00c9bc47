package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the old WeChat SDK's response (the WeChat SDK is not available here): errCode 0 is
 * success, -2 is cancelled by the user.
 */
public class BaseResp {
    public int errCode;
}
