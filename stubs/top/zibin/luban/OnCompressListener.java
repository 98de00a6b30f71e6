// Stand-in for Luban's (top.zibin.luban, not served) compress listener, written from its callers:
// onStart before the work, then onSuccess with the compressed file or onError, all on the main thread.
package top.zibin.luban;

import java.io.File;

public interface OnCompressListener {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
