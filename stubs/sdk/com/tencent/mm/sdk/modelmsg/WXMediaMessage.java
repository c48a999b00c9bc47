package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the old WeChat SDK's media message (the WeChat SDK is not available here).
 */
public class WXMediaMessage {
    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    /** The content of a message, such as a web page. */
    public interface IMediaObject {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
