/*
 * Language picker that lists every Language value in a RecyclerView. A tap saves the choice,
 * requests suggestions for the saved language's code and then opens HomeActivity as the root of a
 * new task.
 */
package com.cylerix.econversation.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import com.cylerix.econversation.R
import com.cylerix.econversation.activity.abs.AbsActivity
import com.cylerix.econversation.adapter.LanguageAdapter
import com.cylerix.econversation.controller.LanguageController
import com.cylerix.econversation.entry.Language
import com.cylerix.jporolibs.suggestion.SuggestionController
import kotlinx.android.synthetic.main.activity_language.*

class LanguageActivity : AbsActivity(), LanguageAdapter.LanguageHandler {
    override fun isPopupAds(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language)
        init()
        setup()
    }

    private fun setup() {
        rcv.layoutManager = LinearLayoutManager(this)
        val data = java.util.ArrayList<Language>()
        // Rows follow the enum's declaration order.
        data.addAll(Language.values())
        rcv.adapter = LanguageAdapter(data, this)
    }

    override fun selected(language: Language) {
        LanguageController.selected(this, language)
        SuggestionController.getSuggest(this, LanguageController.get(this).code)
        goHome()
    }

    private fun goHome() {
        val intent = Intent(this, HomeActivity::class.java)
        // Using CLEAR_TASK together with NEW_TASK clears this picker from the task, so pressing
        // Back on the home screen does not return to it.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    private fun init() {

    }
}
