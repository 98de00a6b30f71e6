package com.android.jsbcmasterapp.utils.retrofit;

import android.content.Context;
import android.net.Uri;

import com.android.jsbcmasterapp.Res;

import java.io.File;

/**
 * Where DownloadApiRequest keeps a downloaded file: the app's external files folder "download"
 * (the app's own files folder when there is no external storage), under the last path segment of
 * the download address. These are the folders that res/xml/file_paths.xml shares.
 */
public class FileUtil {

    /**
     * The local file for path (a download address or a file name); null when no name can be
     * taken from it. With create, the folder is made.
     */
    public static File getFileByFilePathOrNull(String path, boolean create) {
        if (path == null) {
            return null;
        }
        String name = Uri.parse(path).getLastPathSegment();
        if (name == null || name.length() == 0) {
            return null;
        }
        Context context = Res.getContext();
        File dir = context.getExternalFilesDir("download");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "download");
        }
        if (create && !dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return new File(dir, name);
    }
}
