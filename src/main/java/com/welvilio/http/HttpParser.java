/*
 * Parses HTTP/1.x messages one captured buffer at a time, keeping a numeric state from
 * ParsedMessage across calls. parse dispatches on that state: states 0-4 scan header bytes up to
 * the blank line and cache them across buffers. Once the header is complete, the cached text is
 * split into lines; the start line goes to a subclass, and named headers set the length, chunked,
 * trailer and connection flags. The body is then skipped, either by counting Content-Length bytes
 * (state 6) or through the chunked states 7-14, and state -1 marks the end. Only header bytes are
 * kept, for getRawData.
 */
package com.welvilio.http;

import com.welvilio.buffer.ByteBuffer;
import com.welvilio.log.LogUtil;
import com.welvilio.frame.ParsedMessage;
import com.welvilio.session.TcpConnection;

import java.util.Queue;

public abstract class HttpParser extends ParsedMessage
{

    /**
     * Collects raw header bytes across buffers until the blank line; it is parsed once and kept
     * for getRawData.
     */
    private ByteBuffer headerBuffer = new ByteBuffer();

    private int contentLength = 0; // 根据Content-Length获取长度

    private int consumedLength = 0; // 已经消费的Content-Length大小

    private boolean chunked = false; // 是否使用chunked模式,从Transfer-Encoding中获取

    private boolean hasTrailer = false; // 从Trailer头中获取是否有尾部

    private ByteBuffer chunkBuffer = new ByteBuffer(); // chunked模式下缓存头部中的chunked长度

    private boolean headerParsed = false; // 标识当前报文的头是否已经解析

    private boolean connectionClose = false; // 从Connection中获取是否关闭该链接

    private int code = 0; // 返回码

    private TcpConnection connection;

    /**
     * Bytes of the current chunk still to skip. CR and LF bytes inside chunk data also count
     * toward it.
     */
    int chunkRemaining = 0;

    public HttpParser(TcpConnection connection, long startTime, long endTime, int messageCount, int dataLength, int seq)
    {
        super(startTime, endTime, messageCount, dataLength, seq, (byte) 1);
        this.connection = connection;
    }

    /**
     * 解析头部. 状态1: 行内; 2: 行尾CR; 3: 行尾CRLF; 4: 空行的CR
     */
    public int parseHeaders(byte[] buf, int pos)
    {
        // Returns the position after the last byte consumed. For "GET / HTTP/1.1\r\n\r\n", G in
        // state 0 sets start and state 1, CR gives 2, LF gives 3, CR gives 4, and the final LF
        // completes the header. An LF in state 1 goes straight to 4, so LF-only line endings also
        // finish at the blank line.
        int len = buf.length;
        int start = pos;

        while (pos < len)
        {
            // pos is advanced before the byte is examined, so at the blank line pos - start
            // includes the final LF.
            byte b = buf[pos++];
            // A CR or LF in state 0 changes nothing, so blank lines before a message are skipped.
            if (b == HttpUtils.CRLF[0])
            {
                if (getState() == 1)
                {
                    setState((byte) 2);
                }
                else if (getState() == 3)
                {
                    setState((byte) 4);
                }
            }
            else if (b == HttpUtils.CRLF[1])
            {
                if (getState() == 2)
                {
                    setState((byte) 3);
                }
                else if (getState() == 4)
                {
                    // Runs once per message: adds this buffer's header bytes up to and including
                    // the empty line to those cached from earlier buffers, then parses the text.
                    if (!headerParsed)
                    {
                        headerParsed = true;
                        setState((byte) 5);
                        headerBuffer.appendRange(buf, pos - start, start);

                        parseHeaderBlock();
                    }

                    // With a chunked or positive-length body that does not answer a HEAD request,
                    // the body is parsed from the same buffer; otherwise the message ends here.
                    if (needsBody() && !isHeadResponse())
                    {
                        pos = parseBody(buf, pos);
                    }
                    else
                    {
                        // For a response with no body, the bytes left in the buffer are counted as
                        // consumed; a request returns the position after its header, so the caller
                        // keeps the rest.
                        if (len > pos && this instanceof HttpResponseMessage)
                        {
                            // 丢弃响应头之后剩余的脏数据
                            LogUtil.error("HttpTransferData--------------响应数据中有脏数据,丢弃该buffer中剩余的字节大小:"
                                      + (len - pos));
                            pos = len;
                        }

                        setState((byte) -1);
                    }
                    // Stops after one message, so following bytes are not read as part of this
                    // header.
                    break;
                }
                else if (getState() == 1)
                {
                    setState((byte) 4);
                }
            }
            else
            {
                if (getState() == 0)
                {
                    start = pos - 1; // the header starts at its first byte other than CR or LF
                }
                setState((byte) 1);
            }
        }

        // A header not yet ended keeps its bytes so far for the next buffer.
        if (getState() >= 1 && getState() <= 4)
        {
            // States 5 and above are excluded because the completed header was already appended
            // when the blank line was reached.
            headerBuffer.appendRange(buf, pos - start, start);
        }
        return pos;
    }

