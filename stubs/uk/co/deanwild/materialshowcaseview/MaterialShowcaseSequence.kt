// Stand-in for the materialshowcaseview library (not served): shows each item's text with its
// dismiss button in a dialog, in turn, once for the sequence id.
package uk.co.deanwild.materialshowcaseview

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.View

class ShowcaseConfig {
    var delay: Long = 0
}

class MaterialShowcaseSequence(private val activity: Activity, private val sequenceId: String) {
    private var config = ShowcaseConfig()
    private val items = ArrayList<Pair<String, String>>()

    fun setConfig(config: ShowcaseConfig) {
        this.config = config
    }

    /**
     * The target view is ignored here, whereas the library highlights it; this stub only shows the
     * text in a dialog.
     */
    fun addSequenceItem(target: View, content: String, dismissText: String): MaterialShowcaseSequence {
        items.add(Pair(content, dismissText))
        return this
    }

    fun start() {
        val prefs = activity.getSharedPreferences("material_showcaseview_prefs", Context.MODE_PRIVATE)
        if (prefs.getBoolean(sequenceId, false)) return
        prefs.edit().putBoolean(sequenceId, true).apply()
        activity.window.decorView.postDelayed({ showItem(0) }, config.delay)
    }

    private fun showItem(index: Int) {
        if (index >= items.size || activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setMessage(items[index].first)
            .setPositiveButton(items[index].second) { _, _ -> showItem(index + 1) }
            .show()
    }
}
