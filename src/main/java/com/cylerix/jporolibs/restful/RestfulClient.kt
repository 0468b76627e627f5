/*
 * A fresh Retrofit service with a Gson converter is built on each call, so an endpoint change
 * applies to the next request.
 */
package com.cylerix.jporolibs.restful

import android.content.Context
import com.cylerix.jporolibs.config.POROConfigs
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RestfulClient {
    /**
     * A service on the current endpoint, or null when the endpoint is not a valid URL.
     */
    fun getClient(context: Context): POROService? {
        return try {
            // baseUrl throws IllegalArgumentException for a malformed URL, or for one whose path
            // lacks a trailing slash.
            Retrofit.Builder()
                    .baseUrl(POROConfigs.getEndpoint(context))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(POROService::class.java)
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
