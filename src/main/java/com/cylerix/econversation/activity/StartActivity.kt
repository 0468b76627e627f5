/*
 * Runs once per launch and hands over at once: the database step comes before the language step, a
 * suggestion fetch starts only on the way to Home, and the screen finishes after starting the next
 * one.
 */
package com.cylerix.econversation.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.cylerix.econversation.controller.LanguageController
import com.cylerix.econversation.utils.DefaultDatabaseUtils
import com.cylerix.jporolibs.suggestion.SuggestionController

/**
 * The launcher: unpacks the bundled lessons on the first run, then opens Home, or the language
 * list while no language is chosen.
 */
class StartActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The check comes first, so the unpack runs only while the bundled database is missing.
        if (!DefaultDatabaseUtils.checkDefaultDatabase(this)) DefaultDatabaseUtils.unzipDefaultDatabase(this)
        val next = if (LanguageController.init(this)) HomeActivity::class.java else LanguageActivity::class.java
        // A stored or device language gets its app suggestions, as one chosen in the list does.
        if (next == HomeActivity::class.java) SuggestionController.getSuggest(this, LanguageController.get(this).code)
        startActivity(Intent(this, next))
        // Finishing takes this screen off the back stack, so Back from the next screen does not
        // return here.
        finish()
    }
}
