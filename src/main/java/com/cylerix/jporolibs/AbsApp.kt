/*
 * Lets library code send a named statistic, with a key and a value, through the application
 * object.
 */
package com.cylerix.jporolibs

import android.app.Application

/**
 * Base application of the library: the app reports usage statistics through it.
 */
abstract class AbsApp : Application() {
    abstract fun sendStatistics(name: String, key: String, value: String)
}
