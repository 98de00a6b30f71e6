/*
 * Builds the message record of one HTTP/2 stream from parsed frames handed one at a time to
 * addFrame. applyFrame copies timing, size and consumed counts to the inherited message state,
 * then dispatches on frame type. HEADERS, PUSH_PROMISE and CONTINUATION strip padding and priority
 * fields and append their header block fragment to headerBuffer. DATA only adds up body length,
 * RST_STREAM and GOAWAY record error codes, and SETTINGS writes into the settings object of the
 * HPACK decoder. The inherited state moves through 1 headers, 2 continuation, 3 headers ended, 4
 * data, 5 stream ended and 6 reset, and once it reaches 3 the header block is decoded into
 * headerText and the pseudo-header fields.
 */
package com.welvilio.http2;

import com.welvilio.hpack.Http2Settings;
import com.welvilio.hpack.HpackDecoder;
import com.welvilio.hpack.HeaderField;
import com.welvilio.buffer.ByteBuffer;
import com.welvilio.buffer.ByteUtils;
import com.welvilio.log.LogUtil;
import com.welvilio.frame.FrameSource;
import com.welvilio.frame.MessageInfo;
import com.welvilio.frame.ParsedMessage;

import java.util.ArrayList;
import java.util.List;

public class Http2Stream extends ParsedMessage implements MessageInfo {

    /**
     * Total header block bytes across HEADERS and PUSH_PROMISE frames, after padding and priority
     * fields are removed.
     */
    private int headerBlockLength;

    /**
     * Concatenated header block fragments, decoded only as a whole once the state reaches 3.
     */
    private ByteBuffer headerBuffer;

    /**
     * Holds the :status value, but GOAWAY and RST_STREAM overwrite it with any non-zero error
     * code; getErrorCode returns this same field.
     */
    private int statusCode;

    /**
     * HEADERS, CONTINUATION and PUSH_PROMISE frames in arrival order.
     */
    private List<Http2FrameParser> frames = new ArrayList();

    private boolean isClient;

    /**
     * Sum of DATA payload lengths after padding is taken off.
     */
    private int dataLength;

    private String method = null;

    private String scheme = null;

    private String authority = null;

    private String path = null;

    /**
     * Text of all decoded header fields, each ending in CRLF. It stays null until decoding
     * succeeds, which also keeps parseHeaders from decoding twice.
     */
    String headerText;

    /**
     * Its settings object is written by the SETTINGS frames handled here.
     */
    private HpackDecoder hpackDecoder;

    private int streamId;

    public Http2Stream(boolean isClient, HpackDecoder decoder, long beginTime, long endTime, int seq, int streamId) {
        super(beginTime, endTime, 0, 0, seq, (byte) 3);

        this.streamId = streamId;
        this.hpackDecoder = decoder;
        this.isClient = isClient;
    }

    @Override
    public int getStreamId() {
        return this.streamId;
    }

    /**
     * A state of 5 or above covers both END_STREAM and RST_STREAM (state 6).
     */
    @Override
    public boolean isEnded() {
        return getState() == -1 || getState() >= 5;
    }

    @Override
    public String getHeaders() {
        return this.headerText;
    }

    @Override
    public int getStatusCode() {
        return this.statusCode;
    }

    public String getUrl() {
        String u = null;
        if (null != scheme && null != authority) {
            u = scheme;
            if (!scheme.endsWith("://")) {
                u += "://";
            }
            u += authority;
        }
        if (null != path) {
            if (null == u) {
                u = path;
            } else {
                if (!u.endsWith("/") && !path.startsWith("/")) {
                    u += "/";
                }
                u += path;
            }
        }
        return u;
    }

    @Override
    public void addFrame(FrameSource frame) {
        // The cast means any other FrameSource type throws ClassCastException.
        applyFrame((Http2FrameParser) frame);
    }

    /**
     * Timing, size and consumed counts are applied before dispatch, so every frame counts toward
     * them, including types that are only logged.
     */
    private void applyFrame(Http2FrameParser frame) {
        setEndTime(frame.getEndTime());
        updateSize(frame.getFrameSize());
        updateConsumed(frame.getConsumed());
        // dispatch on the HTTP/2 frame type
        switch (frame.getFrameType()) {
            case 0:
                handleData(frame);
                break;
            case 1:
                handleHeaders(frame);
                break;
            case 2:
                handlePriority(frame);
                break;
            case 3:
                handleRstStream(frame);
                break;
            case 4:
                handleSettings(frame);
                break;
            case 5:
                handlePushPromise(frame);
                break;
            case 6:
                handlePing(frame);
                break;
            case 7:
                handleGoaway(frame);
                break;
            case 8:
                handleWindowUpdate(frame);
                break;
            case 9:
                handleContinuation(frame);
                break;
            case 10:
                handleAltSvc(frame);
                break;
            case 11:
                handleBlocked(frame);
                break;
            default:
                LogUtil.debug("http2 TYPE_UNKNOW!!!");
                break;

        }
    }

