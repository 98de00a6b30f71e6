/*
 * Stand-in for ShareSDK's repackaged WeChat message class cn.sharesdk.wechat.utils.WXMediaMessage (not served by any
 * registry): the message WeChat hands to WechatHandlerActivity, with its media object. Read from the same bundle keys
 * the WeChat OpenSDK writes (_wxobject_identifier_ names the media object's class).
 */
package cn.sharesdk.wechat.utils;

import android.os.Bundle;

public class WXMediaMessage {

    static final String KEY_IDENTIFIER = "_wxobject_identifier_";

    public IMediaObject mediaObject;

    /** The media carried by a message; WXAppExtendObject is the one the app reads. */
    public interface IMediaObject {
    }

    static WXMediaMessage fromBundle(Bundle bundle) {
        WXMediaMessage msg = new WXMediaMessage();
        String identifier = bundle.getString(KEY_IDENTIFIER);
        if (identifier != null && identifier.endsWith("WXAppExtendObject")) {
            WXAppExtendObject obj = new WXAppExtendObject();
            obj.extInfo = bundle.getString(WXAppExtendObject.KEY_EXT_INFO);
            msg.mediaObject = obj;
        }
        return msg;
    }
}
