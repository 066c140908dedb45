package com.fendator.capacitor.util.cookies

import coil.Coil
import coil.ImageLoader

import com.getcapacitor.Plugin
import com.fendator.capacitor.api.BackendUrlConfig
import com.fendator.capacitor.api.BaseApiConfig
import com.fendator.capacitor.api.interceptor.AddCookieRequestInterceptor

import okhttp3.OkHttpClient

/**
 * Without apiConfig the backend URL and slug come from the bridge config.
 */
fun Plugin.loadCookies(apiConfig: BaseApiConfig? = null) {
    val config = apiConfig ?: BackendUrlConfig(this.bridge.config)
    CookieProvider.loadCookies(
        domain = config.backendUrl,
        slug = config.slug
    )
    // recreate image loader with new cookies
    val newImageLoader = recreateImageLoaderWithLatestCookies(getCurrentImageLoader())
    // The loader is replaced after the cookies load so its interceptor sends the new session.
    setNewImageLoader(newImageLoader)
}

fun Plugin.getCurrentImageLoader(): ImageLoader {
    return Coil.imageLoader(activity)
}

fun setNewImageLoader(imageLoader: ImageLoader) {
    Coil.setImageLoader(imageLoader)
}

/**
 * The cookies are easiest added to every request interceptor. So we create an OkHttpClient with this interceptor here.
 * Then we need to apply this new OkHttpClient to our ImageLoader.
 */
fun recreateImageLoaderWithLatestCookies(currentImageLoader: ImageLoader) = currentImageLoader.newBuilder()
    // every time the request interceptor gets executed, you get the latest cookies (not like in an image fetcher, where it would start with a static header value)
    .okHttpClient(OkHttpClient.Builder().addInterceptor(AddCookieRequestInterceptor()).build())
    .build()
