/*
 * Static HTTP helpers used by the parser: the lowercase method names that mark a request, the CR
 * and LF bytes the scanners compare against, status-code extraction from a status line, and
 * reading the first token of a byte stream.
 */
package com.welvilio.http;

import com.welvilio.log.LogUtil;

public final class HttpUtils
{
    // 请求方式
    public static final String[] METHODS = { "get", "post", "head", "put", "delete", "trace", "options", "connect","patch" };
    
    // http里content-type
    public static final String CONTENT_TYPE = "Content-Type".toLowerCase();

    /**
     * The parsers compare single bytes against CRLF[0] (CR) and CRLF[1] (LF).
     */
    public static byte[] CRLF = new byte[] {'\r', '\n'};
    public static byte[] HH_BYTES = new byte[] {'h','H'};

    /**
     * 提取http报文header中的statusCode
     * 
     * @param statusline
     *            状态行
     * @return
     */
    public static int parseStatusCode(String statusline)
    {
        // For "HTTP/1.1 200 OK", the loop finds "HTTP/", cuts at the first space to "200 OK" and
        // stops once no protocol text is left. The code before the next space, 200, is returned.
        // Blank input, non-numeric text, codes of 600 or more, and a line with "HTTP/" but no
        // space (whose substring call throws and is caught) all give 0.
        int statusCode = 0;
        if (statusline == null || statusline.trim().length() == 0)
        {
            return 0;
        }
        String s = statusline;
        try
        {
            /**
             * HTTP/1.1 200 OK
             */
            // 跳过协议版本部分,直到剩余内容以状态码开头
            while (true)
            {
                int index = s.indexOf("HTTP/");
                if (index == -1) {
                    index = s.indexOf("http/");
                }
                if (index >= 0)
                {
                    int statusCodeStartIndex = s.indexOf(' ');
                    s = s.substring(statusCodeStartIndex).trim();
                    continue;
                }
                else
                {
                   s = s.trim();
                }
                break;
            }
            // Only the text before the first newline is used.
            int cIndex = s.indexOf('\n');
            if (cIndex != -1)
            {
                s = s.substring(0, cIndex);
            }
            int beginIndex = s.indexOf(' ');
            String codeString;
            if (beginIndex != -1)
            {
                codeString = s.substring(0, beginIndex);
            }
            else
            {
                codeString = s.trim();
            }
            // Return only the status code.
            statusCode = Integer.parseInt(codeString);
            if (statusCode >= 600)
            {
                LogUtil.error("code:" + statusCode + "  getResponseCode Error!! " + s);
                statusCode = 0;
            }
        }
        catch (Exception e)
        {
            LogUtil.error("getResponseCode Error!! " + s);
            e.printStackTrace();
        }
        return statusCode;
    }

    /**
     * 判断字节流是否是http请求
     * 逻辑:以METHODS中的请求方式进行识别
     * @param bytes
     * @return
     */
    public static boolean isHttpMethod(byte[] bytes) 
    {
        // The token is lowercased and must equal a method name exactly, so "GET" and "Post" match
        // but "GETX" does not.
        String param = readFirstToken(bytes);
        if (param == null)
            return false;

        param = param.toLowerCase();
        for (String m : METHODS)
        {
            if (param.equals(m))
                return true;
        }

        return false;
    }

    /**
     * 先去除字节数组前面的空格(不管这些空格是否在行首)
     * 然后进行截取,直到遇到空格.
     * 截取的字符长度最多为10
     * @param bytes 字节流
     * @return
     */
    public static String readFirstToken(byte[] bytes)
    {
        if (bytes == null)
        {
            return null;
        }

        // Skips leading spaces and tabs, then copies bytes until the next space or tab, at most
        // 10. CR and LF are not separators, so they stay in the token. Null is returned for null
        // input or input made only of spaces and tabs.
        byte[] myBytes = new byte[10];

        byte aByte;
        int next = 0;
        for (int i = 0; i < bytes.length; i++)
        {
            aByte = bytes[i];
            if (aByte != ' ' && aByte != '\t') // 32 space , 9 tab
            {
                myBytes[next] = aByte;
                next++;
                if (next >= myBytes.length)
                {
                    break;
                }
            }
            else if (next > 0)
            {
                break;
            }
        }

        if (next > 0)
        {
            byte[] copy = new byte[next];

            System.arraycopy(myBytes, 0, copy, 0, next);
            return new String(copy);
        }
        return null;
    }
}
