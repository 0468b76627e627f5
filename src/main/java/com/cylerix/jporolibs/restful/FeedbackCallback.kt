/*
 * Logs the outcome of a feedback request that no caller waits on.
 */
package com.cylerix.jporolibs.restful

import android.util.Log
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Feedback is sent without waiting for a result, so the outcome is only logged.
 */
class FeedbackCallback : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        Log.i("FeedbackCallback", "feedback answered ${response.code()}")
        // Every HTTP status arrives here, not only success; closing the body releases the
        // connection, since nothing else reads it.
        response.body()?.close()
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        Log.w("FeedbackCallback", "feedback not sent", t)
    }
}
