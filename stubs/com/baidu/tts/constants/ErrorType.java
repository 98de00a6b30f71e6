/*
 * Stand-in for the Baidu TTS SDK's com.baidu.tts.constants.ErrorType (the SDK is not served by any registry): the
 * kinds of error its model download reports.
 */
package com.baidu.tts.constants;

public enum ErrorType {
    /** The model server could not be reached or answered with an HTTP error. */
    MODEL_REQUEST_ERROR,
    /** The model server answered with an error number of its own. */
    MODEL_SERVER_ERROR
}
