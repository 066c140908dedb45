package com.fendator.capacitor.api

import com.fendator.capacitor.api.interceptor.AddCookieRequestInterceptor
import okhttp3.OkHttpClient
import okhttp3.Request

object FileDownloader {
    /**
     * Downloads on the calling thread; the callback gets the body's bytes, or null when the request
     * fails or the server answers with an error. The client is built per download because the
     * interceptor reads the session cookie once, when it is built.
     */
    fun downloadFile(url: String, callback: (ByteArray?) -> Unit) {
        val client = OkHttpClient.Builder().addInterceptor(AddCookieRequestInterceptor()).build()
        val bytes = try {
            // use closes the response, freeing the connection, on the success path and on the
            // error path.
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (response.isSuccessful) response.body?.bytes() else null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        // Called exactly once, on this thread and outside the try, so an exception it throws
        // reaches the caller.
        callback(bytes)
    }
}
