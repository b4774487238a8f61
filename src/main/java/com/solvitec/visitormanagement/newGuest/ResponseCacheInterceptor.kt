/*
 * Rewrites response caching headers so that responses which forbid or lack caching can still be
 * stored; OkHttp calls intercept once for each network response.
 */
package com.solvitec.visitormanagement.newGuest

import okhttp3.Interceptor
import okhttp3.Response

internal class ResponseCacheInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {

        var originalResponse = chain.proceed(chain.request())
        val cacheControl = originalResponse.header("Cache-Control")

        // Responses that already allow caching are passed through unchanged
        if (cacheControl != null &&
            !cacheControl.contains("no-store") &&
            !cacheControl.contains("no-cache") &&
            !cacheControl.contains("must-revalidate") &&
            !cacheControl.contains("max-age=0")){
            return originalResponse
        }
        // A missing or restrictive header becomes public with max-age 50000 seconds, about 13.9
        // hours.
        originalResponse = originalResponse.newBuilder()
            .header("Cache-Control", "public, max-age=" + 50000)
            .build()
        return originalResponse
    }
}
