/*
 * Stand-in for the Baidu TTS SDK's com.baidu.tts.error.factory.ErrorFactory (the SDK is not served by any registry):
 * makes the engine's TtsError objects.
 */
package com.baidu.tts.error.factory;

import com.baidu.tts.aop.tts.TtsError;
import com.baidu.tts.constants.ErrorType;

public class ErrorFactory {

    private static final ErrorFactory INSTANCE = new ErrorFactory();

    private ErrorFactory() {
    }

    public static ErrorFactory getInstance() {
        return INSTANCE;
    }

    public TtsError createErrorWithCause(ErrorType type, int code, String message, Throwable cause) {
        return new TtsError(type, code, message, cause);
    }

    public TtsError createError(ErrorType type, int code, String message) {
        return new TtsError(type, code, message, null);
    }
}
