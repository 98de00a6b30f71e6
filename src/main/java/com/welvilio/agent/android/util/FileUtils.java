package com.welvilio.agent.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * File, JSON and small text helpers of the SDK.
 */
public class FileUtils {
    /**
     * Separates a Base64 value from its time in stored crash entries. Used as a split() regex, so
     * it holds no regex metacharacter, no Base64 character and no line break.
     */
    public static final String SEPARATOR = "@@";

    /** The diagnostic log file that writeLog appends to, in the app's files dir. */
    public static final String LOG_FILE = "welvilio_log.txt";

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Gson GSON = new Gson();

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isDigits(String text) {
        if (isEmpty(text)) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when a and b share an element that is not in excluded.
     */
    public static boolean hasCommonElement(String[] a, String[] b, String[] excluded) {
        if (a == null || b == null) {
            return false;
        }
        List<String> skip = excluded == null ? Arrays.<String>asList() : Arrays.asList(excluded);
        List<String> other = Arrays.asList(b);
        for (String item : a) {
            if (item != null && !skip.contains(item) && other.contains(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves relative against base; null when either does not parse.
     */
    public static String resolveUrl(String base, String relative) {
        try {
            return new URL(new URL(base), relative).toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        if (context == null || permission == null) {
            return false;
        }
        try {
            return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable e) {
            return false;
        }
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    /**
     * JSON of object as bytes; utf8 selects UTF-8, otherwise the platform charset.
     */
    public static byte[] toJsonBytes(Object object, boolean utf8) {
        String json = toJson(object);
        return utf8 ? json.getBytes(UTF8) : json.getBytes();
    }

    /**
     * Parses json into an instance of type; null for empty or malformed text.
     */
    public static Object fromJson(String json, Class<?> type) {
        if (isEmpty(json)) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        } catch (Throwable e) {
            return null;
        }
    }

    public static Object parseJson(String json, Class<?> type) {
        return fromJson(json, type);
    }

    /**
     * Pretty-prints JSON text; text that is not JSON comes back unchanged.
     */
    public static String formatJson(String json) {
        if (isEmpty(json)) {
            return json;
        }
        try {
            return new GsonBuilder().setPrettyPrinting().create()
                    .toJson(JsonParser.parseString(json));
        } catch (Throwable e) {
            return json;
        }
    }

    /**
     * Writes content to fileName in the app's files dir, replacing it.
     */
    public static boolean write(Context context, String fileName, String content) {
        return writeFile(context, fileName, content, false);
    }

    /**
     * The text of fileName in the app's files dir, or null when it does not exist.
     */
    public static String read(Context context, String fileName) {
        if (context == null) {
            return null;
        }
        File file = new File(context.getFilesDir(), fileName);
        if (!file.exists()) {
            return null;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), UTF8));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(line);
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        } finally {
            closeQuietly(reader);
        }
    }

    public static boolean delete(Context context, String fileName) {
        if (context == null) {
            return false;
        }
        return new File(context.getFilesDir(), fileName).delete();
    }

    /**
     * Appends a time-stamped diagnostic entry to LOG_FILE.
     */
    public static void writeLog(Context context, String text) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        writeFile(context, LOG_FILE, time + " " + text + "\n", true);
    }

    private static boolean writeFile(Context context, String fileName, String content, boolean append) {
        if (context == null || fileName == null) {
            return false;
        }
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(
                    new FileOutputStream(new File(context.getFilesDir(), fileName), append), UTF8);
            writer.write(content == null ? "" : content);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            closeQuietly(writer);
        }
    }

    /**
     * The last lines of this process's logcat, or null when logcat cannot be read.
     */
    public static String readLogcat(int lines) {
        BufferedReader reader = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[] {"logcat", "-d", "-t", String.valueOf(lines),
                    "--pid=" + android.os.Process.myPid()});
            reader = new BufferedReader(new InputStreamReader(process.getInputStream(), UTF8));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            return sb.toString();
        } catch (Throwable e) {
            return null;
        } finally {
            closeQuietly(reader);
            if (process != null) {
                process.destroy();
            }
        }
    }

    public static void showMessage(final Context context, final String message) {
        if (context == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void showToast(String message) {
        showMessage(ContextHolder.getContext(), message);
    }
}
