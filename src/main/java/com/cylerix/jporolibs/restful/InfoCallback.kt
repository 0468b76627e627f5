/*
 * Turns the result of the info request into one message, with what 0, for a Handler.
 */
package com.cylerix.jporolibs.restful

import android.os.Handler
import android.os.Message
import com.cylerix.jporolibs.entry.ApplicationEntry
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Hands the apps to suggest to the handler as obj; obj is null when the request failed.
 */
class InfoCallback(private val handler: Handler) : Callback<List<ApplicationEntry>> {
    override fun onResponse(call: Call<List<ApplicationEntry>>, response: Response<List<ApplicationEntry>>) {
        // A non-success status is treated like a network failure: obj is null, so the receiver
        // cannot tell the two apart.
        handler.sendMessage(Message.obtain(handler, 0, if (response.isSuccessful) response.body() else null))
    }

    override fun onFailure(call: Call<List<ApplicationEntry>>, t: Throwable) {
        handler.sendEmptyMessage(0)
    }
}