    /**
     * HEAD响应无body.
     * 
     * @return
     */
    private boolean isHeadResponse()
    {
        // Decided by the newest entry in the connection's request queue: true only when it is an
        // HttpRequest whose method equals "head" (METHODS[2]) ignoring case. A null or empty
        // queue, another message type, or an exception gives false. The queue is copied to an
        // array so its last element can be read.
        Queue<ParsedMessage> queue = this.connection.getRequestQueue();
        if (queue != null)
        {
            int size = queue.size();
            if (size > 0)
            {
                try
                {
                    Object[] array = queue.toArray();
                    ParsedMessage message = (ParsedMessage) array[size - 1];
                    if (message instanceof HttpRequest)
                    {
                        String method = ((HttpRequest) message).getMethod();
                        return method.equalsIgnoreCase(HttpUtils.METHODS[2]);
                    }
                    LogUtil.error("response HeadReq warning:" + message);
                }
                catch (Exception e)
                {
                    LogUtil.error("response HeadReq error:" + e);
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * 获取请求头中的Content-Length
     * 
     * @param line
     * @return
     */
    public int parseContentLength(String line)
    {
        // The name is matched without regard to case. "Content-Length: 512" gives 512; a missing or
        // unparsable value gives 0, which setContentLength ignores.
        String prefix = null;
        if (line == null)
        {
            return 0;
        }
        else if (line.regionMatches(true, 0, "Content-Length", 0, 14))
        {
            String[] str = line.split(":");
            if (str.length >= 2)
            {
                prefix = str[1].trim();
            }
        }
        else if (line.startsWith("cl:"))
        {
            // A lowercase "cl:" name, matched with case, is read the same way. Only the field
            // between the first and second colon is parsed.
            String[] str = line.split(":");
            if (str.length >= 2)
            {
                prefix = str[1].trim();
            }
        }

        if (prefix != null)
        {
            try
            {
                return Integer.parseInt(prefix);
            }
            catch (Exception ex)
            {
                LogUtil.error(" parse ContentLength fail! " + line);
            }
        }

        return 0;
    }

    /**
     * 解析头的属性值, 以":"进行分割
     * 前一个是头的名称,后面是属性值(最多取两段)
     * @param line
     * @return
     */
    public static String parseHeaderValue(String line)
    {
        // Returns the trimmed text after the first colon. When there are more colons, only the
        // next two fields are rejoined, so "Host: a:80" gives "a:80" and anything after a third
        // colon is dropped. A line with no text after its colon gives null.
        if (line == null)
        {
            return null;
        }
        else
        {
            String str = null;
            String[] data = line.split(":");
            if (data.length == 2)
            {
                str = data[1].trim();
            }
            else if (data.length >= 3)
            {
                str = data[1].trim() + ":" + data[2].trim();
            }

            return str;
        }
    }

    /**
     * 直接解析第一个属性值
     * @param line
     * @return
     */
    public static String parseFirstValue(String line)
    {
        // Returns only the trimmed field between the first and second colon, or null when there is
        // none.
        if (line == null)
        {
            return null;
        }
        else
        {
            String str = null;
            String[] data = line.split(":");
            if (data.length >= 2)
            {
                str = data[1].trim();
            }

            return str;
        }
    }

    /**
     * 解析body
     * 
     * @param buf
     * @param pos
     * @return
     */
    public int parseBody(byte[] buf, int pos)
    {
        // Chunked encoding takes precedence over Content-Length. With neither, pos comes back
        // unchanged.
        if (isChunked())
        {
            pos = parseChunked(buf, pos);
        }
        else if (getContentLength() > 0)
        {
            pos = parseFixedBody(buf, pos);
        }
        return pos;
    }

    /**
     * 解析chunked
     * 		Chunked-Body   = *chunk
                     last-chunk
                     trailer
                     CRLF
                     
     * 		chunk          = chunk-size [ chunk-extension ] CRLF
                     chunk-data CRLF
     *      last-chunk     = 1*("0") [ chunk-extension ] CRLF
     * 状态7: 读取chunk长度行; 8: 长度行的CR; 9: chunk数据; 10: 数据后的CR;
     * 11/12: Trailer及其CR; 13/14: 结尾的空行
     * Trailer为尾行<p/>
     * @param bytes 
     * @param pos
     * @return
     */
    private int parseChunked(byte[] bytes, int pos)
    {
        // isDel marks one-byte steps; the bulk skip of chunk data moves pos itself. Tracing
        // "1a\r\n" + 26 data bytes + "\r\n0\r\n\r\n": the bytes "1a" go to chunkBuffer (state 7),
        // CR gives 8, and LF gives 9 with chunkRemaining 26. The data is skipped in bulk; the CR
        // after it gives 10, and LF gives 7 and clears the buffer. Then "0" with CR and LF gives
        // 13, CR gives 14, and LF gives -1.
        boolean isDel = false;
        int len = bytes.length;
        while (pos < len && !isFinished())
        {
            isDel = false;
            byte b = bytes[pos];
            if (b == HttpUtils.CRLF[0])
            {
                if (getState() == 7)
                {
                    setState((byte) 8);
                }
                else if (getState() == 9)
                {
                    // 需要判断下一个是否是换行符.
                    if (chunkRemaining <= 0)
                        setState((byte) 10);
                    else
                        chunkRemaining--;
                }
                else if (getState() == 11)
                {
                    setState((byte) 12);
                }
                else if (getState() == 13)
                {
                    setState((byte) 14);
                }

                isDel = true;
            }
            else if (b == HttpUtils.CRLF[1])
            {
                if (getState() == 8)
                {
                    setState((byte) 9);
                    // The size line is hex, so "1a" or "1a;ext=v" gives 26. Text Integer.parseInt
                    // rejects gives 0 and is handled as the last chunk.
                    chunkRemaining = HttpParser.parseChunkSize(chunkBuffer.getData());
                    // With a Trailer header, state 11 skips trailer bytes until a CRLF; 13 and 14
                    // then expect the closing CRLF.
                    if (chunkRemaining == 0)
                    {
                        if (hasTrailer)
                            setState((byte) 11);
                        else
                            setState((byte) 13);
                    }
                    else
                    {
                        LogUtil.debug("chunked size: " + chunkRemaining);
                    }
                }
                else if (getState() == 10)
                {
                    setState((byte) 7);
                    chunkBuffer.reset();
                }
                else if (getState() == 12)
                {
                    setState((byte) 13);
                }
                else if (getState() == 9)
                {
                    if (chunkRemaining > 0)
                    {
                        chunkRemaining--;
                    }
                }
                else if (getState() == 14)
                {
                    setState((byte) -1);
                }

                isDel = true;
            }
            else if (getState() == 7 || getState() == 5)
            {
                // The first size byte after the header moves state 5 to 7. Extension text after
                // ';' is also cached here and is stripped by parseChunkSize.
                chunkBuffer.appendByte(b);
                setState((byte) 7);
                isDel = true;
            }
            else if (chunkRemaining > 0)
            {
                // Skips as much of the chunk as this buffer holds. With 26 remaining and 10 bytes
                // left, 16 remain, pos becomes len, and the next buffer continues in state 9.
                int available = len - pos;
                if (chunkRemaining >= available)
                {
                    chunkRemaining -= available;
                    pos = len;
                }
                else
                {
                    pos += chunkRemaining;
                    chunkRemaining = 0;
                }
            }
            else
            { // 尾行直到结束前的字节逐个丢弃
                // This also drops stray bytes in state 9 once chunkRemaining is 0.
                isDel = true;
            }

            if (isDel)
            {
                pos++;
            }
        }
        return pos;
    }

    /**
     * chunked的长度(16进制)转换成10进制
     * <p/>
     * @param chunkedLengthBytes
     * @return
     */
    public static int parseChunkSize(byte[] chunkedLengthBytes)
    {
        // A chunk extension after ';' and surrounding whitespace are ignored. Null or unparsable
        // input is logged and gives 0.
        if (chunkedLengthBytes == null)
        {
            LogUtil.error("chunkedLengthBytes is null!!");
            return 0;
        }

        try
        {
            String size = new String(chunkedLengthBytes).split(";")[0];
            return Integer.parseInt(size.trim(), 16);
        }
        catch (Exception e)
        {
            LogUtil.error("convert chunked size error" + e);
            e.printStackTrace();
        }
        return 0;

    }

    /**
     * 解析普通的body
     * 
     * @param buf
     * @param pos
     * @return
     */
    private int parseFixedBody(byte[] buf, int pos)
    {
        // With Content-Length 100 and 40 body bytes here, 40 are consumed, the state becomes 6 and
        // pos becomes len. A next buffer of 80 bytes then consumes 60, sets state -1 and returns
        // pos at the 20 extra bytes.
        int len = buf.length;
        int available = len - pos;
        int remaining = remainingBytes();
        if (remaining > 0)
        {
            if (available < remaining)
            {
                advanceConsumed(available);
                setState((byte) 6);

                pos = len;
            }
            else
            {
                advanceConsumed(remaining);
                pos += remaining;
                setState((byte) -1);
            }
        }
        return pos;
    }

    @Override
    public int parse(byte[] bytes)
    {
        return parse(bytes, 0);
    }

    @Override
    public int parse(byte[] buf, int pos)
    {
        // Returns where this message stops in buf. That position may be below buf.length when the
        // buffer also holds the start of another message.
        if (buf == null)
        {
            return 0;
        }

        int len = buf.length;
        while (pos < len && !isFinished())
        {
            switch (getState())
            {
                // 状态0-4: 解析头部
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                {
                    pos = parseHeaders(buf, pos);
                    break;
                }

                // 状态5-14: 解析body
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                {
                    pos = parseBody(buf, pos);
                    break;
                }
            }
        }
        return pos;
    }

    /**
     * 解析缓存的头部
     */
    private void parseHeaderBlock()
    {
        // Splits on CRLF, or on bare LF when no CRLF is present. A response whose first line is
        // not an HTTP/1.1 or HTTP/1.0 status line loses its cached header, so no fields are
        // applied and the message ends with no body.
        String str = headerBuffer.asString();
        if (str == null)
        {
            return;
        }
        String[] tokens = null;
        if (str.contains("\r\n"))
            tokens = str.split("\r\n");
        else if (str.contains("\n"))
            tokens = str.split("\n");
        else
        {
            LogUtil.error("parse Header error!Http header not contains  '\\r\\n' or '\\n'.Current Header is " + str);
            return;
        }

        if (tokens == null || tokens.length == 0)
        {
            LogUtil.error("parse Header unkown exception! Current header is " + str);
            return;
        }
        if (this instanceof HttpResponseMessage)
        {// Response 判断，如果第一行不是HTTP状态行则丢弃该头
            if (tokens[0] != null)
            {
                tokens[0] = tokens[0].trim();
                if (!(tokens[0].startsWith("HTTP/1.1") || tokens[0].startsWith("HTTP/1.0")))
                {
                    headerParsed = true;
                    headerBuffer.reset();
                    return;
                }
            }
        }

        // The first line goes to the subclass; the header fields are read from index 1 on.
        parseStartLine(tokens[0]);
        parseHeaderLines(tokens);

    }

    /**
     * for lines[1] ~ lines[n]. so, i start from 1
     * 
     * @param lines
     */
    private void parseHeaderLines(String[] lines)
    {
        // A header with only a start line sets no fields.
        if (lines == null || lines.length <= 1)
        {
            LogUtil.error(" 请求头异常! " + lines);
            return;
        }

        String line;
        // Header names are matched by prefix, starting after the start line; Host, Content-Length,
        // Transfer-Encoding, Connection and Trailer without regard to case.
        for (int i = 1; i < lines.length; ++i)
        {
            line = lines[i].trim();

            if (line.regionMatches(true, 0, "Host", 0, 4))
            {
                onHostHeader(parseHeaderValue(line));
            }
            else if (line.regionMatches(true, 0, "Content-Length", 0, 14))
            {
                this.setContentLength(parseContentLength(line));
            }
            else if (line.startsWith("cl:"))
            {
                this.setContentLength(parseContentLength(line));
            }
            else if (line.regionMatches(true, 0, "Transfer-Encoding", 0, 17))
            {
                this.setTransferEncoding(parseFirstValue(line));
            }
            else if (line.regionMatches(true, 0, "Connection", 0, 10))
            {
                this.setConnection(parseFirstValue(line));
            }
            else if (line.startsWith("User-Agent"))
            {
                // User-Agent不处理
            }
            else if (line.regionMatches(true, 0, "Trailer", 0, 7))
            {
                this.setTrailer(parseFirstValue(line));
            }

        }
    }

    private boolean needsBody()
    {
        return this.isChunked() || this.getContentLength() > 0;
    }

    public int getContentLength()
    {
        return contentLength;
    }

    public void setContentLength(int contentLength)
    {
        // A zero value is ignored, so when several Content-Length lines appear, the last nonzero
        // one wins.
        if (contentLength == 0)
        {
            return;
        }
        this.contentLength = contentLength;
    }

    public void advanceConsumed(int len)
    {
        consumedLength += len;
    }

    public int remainingBytes()
    {
        // parseFixedBody only consumes while this is positive.
        return contentLength - consumedLength;
    }

    public boolean isChunked()
    {
        return chunked;
    }

    public void setTransferEncoding(String enc)
    {
        if (enc == null)
        {
            return;
        }
        // Chunked mode is on when "chunked" is the last coding, as in "chunked" or "gzip, chunked".
        chunked = enc.substring(enc.lastIndexOf(',') + 1).trim().equalsIgnoreCase("chunked");
    }

    public void setTrailer(String trailer)
    {
        // Any non-blank Trailer value makes a zero-size chunk move to state 11 instead of 13.
        if (trailer != null && trailer.trim().length() > 0)
        {
            hasTrailer = true;
        }
    }

    public void setConnection(String connection)
    {
        if (connection == null)
        {
            return;
        }
        // True when the value contains "close" ignoring case, such as "keep-alive, close".
        connectionClose = connection.toLowerCase().contains("close");
    }

    public void setCode(int code)
    {
        this.code = code;
    }

    @Override
    public int getCode()
    {
        return code;
    }

    @Override
    public String getRawData()
    {
        // Body bytes are never cached, so only header bytes are returned, cut to the first 8192
        // bytes and decoded with the default charset. The result is empty before any header byte
        // has been kept, or after a response header has been discarded.
        if (headerBuffer.getData() == null)
            return "";
        else
        {
            byte[] bytes = headerBuffer.getData();
            int length = 8192;// 数据包大小限制8k,不处理太大的
            if (bytes.length > length)
            {
                byte[] truncated = new byte[length];
                System.arraycopy(bytes, 0, truncated, 0, truncated.length);
                bytes = truncated;
            }
            return new String(bytes);
        }
    }

    /**
     * Called with the first header line once the whole header has arrived.
     */
    public abstract void parseStartLine(String line);

    /**
     * Receives the Host value; it does nothing here.
     */
    public void onHostHeader(String str)
    {
    }

    public TcpConnection getConnection()
    {
        return connection;
    }

}
