/*
 * Turns the outcome of a model HTTP request into either a result code or a TtsError. A transport
 * failure, or a response whose error number is nonzero, sets error. A response whose error number
 * is 0 sets resultCode to 0. Callers read getResultCode after the request completes to tell
 * success from failure.
 */
package com.baidu.tts.model;

import com.baidu.tts.aop.tts.TtsError;
import com.baidu.tts.constants.ErrorType;
import com.baidu.tts.constants.ResponseKey;
import com.baidu.tts.error.factory.ErrorFactory;
import com.baidu.tts.loopj.JsonHttpResponseHandler;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 模型请求对应的response处理类
 * 
 */
@Instrumented
public class ModelResponseHandler extends JsonHttpResponseHandler {

    /**
     * -1 means no successful response has been seen; only onSuccess with error number 0 changes
     * it.
     */
    private int resultCode = -1;

    /**
     * Set by either callback on failure and stays null after a clean success.
     */
    private TtsError error;

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        String message = null;
        // With no error body the message stays null, so the error carries only the status code and
        // the throwable.
        if (errorResponse != null) {
            message = errorResponse instanceof JSONObject ? JSONObjectInstrumentation.toString(errorResponse) : errorResponse.toString();
        }
        error = ErrorFactory.getInstance().createErrorWithCause(ErrorType.MODEL_REQUEST_ERROR, statusCode, message, throwable);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        // optInt returns 0 when the key is absent, so a response without an error-number field
        // counts as success.
        int errorNumber = response.optInt(ResponseKey.ERROR_NUMBER.getKey());
        String errorMessage = response.optString(ResponseKey.ERROR_MESSAGE.getKey());

        if (errorNumber == 0) {
            // 请求成功
            resultCode = errorNumber;
        } else {
            // 服务端返回错误，记录错误信息
            error = ErrorFactory.getInstance().createError(ErrorType.MODEL_SERVER_ERROR, errorNumber, errorMessage);
        }
    }

    public int getResultCode() {
        return resultCode;
    }
}
