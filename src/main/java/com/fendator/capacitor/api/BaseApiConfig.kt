/*
 * Names the slug and backend URL that an API configuration provides.
 */
package com.fendator.capacitor.api

interface BaseApiConfig {
    val slug: String
    val backendUrl: String
}
