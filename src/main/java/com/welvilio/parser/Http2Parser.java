/*
 * Strips the HTTP/2 connection preface from each direction's bytes and passes the rest to the
 * FrameStreamParser base, then groups the frames it gets back into one message per stream. Preface
 * progress is counted per direction across chunks, so a preface split over several chunks is
 * skipped piece by piece. Request and response each get their own HpackDecoder, and both decoders
 * are built on one shared Http2Settings. createStream picks the decoder by direction, so header
 * decoding state stays separate for each side. handleFrame finds the direction's message for the
 * frame's stream id, or creates and appends one, and then adds the frame to it.
 */
package com.welvilio.parser;

import com.welvilio.hpack.Http2Settings;
import com.welvilio.hpack.HpackDecoder;
import com.welvilio.http2.Http2FrameParser;
import com.welvilio.http2.Http2Stream;
import com.welvilio.http2.PrefaceMatcher;
import com.welvilio.frame.FrameSource;
import com.welvilio.frame.MessageInfo;
import com.welvilio.session.FrameStreamParser;
import com.welvilio.session.TcpConnection;

import java.util.List;

public class Http2Parser extends FrameStreamParser {
	/**
	 * Set only by the second constructor; HttpParser passes the lowercased Upgrade header value
	 * here when it switches a connection to HTTP/2.
	 */
	private String upgradeProtocol = null;

	private Http2Settings settings = new Http2Settings();

	/**
	 * Both decoders read the same settings object, so a change to it applies to each direction.
	 */
	private HpackDecoder requestDecoder= new HpackDecoder(settings);
	private HpackDecoder responseDecoder = new HpackDecoder(settings);

	private boolean requestPrefaceDone = false;
	private boolean responsePrefaceDone = false;
	/**
	 * Counts the preface bytes already skipped in earlier chunks, and is passed to the matcher so
	 * that matching resumes mid-preface. The done flag stops all further preface checks for that
	 * direction.
	 */
	private int requestPrefaceLen= 0;
	private int responsePrefaceLen = 0;

	public Http2Parser(TcpConnection connection) {
		super(connection);
	}

	public Http2Parser(TcpConnection connection,String proto) {
		super(connection);
		upgradeProtocol = proto;
	}

	@Override
	public void parseReqData(int seq, long startTime, long endTime, byte [] data) {
		parseReqData(seq, startTime, endTime, data, 0);
	}

	@Override
	public void parseReqData(int seq, long startTime, long endTime, byte[] data,
			int offset) {

		if(offset >= data.length) {
			return;
		}

		int prefaceLen = 0;
		if(!requestPrefaceDone) {
			boolean isPrefaceStart = false;
			if (PrefaceMatcher.startsWithPreface(data, offset, requestPrefaceLen)) {
				isPrefaceStart = true;
				// The preface string is 24 characters; subtracting what earlier chunks already
				// consumed leaves the bytes still to skip, which must continue the preface.
				prefaceLen = PrefaceMatcher.PREFACE.length - requestPrefaceLen;
			} else if (PrefaceMatcher.startsWithAltPreface(data, offset, requestPrefaceLen)) {
				isPrefaceStart = true;
				prefaceLen = PrefaceMatcher.ALT_PREFACE.length - requestPrefaceLen;
			}
			
			// When neither preface matches, prefaceLen stays 0 and the done flag stays false, so
			// the whole chunk goes to the base and the next chunk is checked again.
			if (isPrefaceStart && prefaceLen > 0) {
				// Worked example for a 24-byte preface with 10 bytes already skipped: prefaceLen
				// is 14. A 14-byte chunk brings the count to 24, sets done, and returns with
				// nothing left to parse. A 30-byte chunk skips 14 bytes and passes the base offset
				// + 14.
				if (data.length - offset <= prefaceLen) {
					requestPrefaceLen += data.length - offset;
					if (data.length - offset == prefaceLen) {
						requestPrefaceDone = true;
					}
					return;
				} else {
					requestPrefaceLen += prefaceLen;
					requestPrefaceDone = true;
				}
			}
		}
		
		// prefaceLen is 0 unless a preface was matched in this call.
		super.parseReqData(seq, startTime, endTime, data, offset + prefaceLen);
	}

