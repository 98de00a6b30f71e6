/*
 * Writes each DNS and socket capture event as one text line in its own file under the app's files
 * directory. saveDnsEvent and saveSocketEvent build the line; append writes it under the instance
 * lock, so lines from different threads do not interleave. The config given to update is only
 * stored and returned by getConfig; these writers do not read it.
 */
package com.welvilio.agent.android.net.backup;

import android.content.Context;

import com.welvilio.agent.android.util.ContextHolder;
import com.welvilio.net.format.DnsEventData;
import com.welvilio.net.format.SocketEventData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Debug-mode backup of the raw capture events: one text line per event, appended to
 * files/welvilio_backup/{dns,socket}.log of the app; a file is started again once it passes
 * MAX_FILE_BYTES.
 */
public final class BackupManager {

    /** When true, results leave out their network state. */
    public static boolean disabled = false;

    /**
     * This is 1 MiB. Once a file has reached this length, the next append opens it truncated, so
     * the file restarts with that one line.
     */
    static final long MAX_FILE_BYTES = 1024 * 1024;

    /**
     * Only this many content bytes go into a socket line, while len still reports the full length.
     */
    static final int MAX_CONTENT_BYTES = 256;

    private static final BackupManager INSTANCE = new BackupManager();

    /**
     * volatile, so a config set by update on one thread is seen by getConfig on another.
     */
    private volatile Object config;

    private BackupManager() {
    }

    public static BackupManager getInstance() {
        return INSTANCE;
    }

    /** Takes the current backup configuration from the agent config. */
    public void update(Object backupConfig) {
        this.config = backupConfig;
    }

    public Object getConfig() {
        return config;
    }

    public void saveDnsEvent(DnsEventData e) {
        if (e == null) {
            return;
        }
        append("dns.log", e.getStart_sec() + "." + e.getStart_usec() + " " + e.getEnd_sec() + "." + e.getEnd_usec()
                + " host=" + e.getHostname() + " ip=" + e.getIp() + " err=" + e.getErrCode() + " msg=" + e.getErrMsg()
                + " pid=" + e.getPid() + " tid=" + e.getTid() + " bg=" + e.isBackground());
    }

    public void saveSocketEvent(SocketEventData e) {
        if (e == null) {
            return;
        }
        byte[] content = e.getContent();
        String text = "";
        if (content != null) {
            // ISO-8859-1 maps each byte to one char, so binary content decodes without error.
            // Escaping CR and LF keeps an event on one line. For example, 300 bytes give len=300
            // and 256 chars of data.
            text = new String(content, 0, Math.min(content.length, MAX_CONTENT_BYTES), StandardCharsets.ISO_8859_1)
                    .replace("\r", "\\r").replace("\n", "\\n");
        }
        append("socket.log", e.getStart_sec() + "." + e.getStart_usec() + " " + e.getEnd_sec() + "." + e.getEnd_usec()
                + " type=" + e.getType() + " sock=" + e.getSocketId() + " err=" + e.getErrCode()
                + " " + e.getLocalIP() + ":" + e.getLocalPort() + "->" + e.getRemoteIP() + ":" + e.getRemotePort()
                + " pid=" + e.getPid() + " tid=" + e.getTid() + " len=" + (content == null ? 0 : content.length)
                + " data=" + text);
    }

    private synchronized void append(String name, String line) {
        Context context = ContextHolder.getContext();
        // Until a context is set, events are dropped without a write.
        if (context == null) {
            return;
        }
        File dir = new File(context.getFilesDir(), "welvilio_backup");
        // The directory is created on first use; if that fails, the line is dropped.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return;
        }
        File file = new File(dir, name);
        boolean append = file.length() < MAX_FILE_BYTES;
        try (FileOutputStream out = new FileOutputStream(file, append)) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // a backup that cannot be written is skipped; capture goes on
        }
    }
}
