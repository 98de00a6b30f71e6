/*
 * Stand-in for the Baidu TTS SDK's com.baidu.tts.constants.ResponseKey (the SDK is not served by any registry): the
 * keys of a reply of the model server.
 */
package com.baidu.tts.constants;

public enum ResponseKey {
    ERROR_NUMBER("err_no"),
    ERROR_MESSAGE("err_msg");

    private final String key;

    ResponseKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
