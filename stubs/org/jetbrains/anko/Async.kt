// Stand-in for the anko library (not served): runs work on a background thread and posts back to
// the main thread.
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
private val executor: ExecutorService by lazy { Executors.newCachedThreadPool() }

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

/**
 * Runs task off the main thread; an exception it throws is printed, not rethrown.
 */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return executor.submit<Unit> {
        try {
            context.task()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}

/**
 * Posts f to the main thread with the receiver of doAsync, unless it is gone already.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    if (Looper.myLooper() == Looper.getMainLooper()) f(ref) else mainHandler.post { f(ref) }
    return true
}

fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f() else mainHandler.post { f() }
}
