/*
 * Drives an optional download of lesson sound files for a subclass activity. A background count of
 * missing files decides, on the UI thread, whether to ask the user. Confirming opens a progress
 * dialog and starts downloadFile, which fetches one file at a time and calls itself from the
 * download callback until none remain. The dialog field holds whichever dialog is current, while
 * isCanceled and tryTime gate each step. Subclasses learn the outcome through downloadDone and
 * downloadCanceled.
 */
package com.cylerix.econversation.activity.abs

import android.os.Handler
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.cylerix.econversation.R
import com.cylerix.econversation.config.AppConfigs
import com.cylerix.econversation.entry.LessonEntry
import com.cylerix.econversation.utils.AppUtils
import com.cylerix.jporolibs.config.POROConfigs
import com.cylerix.jporolibs.restful.RestfulController

import java.util.ArrayList

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

abstract class DownloadActivity : AbsActivity() {

    /**
     * Holds either the question dialog or the progress dialog; each new one replaces the last
     * after dismissDialog, and the field stays uninitialized until the first is built.
     */
    protected lateinit var dialog: MaterialDialog

    /**
     * Starts true so downloadFile does nothing until the user confirms; cancelDownload sets it
     * back to true to stop the chain at its next step.
     */
    var isCanceled = true

    /**
     * Retries left for the current file; each failed download lowers it and each success resets it
     * to 3.
     */
    protected var tryTime = 3

    fun dismissDialog() {
        // Skips the dialog when the activity is going away, or when no dialog was ever built,
        // since reading the lateinit field would throw.
        if (!isFinishing && !isDestroyed)
            if (this::dialog.isInitialized && dialog.isShowing)
                dialog.dismiss()
    }

    protected fun checkDataForDownload(lessons: ArrayList<LessonEntry>, isForce: Boolean = false) {
        doAsync {
            val downloadCount = AppUtils.downloadCount(this@DownloadActivity, lessons)
            uiThread {
                // Asks only when files are missing and the user has not chosen never, unless
                // isForce overrides that choice.
                if (downloadCount > 0 && (!AppUtils.isNeverDownload(this@DownloadActivity) || isForce)) {
                    dismissDialog()
                    dialog = MaterialDialog.Builder(this@DownloadActivity)
                        .title(R.string.title_ask_download)
                        .content(R.string.text_ask_download)
                        .cancelable(false)
                        .widgetColorRes(R.color.md_green_900)
                        .negativeText(R.string.later)
                        .positiveText(R.string.OK)
                        .onPositive { dialog, which ->
                            openProgressDialog(downloadCount, lessons)
                            // Cleared only after the progress dialog exists, since downloadFile
                            // updates its progress; while isCanceled is still true, downloadFile
                            // returns at once.
                            isCanceled = false
                            tryTime = 3
                            downloadFile(downloadCount, lessons)
                        }.onNegative { dialog, which ->
                            later()
                        }.neutralText(R.string.never)
                        .onNeutral { dialog, which -> never() }
                        .neutralColorRes(R.color.md_red_900)
                        .negativeColorRes(R.color.material_grey_600).show()
                }
            }
        }

    }


    fun later() {}

    private fun never() {
        AppUtils.neverDownload(this)
    }

    fun openProgressDialog(count: Int, lessons: ArrayList<LessonEntry>) {
        dismissDialog()
        dialog = MaterialDialog.Builder(this)
            .progress(false, lessons.size, false)
            .title(R.string.title_download_sound).content(R.string.text_download_sound)
            .progressNumberFormat("%1d/%2d")
            .cancelable(false)
            .widgetColorRes(R.color.md_green_900)
            .positiveText(R.string.cancel)
            .onPositive { dialog, which ->
                cancelDownload()
            }.show()
        // Count is the number of files still missing, so 10 lessons with 4 missing shows 6/10.
        dialog.setProgress(lessons.size - count)
    }

    private fun cancelDownload() {
        isCanceled = true
        dismissDialog()
        downloadCanceled()
    }

    fun downloadFile(count: Int, lessons: ArrayList<LessonEntry>) {
        if (isCanceled) return
        // Zero retries left means the current file failed too often, so the chain stops and
        // reports cancellation.
        if (tryTime == 0) {
            dismissDialog()
            downloadCanceled()
            Toast.makeText(this, R.string.alert_cant_download_data, Toast.LENGTH_LONG).show()
            return
        }
        val nextDownload = AppUtils.getNextDownload(this, lessons)
        // The chain ends normally when count reaches 0 or nothing is left to fetch.
        if (count == 0 || nextDownload == null) {
            dismissDialog()
            downloadDone()
        } else {
            dialog.setProgress(lessons.size - count)
            RestfulController.downloadFile(this,
                POROConfigs.getFileDownloadUrl(this,
                    AppConfigs.SOUND_DOWNLOAD_FILE_TOKEN,
                    nextDownload.mp3),
                AppUtils.getSoundDir(this), nextDownload.mp3, Handler(Handler.Callback {
                    // On success move on to the next file, otherwise switch endpoint and retry
                    if (it?.obj != null && it.obj as Boolean) {
                        tryTime = 3
                        downloadFile(count - 1, lessons)
                    } else {
                        // The count is unchanged, so the same file is requested again from the new
                        // endpoint.
                        POROConfigs.switchEndpoint()
                        downloadFile(count, lessons)
                        tryTime--
                    }
                    return@Callback false
                })
            )
        }
    }

    /**
     * Empty hook that subclasses override to react once every file is fetched.
     */
    protected open fun downloadDone() {

    }

    /**
     * Empty hook, called when the user cancels or when retries run out.
     */
    protected open fun downloadCanceled() {

    }

}
