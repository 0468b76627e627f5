/*
 * The Retrofit interface of the library's server offers three calls: a streamed file download from
 * any URL, the list of apps to suggest and a form-encoded feedback post.
 */
package com.cylerix.jporolibs.restful

import com.cylerix.jporolibs.entry.ApplicationEntry
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface POROService {
    @Streaming
    @GET
    fun downloadFileWithDynamicUrlSync(@Url fileUrl: String): Call<ResponseBody>

    /**
     * The leading slash resolves against the host root, so any path in the base URL is dropped.
     */
    @GET("/api/v1/mobile/app/info/")
    fun info(@Query("language") language: String, @Query("platform") platform: String,
             @Query("package") packageName: String): Call<List<ApplicationEntry>>

    @FormUrlEncoded
    @POST("/api/v1/mobile/app/feedback/")
    fun feedback(@Field("package") packageName: String, @Field("platform") platform: String, @Field("rating") rating: Int,
                 @Field("feedback") feedback: String, @Field("device") deviceInfo: String): Call<ResponseBody>
}
