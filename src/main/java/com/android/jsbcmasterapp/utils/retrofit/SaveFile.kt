package com.android.jsbcmasterapp.utils.retrofit

import android.app.Activity
import okhttp3.ResponseBody
import java.io.File
import java.io.FileOutputStream

/**
 * Writes body to the file fileName and reports Triple(done, total, current) on the main thread of
 * context: total is the body's content length, current the bytes written so far. The last report
 * has done = true. Returns true when the whole body was written.
 */
fun saveFileChina(
        context: Activity,
        body: ResponseBody?,
        fileName: String,
        progress: (Triple<Boolean, Long, Long>) -> Unit
): Boolean {
    if (body == null || fileName.isEmpty()) return false
    val total = body.contentLength()
    var current = 0L
    var lastPercent = -1L
    val ok = try {
        body.byteStream().use { input ->
            FileOutputStream(File(fileName)).use { output ->
                val buffer = ByteArray(8192)
                while (true) {
                    val n = input.read(buffer)
                    if (n == -1) break
                    output.write(buffer, 0, n)
                    current += n
                    // One report per percent, so the main thread is not flooded.
                    val percent = if (total > 0) current * 100 / total else current / 8192
                    if (percent != lastPercent) {
                        lastPercent = percent
                        val report = Triple(false, total, current)
                        context.runOnUiThread { progress(report) }
                    }
                }
                output.flush()
            }
        }
        true
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
    val last = Triple(true, total, current)
    context.runOnUiThread { progress(last) }
    return ok && (total < 0 || total == current)
}
