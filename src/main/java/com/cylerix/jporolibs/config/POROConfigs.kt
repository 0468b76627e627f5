/*
 * Builds server URLs for file and image downloads on top of a base endpoint chosen from the device
 * country. A process-wide toggle flips that choice.
 */
package com.cylerix.jporolibs.config

import android.content.Context
import com.cylerix.jporolibs.util.DeviceUtils

class POROConfigs {
    companion object {
        private var isSwitch = false
        // The system properties poro.endpoint.us / poro.endpoint.vn point the endpoints elsewhere.
        private val ENDPOINT_US = System.getProperty("poro.endpoint.us", "http://203.0.113.1:3000")
        private val ENDPOINT_VN = System.getProperty("poro.endpoint.vn", "http://203.0.113.2:3000")

        fun getFileDownloadUrl(context: Context, fileId: String): String
                = getEndpoint(context) + "/api/v1/mobile/file/get/?token=" + fileId

        fun getFileDownloadUrl(context: Context, folder: String, file: String): String
                = getEndpoint(context) + "/api/v1/mobile/static/get/?token=" + folder + "&name=" + file

        fun getImageUrl(context: Context, imageId: String): String
                = getEndpoint(context) + "/api/v1/mobile/file/get/?token=" + imageId + "&density=" + DeviceUtils.getDensityName(context)

        fun switchEndpoint() {
            isSwitch = !isSwitch
        }

        fun getEndpoint(context: Context): String {
            // Any known country other than Vietnam uses the US endpoint
            val country = DeviceUtils.getCountry(context)
            val isUSEndpoint = country != null && country != "vn"
            // Example: country "vn" gives isUSEndpoint false, so ENDPOINT_VN is used, or
            // ENDPOINT_US after one switchEndpoint call. A null country also counts as not US.
            val isEndpointUS = if (isSwitch) !isUSEndpoint else isUSEndpoint

            return if (isEndpointUS) ENDPOINT_US else ENDPOINT_VN
        }
    }
}
