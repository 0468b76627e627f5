/*
 * Answers device questions from the package manager, the default locale, telephony and the display
 * metrics.
 */
package com.cylerix.jporolibs.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import java.util.Locale

object DeviceUtils {
    fun isPackageInstalled(context: Context, packageName: String): Boolean {
        return try {
            // Only the exception tells an absent package apart; the returned info is not used.
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun getLanguage(): String = Locale.getDefault().language

    /**
     * The SIM's country, else the network's, else the locale's, in lower case; null when none is known.
     */
    fun getCountry(context: Context): String? {
        // The nullable cast lets a device without a telephony service fall through to the locale's
        // country.
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        val country = listOf(telephony?.simCountryIso, telephony?.networkCountryIso, Locale.getDefault().country)
                .firstOrNull { !it.isNullOrEmpty() }
        // For example, an empty SIM country and "VN" from the network give "vn"; Locale.US keeps
        // the lower-casing independent of the user's locale.
        return country?.lowercase(Locale.US)
    }

    fun getDensityName(context: Context): String {
        val density = context.resources.displayMetrics.densityDpi
        // Buckets by the standard dpi thresholds of 120, 160, 240, 320 and 480, so 213 gives hdpi,
        // 420 gives xxhdpi and 560 gives xxxhdpi.
        return when {
            density <= DisplayMetrics.DENSITY_LOW -> "ldpi"
            density <= DisplayMetrics.DENSITY_MEDIUM -> "mdpi"
            density <= DisplayMetrics.DENSITY_HIGH -> "hdpi"
            density <= DisplayMetrics.DENSITY_XHIGH -> "xhdpi"
            density <= DisplayMetrics.DENSITY_XXHIGH -> "xxhdpi"
            else -> "xxxhdpi"
        }
    }

    fun getInfo(): String = "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
}
