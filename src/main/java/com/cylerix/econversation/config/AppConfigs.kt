/*
 * Holds compile-time constants for the bundled database's directory, file name and version, the
 * sound download token and folder, and small counts and timings; the database file name and
 * DATABASE_VERSION both carry 24.
 */
package com.cylerix.econversation.config

class AppConfigs {
    companion object {
        const val DATABASE_DIR = "data"
        const val DATABASE_DEFAULT_FILE_NAME = "listening_v24.db"
        const val DATABASE_VERSION = 24
        const val ZIP_DEFAULT_FILE_NAME = "data"
        const val SOUND_DOWNLOAD_FILE_TOKEN =
            "1eaf7082118288e6cf317009d771f6a7dc6a026b891ef6f5fa2993d5129f93c625566849ad02132dd1bc61e26c9550485ab510ff7a6fad51893e0c5824e1dadf"
        const val SOUND_FILE_DIR = "sound"
        const val INTERNAL_DATABASE_VERSION = 1
        const val TRAIL_ITEM = 3
        const val UPDATE_PROGRESS_TIME = 300L
    }
}
