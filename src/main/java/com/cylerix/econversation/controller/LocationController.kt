package com.cylerix.econversation.controller

import android.content.Context
import com.cylerix.jporolibs.util.DeviceUtils
import java.util.Locale

class LocationController {

    companion object {
        /**
         * Upper-case country codes. Matching only checks presence, so repeated entries do not
         * change the result.
         */
        val HighLivingStandardsContry = listOf(
            "AU", // Australia
            "BE", // Belgium
            "CA", // Canada
            "CA", // Canada
            "HR", // Croatia
            "CZ", // Czech Republic
            "DK", // Denmark
            "FI", // Finland
            "FR", // France
            "DE", // Germany
            "GR", // Greece
            "GL", // Greenland
            "HK", // Hong Kong SAR, China
            "HU", // Hungary
            "IS", // Iceland
            "IS", // Iceland
            "IE", // Ireland
            "IT", // Italy
            "JP", // Japan
            "JP", // Japan
            "LI", // Liechtenstein
            "LU", // Luxembourg
            "MO", // Macao SAR, China
            "MO", // Macao SAR, China
            "NL", // Netherlands
            "NZ", // New Zealand
            "NO", // Norway
            "PL", // Poland
            "PT", // Portugal
            "QA", // Qatar
            "RU", // Russian Federation
            "RU", // Russian Federation
            "RS", // Serbia
            "SG", // Singapore
            "SK", // Slovakia
            "SI", // Slovenia
            "SI", // Slovenia
            "KR", // South Korea
            "ES", // Spain
            "SE", // Sweden
            "CH", // Switzerland
            "TW", // Taiwan, China
            "TR", // Turkey
            "GB", // United Kingdom
            "US" // United States
        )

        /**
         * True only when the device reports a country whose upper-cased code is in the list; a
         * null country gives false.
         */
        fun isHighLivingStandards(context: Context): Boolean {
            val country = DeviceUtils.getCountry(context)
            if (country != null) {
                // Upper-casing lets lower-case device codes still match the upper-case entries.
                val countryUC = country.uppercase(Locale.ROOT)
                if (HighLivingStandardsContry.indexOf(countryUC) >= 0) {
                    return true
                }
            }
            return false
        }
    }
}
