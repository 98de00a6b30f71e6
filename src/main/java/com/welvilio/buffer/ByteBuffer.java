/*
 * Holds a byte array that grows by copying. Each append builds a new array from the old contents
 * plus the new bytes. The array is null until the first append, and reset sets it back to null.
 * Readers can get the array itself, its length, a decoded string or a copied slice.
 */
package com.welvilio.buffer;

import java.io.ByteArrayOutputStream;

/**
 * byte缓冲
 */
public final class ByteBuffer
{

    private byte[] data;

    public ByteBuffer()
    {
        super();
    }

    public ByteBuffer(byte[] data)
    {
        super();
        this.data = data;
    }

    public void append(byte[] data)
    {
        if (data == null)
            return;
        appendLength(data, data.length);
    }

    public void appendLength(byte[] data, int length)
    {
        appendRange(data, length, 0);
    }

    /**
     * When offset plus length reaches the end of the source, only the bytes from offset to the end
     * are copied. For a 10-byte source, offset 4 and length 8 give a range of 12, so 6 bytes are
     * copied. A failing write, such as one with a negative offset, is printed, and the old
     * contents are kept because the assignment is never reached.
     */
    public void appendRange(byte[] data, int length, int offset)
    {
        if (data == null)
            return;
        int range = length + offset;

        try
        {
            if (range >= data.length)
                length = data.length - offset;

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            if (this.data != null)
            {
                outputStream.write(this.data, 0, this.data.length);
            }
            outputStream.write(data, offset, length);
            this.data = outputStream.toByteArray();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    public byte[] getData()
    {
        return data;
    }

    public int size()
    {
        return data != null ? data.length : 0;
    }

    public String asString()
    {
        if (data == null)
            return "";
        // Decodes with the platform default charset.
        return new String(data);
    }

    public void appendByte(byte aByte)
    {
        if (data == null)
        {
            data = new byte[1];
            data[0] = aByte;
        }
        else
        {
            byte[] bytes = new byte[data.length + 1];
            System.arraycopy(data, 0, bytes, 0, data.length);
            bytes[data.length] = aByte;
            data = bytes;

        }
    }

    public void reset()
    {
        if (data != null)
            data = null;
    }

    /**
     * The end index is exclusive, so offset 2 and end 5 return a new 3-byte array. Null is
     * returned when there is no data, when offset is negative, when end is outside 1..size, or
     * when offset is not below end.
     */
    public byte[] slice(int offset, int end)
    {
        if (this.data == null || offset < 0 || end <= 0 || end > this.data.length)
        {
            return null;
        }
        int rangeLength = end - offset;
        if (rangeLength <= 0)
        {
            return null;
        }
        byte[] bytes = new byte[rangeLength];
        System.arraycopy(this.data, offset, bytes, 0, bytes.length);

        return bytes;
    }
}
