/*
 * Caches the WebView cookies for one domain and picks out the session cookie tied to a slug.
 * loadCookies must run first; until then the domain and slug are empty and no cookies are held.
 */
package com.fendator.capacitor.util.cookies

import android.webkit.CookieManager

object CookieProvider {
    private var cookies: List<String> = emptyList()
    var domain: String = ""
        private set
    private var slug: String = ""

    private const val PREFIX_OLD_STAGE_SESSION = "sid_testDE"
    private const val PREFIX_SESSION = "sid_"
    private const val DELIMITER = ";"

    fun loadCookies(domain: String, slug: String) {
        CookieProvider.domain = domain
        this.slug = slug
        // A missing cookie string becomes an empty list entry, so sessionCookie then is
        // "".
        cookies = getCookiesText(domain)
            .split(DELIMITER)
            .map { it.trim() }
            .filterNot { it.startsWith(PREFIX_OLD_STAGE_SESSION) }
    }

    /**
     * Returns the whole entry, for example "sid_x_abc=1" for slug "abc", or "" when nothing
     * matches.
     */
    val sessionCookie: String get() {
        return cookies.find {
            it.startsWith(PREFIX_SESSION) && it.contains("_${slug}=")
        } ?: ""
    }

    private fun getCookiesText(domain: String): String =
        CookieManager.getInstance().getCookie(domain) ?: ""

    fun getSlug(): String {
        return slug
    }
}
