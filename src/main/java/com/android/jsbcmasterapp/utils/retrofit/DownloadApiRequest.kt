/*
 * Downloads a file by URL with Retrofit over an OkHttp client with 5-second connect and read
 * timeouts, then saves it and opens the Android package installer for it. download builds the
 * client and call, keeps the call in a field so cancel can abort it, and enqueues a
 * DownloadCallback. On a response, the callback saves the body on a new thread and reports
 * progress through OnDownloadListener. It then installs at once when isForce is true, or first
 * asks through the host activity's install dialog.
 */
package com.android.jsbcmasterapp.utils.retrofit

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.support.v4.content.FileProvider

import com.android.jsbcmasterapp.utils.retrofit.config.SSLSocketClient

import java.io.File
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class DownloadApiRequest {
    /**
     * Receives a completion flag, the total and the current count, passed on in order from the
     * save step's triple.
     */
    interface OnDownloadListener {
        fun onDownload(isComplate: Boolean, total: Long, current: Long)
    }

    /**
     * Set only by download, and each call replaces it, so cancel reaches only the latest request.
     */
    lateinit var call: Call<ResponseBody>

    fun download(
            context: Activity,
            fileUrl: String,
            isForce: Boolean,
            listener: OnDownloadListener
    ) {
        val client = OkHttpClient.Builder()
        // The !! throws if the factory lookup returns null, before any request is built.
        val factory = SSLSocketClient.getSSLSocketFactory(context)!!
        client.sslSocketFactory(factory, SSLSocketClient.getTrustManager()).hostnameVerifier(SSLSocketClient.getHostnameVerifier())
        client.connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS)
        call = Retrofit.Builder()
                .baseUrl("https://www.baidu.com")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(client.build())
                .build().create(ApiService::class.java).downloadFile(fileUrl)
        call.enqueue(DownloadCallback(this, context, fileUrl, listener, isForce))
    }

    private class DownloadCallback(
            private val request: DownloadApiRequest,
            private val context: Activity,
            private val fileUrl: String,
            private val listener: OnDownloadListener,
            private val isForce: Boolean
    ) : Callback<ResponseBody> {

        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            // On Android, Retrofit delivers callbacks on the main thread, so saving runs on a new
            // thread, and listener progress calls arrive on that thread too.
            Thread(Runnable {
                val fileName = FileUtil.getFileByFilePathOrNull(fileUrl, true)?.absolutePath
                        ?: ""
                val saved = saveFileChina(context, response.body(), fileName) {
                    listener.onDownload(it.first, it.second, it.third)
                }
                // Install happens only after a successful save; otherwise a failure toast is
                // shown.
                if (saved) {
                    if (isForce) {
                        request.install(context, fileName)
                    } else {
                        (context as? BaseActivity)?.showInstallDialog(fileName) {
                            request.install(context, fileName)
                        }
                    }
                } else {
                    (context as? BaseActivity)?.showToast("下载失败")
                }
            }).start()
        }

        /**
         * Network failures and cancellations only produce a toast; the listener is never called
         * here.
         */
        override fun onFailure(call: Call<ResponseBody>, t: Throwable?) {
            (context as? BaseActivity)?.showToast(t?.message ?: "下载失败")
        }
    }

    fun install(context: Activity, filePath: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            val file = File(filePath)
            // From API 24, exposing a file URI to another app throws, so a FileProvider content
            // URI with a read grant is handed to the installer instead.
            if (Build.VERSION.SDK_INT >= 24) { //7.0以上的系统
                val uri = FileProvider.getUriForFile(
                        context,
                        context.packageName + ".fileProvider",
                        file
                )
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.setDataAndType(uri, "application/vnd.android.package-archive")
            } else {
                intent.setDataAndType(
                        Uri.fromFile(file),
                        "application/vnd.android.package-archive"
                )
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun cancel() {
        // The isInitialized check makes cancel a no-op when no download has started.
        if (::call.isInitialized) call.cancel()
    }
}