    private void handleHeaders(Http2FrameParser frame) {
        LogUtil.debug("http2 TYPE_HEADERS");
        //headers must be before end headers
        if (getState() >= 3) {
            LogUtil.error("h2stream may error, after PARSE_H2_END_HEADERS should not has TYPE_HEADERS !!!");
        } else {
            setState((byte) 1);
        }

        // Example: length 20 with PADDED (pad length 4) and PRIORITY gives 20 - (4 + 1) - 5 = 10
        // header bytes, starting at payload offset 6 after the pad-length byte and the 5 priority
        // bytes.
        int headerBlockFragmentLength = frame.getLength();
        boolean padded = frame.isPadded();
        if (padded) {
            int paddedlength = frame.getPadLength();
            // A pad length not smaller than the frame length cannot fit alongside the pad-length
            // byte, so the fragment is treated as empty.
            if (paddedlength >= 0 && paddedlength < headerBlockFragmentLength) {
                headerBlockFragmentLength -= paddedlength + 1;
            } else {
                LogUtil.error("error h2Frame! paddedlength is out of range.");
                headerBlockFragmentLength = 0;
            }
        }
        // with the PRIORITY flag, 5 bytes of stream dependency and weight precede the header block
        int priorityLength = frame.isPriority() ? 5 : 0;
        headerBlockFragmentLength -= priorityLength;
        headerBlockLength += headerBlockFragmentLength;
        if (frame.getPayload() != null)
            appendHeaderBlock(frame.getPayload().getData(),
                    headerBlockFragmentLength, (padded ? 1 : 0) + priorityLength);

        if (frame.isEndHeaders()) {
            setState((byte) 3);
        }

        // Checked after END_HEADERS, so a frame carrying both flags leaves the state at 5, which
        // still passes the state >= 3 test in parseHeaders.
        if (frame.isEndStream()) {
            setState((byte) 5);
        }

        frames.add(frame);
        // Runs after every header-carrying frame but only acts once the state reaches 3.
        decodeHeaders();
    }

    private void decodeHeaders() {
        parseHeaders(hpackDecoder);
    }

    /**
     * Decodes only when headers have ended, nothing was decoded yet and a decoder exists. A failed
     * or empty decode leaves headerText null, so a later header frame can trigger another attempt
     * over the same buffer. Any exception from decoding, including one from a missing
     * headerBuffer, is logged rather than thrown.
     */
    public void parseHeaders(HpackDecoder decoder) {

        if (getState() >= 3 && headerText == null && decoder != null) {

            List<HeaderField> headerFields = null;
            try {
                headerFields = decoder.decode(headerBuffer.getData());
            } catch (Exception e) {
                LogUtil.error("http2 parsed headers exception, header:" + ((headerBuffer == null || headerBuffer.getData() == null) ? null : new String(headerBuffer.getData())) + "\ndetail exception:" + e);
                e.printStackTrace();
            }
            if (headerFields == null || headerFields.isEmpty()) {
                LogUtil.error("http2 parsed headers is empty!!! header:" + ((headerBuffer == null || headerBuffer.getData() == null) ? null : new String(headerBuffer.getData())));
                return;
            }

            // Pseudo-headers fill their matching fields; every field, pseudo or not, is also
            // appended to headerText.
            for (HeaderField header : headerFields) {
                if (HeaderField.STATUS.equals(header.name)) {
                    try {
                        // If both parse attempts fail, statusCode keeps its previous value.
                        statusCode = Integer.parseInt(header.value.utf8());
                    } catch (Exception e) {
                        LogUtil.error("http2 parsing header(:status)," +
                                "header.value.utf8() Exception:" + e + ",value:" + header.value.utf8());
                        //fall back to the string form of the value
                        try {
                            statusCode = Integer.parseInt(header.value.toString());
                        } catch (Exception ex) {
                            LogUtil.error("http2 parsing header(:status)," +
                                    " header.value.toString() Exception:" + ex + ",value:" + header.value.toString());
                        }
                    }

                } else if (HeaderField.METHOD.equals(header.name)) {
                    method = header.value.utf8();
                } else if (HeaderField.SCHEME.equals(header.name)) {
                    scheme = header.value.utf8();
                } else if (HeaderField.AUTHORITY.equals(header.name)) {
                    authority = header.value.utf8();
                } else if (HeaderField.PATH.equals(header.name)) {
                    path = header.value.utf8();
                }
                if (headerText == null) {
                    headerText = header.toString() + "\r\n";
                } else {
                    headerText = headerText + header.toString() + "\r\n";
                }
            }

            LogUtil.debug("http2 parsed header:" + headerText);

        }

    }