	@Override
	public void parseRespData(int seq, long startTime, long endTime, byte[] data){
		parseRespData(seq, startTime, endTime, data, 0);
	}

	@Override
	public void parseRespData(int seq, long startTime, long endTime, byte[] data,
			int offset) {

		if(offset >= data.length) {
			return;
		}

		int prefaceLen = 0;
		if(!responsePrefaceDone) {
			boolean isPrefaceStart = false;
			if (PrefaceMatcher.startsWithPreface(data, offset, responsePrefaceLen)) {
				isPrefaceStart = true;
				// Same split-preface handling as the request path, but counted in the
				// response-side fields.
				prefaceLen = PrefaceMatcher.PREFACE.length - responsePrefaceLen;
			} else if (PrefaceMatcher.startsWithAltPreface(data, offset, responsePrefaceLen)) {
				isPrefaceStart = true;
				prefaceLen = PrefaceMatcher.ALT_PREFACE.length - responsePrefaceLen;
			}
			
			if (isPrefaceStart && prefaceLen > 0) {
				if (data.length - offset <= prefaceLen) {
					responsePrefaceLen += data.length - offset;
					if (data.length - offset == prefaceLen) {
						responsePrefaceDone = true;
					}
					return;
				} else {
					responsePrefaceLen += prefaceLen;
					responsePrefaceDone = true;
				}
			}
		}

		super.parseRespData(seq, startTime, endTime, data, offset + prefaceLen);
	}

	private Http2Stream createStream(boolean isRequest, int seq, long startTime, long endTime, int streamId) {
		// Requests decode with requestDecoder and responses with responseDecoder, so each HPACK
		// dynamic table sees only its own direction's header blocks.
		HpackDecoder decoder = isRequest?requestDecoder:responseDecoder;
		return new Http2Stream(isRequest, decoder, startTime, endTime, seq, streamId);
	}

	@Override
	public FrameSource createParser(long startTime, long endTime, int seq) {
		// The frame parser gets the connection's message count only while the handler is enabled;
		// otherwise it gets 0.
		if(isEnabled()) {
			return new Http2FrameParser(startTime, endTime, getConnection().getMessageCount(), seq);
		} else {
			return new Http2FrameParser(startTime, endTime, 0, seq);
		}
	}

	public MessageInfo createFrame(boolean isRequest, FrameSource msg) {
		if(msg == null) {
			return null;
		} else {
			return createStream(isRequest, msg.getSeq(), msg.getStartTime(), msg.getEndTime(), msg.getStreamId());
		}
	}


	@Override
	public MessageInfo handleFrame(boolean isRequest, FrameSource msg) {
		// Frames that are null or not valid are dropped, and no message is created for them.
		if(msg == null || !msg.isValid()) {
			return null;
		}
		
		// Requests are grouped in getFrames() and responses in getOutFrames(). Appending a new
		// message here lets later frames with the same stream id find it.
		List<MessageInfo> frames = isRequest?getFrames():getOutFrames();
		MessageInfo info = findMatch(msg, frames);
		if(info == null) {
			info = createFrame(isRequest, msg);
			frames.add(info);
		}
		info.addFrame(msg);
		return info;
	}

	public MessageInfo findMatch(FrameSource msg, List<MessageInfo> frames) {

		if(msg == null || frames == null) {
			return null;
		}
		
		for(MessageInfo f : frames) {
			int streamId = msg.getStreamId();
			// For stream id 0 or below, finished messages are skipped, so such a frame joins the
			// first unfinished message with the same id. For a positive id, the first entry with
			// that id is returned whether it is finished or not.
			if(streamId<=0 && f.isFinished()) {
				continue;
			} else if(streamId == f.getStreamId()) {
				return f;
			}
		}
		
		return null;
	}	
}
