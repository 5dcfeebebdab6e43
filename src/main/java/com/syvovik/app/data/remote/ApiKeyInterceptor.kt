package com.syvovik.app.data.remote

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the app's API key to every request.
 */
class ApiKeyInterceptor(private val apiKey: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header("X-API-KEY", apiKey).build())
}