    /**
     * Appends length bytes of buffer, starting at offset.
     */
    public void appendHeaderBlock(byte[] buffer, int length, int offset) {
        if (headerBuffer == null) {
            headerBuffer = new ByteBuffer();
        }
        headerBuffer.appendRange(buffer, length, offset);
    }

    private void handleContinuation(Http2FrameParser frame) {
        LogUtil.debug("http2 TYPE_CONTINUATION");

        //continuation must be before end headers
        if (getState() >= 3) {
            LogUtil.error("h2stream may error, after PARSE_H2_END_HEADERS should not has PARSE_H2_CONTINUATION !!!");
        } else {
            setState((byte) 2);
        }

        // CONTINUATION frames carry no padding or priority fields, so the whole payload is the
        // fragment, read from offset 0.
        appendHeaderBlock(frame.getPayload().getData(), frame.getLength(), 0);

        if (frame.isEndHeaders()) {
            setState((byte) 3);
        }

        frames.add(frame);
        decodeHeaders();
    }

    private void handlePushPromise(Http2FrameParser frame) {
        LogUtil.debug("http2 TYPE_PUSH_PROMISE");
        //headers must be before end headers
        if (getState() >= 3) {
            LogUtil.error("h2stream may error, after PARSE_H2_END_HEADERS should not has TYPE_PUSH_PROMISE !!!");
        } else {
            setState((byte) 1);
        }

        // Same padding handling as handleHeaders, but with no PRIORITY fields, so the fragment
        // starts right after the optional pad-length byte.
        int headerBlockFragmentLength = frame.getLength();
        boolean padded = frame.isPadded();
        if (padded) {
            //pad length
            int paddedlength = frame.getPadLength();
            if (paddedlength >= 0 && paddedlength < headerBlockFragmentLength) {
                headerBlockFragmentLength -= paddedlength + 1;
            } else {
                LogUtil.error("error h2Frame! paddedlength is out of range.");
                headerBlockFragmentLength = 0;
            }
        }
        headerBlockLength += headerBlockFragmentLength;
        if (frame.getPayload() != null)
            appendHeaderBlock(frame.getPayload().getData(),
                    headerBlockFragmentLength, padded ? 1 : 0);

        if (frame.isEndHeaders()) {
            setState((byte) 3);
        }

        if (frame.isEndStream()) {
            setState((byte) 5);
        }

        frames.add(frame);
        decodeHeaders();

    }

    private void handleData(Http2FrameParser frame) {
        LogUtil.debug("http2 TYPE_DATA");

        // DATA arriving after the stream ended is logged but still counted.
        if (getState() >= 5) {
            LogUtil.error("h2stream may error, after PARSE_H2_ENDSTREAM should not has PARSE_H2_DATA !!!");
        } else {
            setState((byte) 4);
        }

        // The parser stores no DATA payload, so only the declared length feeds dataLength.
        int dataFragmentLength = frame.getLength();
        if (frame.isPadded()) {
            int paddedlength = frame.getPadLength();
            if (paddedlength >= 0 && paddedlength < dataFragmentLength) {
                dataFragmentLength -= paddedlength + 1;
            } else {
                LogUtil.error("error h2Frame! paddedlength is out of range.");
                dataFragmentLength = 0;
            }
        }
        dataLength += dataFragmentLength;
        if (frame.isEndStream()) {
            setState((byte) 5);
        }
    }

    private void handlePing(Http2FrameParser frame) {
        LogUtil.debug("http2 TYPE_PING");
    }

    private void handlePriority(Http2FrameParser frame) {
        LogUtil.debug("http2 TYPE_PRIORITY");
    }

    private void handleWindowUpdate(Http2FrameParser frame) {
        LogUtil.debug("http2 TYPE_WINDOW_UPDATE");
    }

