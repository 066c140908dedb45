/*
 * OkHttp interceptor that adds a session cookie header and a derived app header to requests whose
 * URL starts with the CookieProvider domain, and passes every other request through unchanged. The
 * header values are taken from CookieProvider once, when the interceptor is constructed, and are
 * not re-read for each request.
 */
package com.fendator.capacitor.api.interceptor

import androidx.annotation.Keep
import com.fendator.capacitor.util.cookies.CookieProvider
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

@Keep
class AddCookieRequestInterceptor : Interceptor {

    companion object {

        private const val HEADER_COOKIE = "cookie"
        private const val HEADER_FENDATOR_APP = "fendator-app"

        val cookieHeader: Pair<String, String>
            get() = HEADER_COOKIE to CookieProvider.sessionCookie

        /**
         * For a cookie such as "a_b_c=xyz", the text before the first '=' is "a_b_c", and its last
         * '_'-separated piece, "c", becomes the value; with no '=' or '_' the whole string is
         * used.
         */
        val fendatorAppHeader: Pair<String, String>
            get() = HEADER_FENDATOR_APP to CookieProvider.sessionCookie.split("=").first().split("_")
                .last()
    }

    private val cookieHeader: Pair<String, String> = Companion.cookieHeader
    private val fendatorAppHeader: Pair<String, String> = Companion.fendatorAppHeader

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        return if (isThirdPartyRequest(request)) {
            chain.proceed(request)
        } else {
            // header() replaces any existing header with the same name instead of adding a second
            // one.
            val updatedRequest = request
                .newBuilder()
                .header(cookieHeader.first, cookieHeader.second)
                .header(fendatorAppHeader.first, fendatorAppHeader.second)
                .build()

            chain.proceed(updatedRequest)
        }
    }

    private fun isThirdPartyRequest(request: Request): Boolean {
        val domain = CookieProvider.domain

        // request.url.toString() begins with the scheme, so only a domain value that includes its
        // scheme prefix can match.
        return !request.url.toString().startsWith(domain)
    }
}
