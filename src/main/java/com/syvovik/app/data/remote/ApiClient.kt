package com.syvovik.app.data.remote

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    // Key sent by ApiKeyInterceptor with every request
    private const val API_KEY = "YOUR_API_KEY"

    // Base server URL, also used for absolute media paths; the "syvovik.api.url" system property
    // points it at another server (for example the stand-in API on this machine)
    val SERVER_BASE_URL = System.getProperty("syvovik.api.url") ?: "http://10.0.2.2:8000/"

    /**
     * Retrofit needs baseUrl to end in "/", and ApiService paths resolve under "api/".
     */
    private val BASE_URL = SERVER_BASE_URL + "api/"

    /**
     * The interceptor runs on every call, including login and register, which send no
     * Authorization header.
     */
    private val client = OkHttpClient.Builder()
        .addInterceptor(ApiKeyInterceptor(API_KEY))
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    val apiService: ApiService = retrofit.create(ApiService::class.java)

    /**
     * Blank or null gives "". Anything starting with "http" is returned as is. Otherwise
     * "img/a.png" becomes SERVER_BASE_URL + "img/a.png".
     */
    fun getFullImageUrl(path: String?): String {
        if (path.isNullOrBlank()) return ""
        if (path.startsWith("http")) return path
        return SERVER_BASE_URL + path
    }
}
