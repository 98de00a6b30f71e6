/*
 * Keeps custom crash logs in a private SharedPreferences file, one entry per crash keyed by a
 * random UUID, until upload. saveCrash turns a DefinedCrashLogBean into JSON, encodes it with
 * CodecUtils, and stores it as Base64 followed by FileUtils.SEPARATOR and the save time in ms.
 * loadCrashes splits each entry back into bytes and time, and deleteCrash removes an entry by its
 * key. The public methods are synchronized on the single instance, and the storage methods do
 * nothing while ContextHolder has no context.
 */
package com.welvilio.action;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.welvilio.agent.android.comm.data.DefinedCrashLogBean;
import com.welvilio.agent.android.util.CodecUtils;
import com.welvilio.agent.android.util.ContextHolder;
import com.welvilio.agent.android.util.FileUtils;
import com.welvilio.base.AgentConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The custom crash logs the app records, kept in preferences until they were uploaded (each
 * entry: the encoded log, the separator, the time it was saved in ms).
 */
public class CrashStore {

    /**
     * Entries stored under another file name would not be read back.
     */
    static final String STORE_NAME = "WelvilioDefinedCrashStore";

    static class CrashRecord {
        String id;
        long savedTime;
        byte[] content;
    }

    private static final CrashStore instance = new CrashStore();

    /** Ids handed out for upload, deleted once the upload was answered. */
    final Set<String> reportedCrashIds = new HashSet<>();

    static CrashStore getInstance() {
        return instance;
    }

    private CrashStore() {
    }

    /**
     * Null until ContextHolder has a context; callers treat this as nothing stored.
     */
    private SharedPreferences prefs() {
        Context context = ContextHolder.getContext();
        return context == null ? null : context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    public synchronized boolean saveCrash(String event, String id, String content) {
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            return false;
        }
        DefinedCrashLogBean bean = new DefinedCrashLogBean();
        // A fresh UUID is the preference key, so two crashes with the same id never overwrite each
        // other.
        bean.mCrashId = UUID.randomUUID().toString();
        bean.mId = id;
        bean.mEvent = event;
        bean.mContent = content;
        bean.mCrashTimeUs = AgentConfig.currentTimeUs();
        byte[] data = CodecUtils.encode(FileUtils.toJson(bean));
        String value = Base64.encodeToString(data, Base64.NO_WRAP) + FileUtils.SEPARATOR + System.currentTimeMillis();
        // commit writes synchronously and its result is returned, so false means the crash was not
        // stored.
        return prefs.edit().putString(bean.mCrashId, value).commit();
    }

    public synchronized List<CrashRecord> loadCrashes() {
        List<CrashRecord> records = new ArrayList<>();
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            return records;
        }
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // Only String values can be entries; anything else in the file is skipped.
            if (!(entry.getValue() instanceof String)) {
                continue;
            }
            // String.split takes SEPARATOR as a regular expression. Entries not giving exactly two
            // parts are skipped but stay in the preferences.
            String[] parts = ((String) entry.getValue()).split(FileUtils.SEPARATOR);
            if (parts.length != 2) {
                continue;
            }
            try {
                CrashRecord record = new CrashRecord();
                record.id = entry.getKey();
                // content is still the CodecUtils-encoded bytes, not JSON.
                record.content = Base64.decode(parts[0], Base64.NO_WRAP);
                // A bad Base64 or time drops the entry from the result without deleting it from
                // storage.
                record.savedTime = Long.parseLong(parts[1]);
                records.add(record);
            } catch (Exception e) {
                // a damaged entry is left out
            }
        }
        return records;
    }

    public synchronized void deleteCrash(String id) {
        SharedPreferences prefs = prefs();
        // A null id or missing context removes nothing.
        if (prefs != null && id != null) {
            prefs.edit().remove(id).commit();
        }
    }

    public synchronized void markReported(String id) {
        reportedCrashIds.add(id);
    }
}
