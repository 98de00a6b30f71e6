/*
 * Feeds ModelResponseHandler raw replies through sendResponseMessage and checks its result code
 * and private error field. A 200 with err_no 0 gives 0 and no error. A 200 with a negative err_no
 * gives -1 and a server error with that code and message. A 503 gives -1 and a request error with
 * the HTTP status as its code.
 */
package com.baidu.tts.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.baidu.tts.aop.tts.TtsError;
import com.baidu.tts.constants.ErrorType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ModelResponseHandlerTest {

    private static TtsError error(ModelResponseHandler h) throws Exception {
        // Reads the error field reflectively; setAccessible lets the read pass Java's access
        // checks.
        Field f = ModelResponseHandler.class.getDeclaredField("error");
        f.setAccessible(true);
        return (TtsError) f.get(h);
    }

    /** Replies of the model server as the SDK's HTTP client hands them over. */
    @Test
    public void classifiesReplies() throws Exception {
        ModelResponseHandler ok = new ModelResponseHandler();
        ok.sendResponseMessage(200, null, "{\"err_no\":0,\"data\":[]}".getBytes(StandardCharsets.UTF_8), null);
        assertEquals(0, ok.getResultCode());
        assertNull(error(ok));

        ModelResponseHandler bad = new ModelResponseHandler();
        bad.sendResponseMessage(200, null, "{\"err_no\":-1005,\"err_msg\":\"model not found\"}".getBytes(StandardCharsets.UTF_8), null);
        assertEquals(-1, bad.getResultCode());
        assertEquals(ErrorType.MODEL_SERVER_ERROR, error(bad).getErrorType());
        assertEquals(-1005, error(bad).getCode());
        assertEquals("model not found", error(bad).getMessage());

        ModelResponseHandler down = new ModelResponseHandler();
        // The body's err_no of 1 plays no part: a non-200 status decides the error type, and the
        // status becomes the code.
        down.sendResponseMessage(503, null, "{\"err_no\":1}".getBytes(StandardCharsets.UTF_8), null);
        assertEquals(-1, down.getResultCode());
        assertEquals(ErrorType.MODEL_REQUEST_ERROR, error(down).getErrorType());
        assertEquals(503, error(down).getCode());
    }
}
