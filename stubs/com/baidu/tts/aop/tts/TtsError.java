/*
 * Stand-in for the Baidu TTS SDK's com.baidu.tts.aop.tts.TtsError (the SDK is not served by any registry): one error
 * of the engine, made by ErrorFactory.
 */
package com.baidu.tts.aop.tts;

import com.baidu.tts.constants.ErrorType;

public class TtsError {

    private final ErrorType errorType;
    private final int code;
    private final String message;
    private final Throwable cause;

    public TtsError(ErrorType errorType, int code, String message, Throwable cause) {
        this.errorType = errorType;
        this.code = code;
        this.message = message;
        this.cause = cause;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getCause() {
        return cause;
    }
}
