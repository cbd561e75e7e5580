/*
 * Android UI helpers that build a ProgressDialog which ignores outside taps and is titled from a
 * string resource by default, and that strip the home and up controls from an action bar.
 */
package de.dorlazo.knowme.Classes

import android.app.ProgressDialog
import android.content.Context
import android.support.v7.app.ActionBar

import de.dorlazo.knowme.R

class General {

    companion object {

        fun getLoadingProgress(context: Context, title: String = context.getString(R.string.waitTitle)): ProgressDialog {
            val progress = ProgressDialog(context)
            progress.setTitle(title)
            progress.setCanceledOnTouchOutside(false)
            return progress
        }

        /**
         * A null action bar is ignored; otherwise all three home display flags are turned off.
         */
        fun hideBackButton(actionBar: ActionBar?) {
            actionBar?.let {
                it.setDisplayHomeAsUpEnabled(false)
                it.setHomeButtonEnabled(false)
                it.setDisplayShowHomeEnabled(false)
            }
        }
    }
}
