/*
 * OkHttp interceptor that stamps every request with a fixed X-App-Version header and, when the
 * token store returns an access token, a Bearer Authorization header.
 */
package com.welromex.dbs.tv.data.network

import com.welromex.dbs.tv.data.TokenStore
import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(private val tokenStore: TokenStore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val token = tokenStore.getAccessToken()
        val request = chain.request().newBuilder().apply {
            header("X-App-Version", "1.4.2")
            if (token != null) header("Authorization", "Bearer $token")
        }.build()
        return chain.proceed(request)
    }
}