    private void handleGoaway(Http2FrameParser frame) {
        LogUtil.debug("http2 TYPE_GOAWAY");
        //FORMAT:
        //[1bit reserved + 31bit] lastStreamId
        //[32bit] errorCode
        int length = frame.getLength();
        // Frames under 8 bytes carry no error code and are ignored.
        if (length < 4) {
            return;
        }
        int lastStreamIdLength = 4;
        int remainingLength = length - lastStreamIdLength;
        if (remainingLength < 4) {
            return;
        }
        // Bytes 4 to 8 of the stored payload hold the error code.
        byte[] errorCodeBytes = frame.getPayload().slice(4, 8);
        long errorCode = 0;
        if (errorCodeBytes == null || errorCodeBytes.length != 4) {
            LogUtil.error("http2 TYPE_GOAWAY error code illegal! errorCodeBytes:"
                    + (errorCodeBytes == null ? null : errorCodeBytes.length));
            return;
        }

        errorCode = ByteUtils.bytesToLong(errorCodeBytes);
        // A zero error code leaves statusCode untouched, so a GOAWAY without an error does not
        // overwrite a parsed :status.
        if (errorCode != 0) {
            statusCode = (int) errorCode;
        }
    }

    private void handleRstStream(Http2FrameParser frame) {
        LogUtil.debug("http2 TYPE_RST_STREAM");
        // The state is set before the payload is checked, so a malformed RST_STREAM still ends the
        // stream.
        setState((byte) 6);

        // The payload must be exactly the 4-byte error code.
        byte[] errorCodeBytes = frame.getPayload().getData();
        if (errorCodeBytes == null || errorCodeBytes.length != 4) {
            LogUtil.error("http2 TYPE_RST_STREAM error code illegal! errorCodeBytes:"
                    + (errorCodeBytes == null ? null : errorCodeBytes.length));
            return;
        }
        long errorCode = 0;
        errorCode = ByteUtils.bytesToLong(errorCodeBytes);
        if (errorCode != 0) {
            statusCode = (int) errorCode;
        }

        LogUtil.debug("http2 parsed RST_STREAM streamId:" + streamId + ", error code:" + errorCode);
    }

    private void handleSettings(Http2FrameParser frame) {
        LogUtil.debug("http2 TYPE_SETTINGS");
        ByteBuffer payload = frame.getPayload();
        // A non-ACK frame applies its entries. An ACK goes to onSettingsAck only when its payload
        // is empty; an ACK carrying bytes is ignored.
        if (!frame.isAck()) {
            applySettingPayload(frame.getPayload());
        } else if (payload == null || payload.getData() == null || payload.getData().length <= 0) {
            hpackDecoder.getSettings().onSettingsAck();
        }
    }

    private void applySettingPayload(ByteBuffer payload) {
        if (payload != null) {
            byte[] data = payload.getData();
            // each setting is a 2-byte identifier followed by a 4-byte value
            if (data != null && data.length > 0 && data.length % 6 == 0) {
                int len = 6;
                // Example: a 12-byte payload yields two entries, at offsets 0 and 6. Identifiers
                // other than 1 to 6 fall through the switch and change nothing.
                for (int pos = 0; pos < data.length; pos += len) {
                    byte[] setting = new byte[]{data[pos], data[pos + 1],
                            data[pos + 2], data[pos + 3], data[pos + 4],
                            data[pos + 5]};
                    byte[] idBytes = new byte[]{setting[0], setting[1]};
                    byte[] valueBytes = new byte[]{setting[2], setting[3],
                            setting[4], setting[5]};
                    short id = ByteUtils.bytesToShort(idBytes);
                    int value = ByteUtils.bytesToInt(valueBytes);
                    // Writes go to the decoder's settings object, so any stream holding the same
                    // decoder sees them.
                    Http2Settings settings = hpackDecoder.getSettings();
                    switch (id) {
                        case 0x01:
                            settings.headerTableSize = value;
                            break;
                        case 0x02:
                            settings.enablePush = value;
                            break;
                        case 0x03:
                            settings.maxConcurrentStreams = value;
                            break;
                        case 0x04:
                            settings.initialWindowSize = value;
                            break;
                        case 0x05:
                            settings.maxFrameSize = value;
                            break;
                        case 0x06:
                            settings.maxHeaderListSize = value;
                            break;
                    }
                }
            }
        }
    }

    private void handleAltSvc(Http2FrameParser frame) {
        LogUtil.debug("http2 TYPE_ALTSVC");
    }

    private void handleBlocked(Http2FrameParser frame) {
        LogUtil.debug("http2 TYPE_BLOCKED");
    }

    @Override
    public boolean isComplete() {
        // Uses the same test as isEnded: complete means END_STREAM or reset.
        return this.isEnded();
    }

    /**
     * Returns the shared statusCode field, so it yields either a :status value or a non-zero
     * GOAWAY or RST_STREAM error code, whichever was written last.
     */
    public int getErrorCode() {
        return statusCode;
    }

}
