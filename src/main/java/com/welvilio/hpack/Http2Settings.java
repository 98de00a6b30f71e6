package com.welvilio.hpack;

/** HTTP/2 SETTINGS of a connection, shared by both directions' header decoders. */
public class Http2Settings {

    public static final int DEFAULT_HEADER_TABLE_SIZE = 4096;

    public int headerTableSize = DEFAULT_HEADER_TABLE_SIZE;

    public int enablePush = 1;

    public int maxConcurrentStreams = Integer.MAX_VALUE;

    public int initialWindowSize = 65535;

    public int maxFrameSize = 16384;

    public int maxHeaderListSize = Integer.MAX_VALUE;

    private int ackedHeaderTableSize = DEFAULT_HEADER_TABLE_SIZE;

    /** The peer acknowledged our SETTINGS: the announced header table size is now in force. */
    public void onSettingsAck() {
        ackedHeaderTableSize = headerTableSize;
    }

    /** Largest dynamic table size a decoder accepts in a size update. */
    int getMaxHeaderTableSize() {
        return Math.max(ackedHeaderTableSize, headerTableSize);
    }
}
