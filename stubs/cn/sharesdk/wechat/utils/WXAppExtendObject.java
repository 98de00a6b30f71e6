/*
 * Stand-in for ShareSDK's repackaged WeChat media object cn.sharesdk.wechat.utils.WXAppExtendObject (not served by any
 * registry): an app message whose extInfo is the app's own data.
 */
package cn.sharesdk.wechat.utils;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {

    static final String KEY_EXT_INFO = "_wxappextendobject_extInfo";

    public String extInfo;
}
