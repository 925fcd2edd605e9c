/*
 * Minimal asynchronous image loader for channel logos. Bitmaps are fetched with OkHttp on a small
 * thread pool, decoded, kept in an in-memory LRU cache, and posted back to the view only if the
 * view still wants the same URL; the URL is stored in the view's tag, so a recycled row never
 * shows another channel's logo. A failed load leaves the image empty.
 */
package com.cyvidex.iptv.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.widget.ImageView
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

object ImageLoader {

    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    private val pool = Executors.newFixedThreadPool(3) { r ->
        Thread(r, "image-loader").apply { isDaemon = true }
    }

    // 以 KB 计的内存缓存，上限为最大堆的 1/16。
    private val cache = object : LruCache<String, Bitmap>(
        (Runtime.getRuntime().maxMemory() / 1024 / 16).toInt(),
    ) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }

    fun load(url: String?, view: ImageView) {
        view.tag = url
        if (url.isNullOrBlank()) {
            view.setImageDrawable(null)
            return
        }
        cache.get(url)?.let {
            view.setImageBitmap(it)
            return
        }
        view.setImageDrawable(null)
        pool.execute {
            val bmp = runCatching { fetch(url) }.getOrNull() ?: return@execute
            cache.put(url, bmp)
            view.post { if (view.tag == url) view.setImageBitmap(bmp) }
        }
    }

    private fun fetch(url: String): Bitmap? {
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", "AkiraIPTV/1.0 (Android)")
            .build()
        val bytes = client.newCall(req).execute().use {
            if (!it.isSuccessful) return null
            it.body?.bytes()
        } ?: return null
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }
}
