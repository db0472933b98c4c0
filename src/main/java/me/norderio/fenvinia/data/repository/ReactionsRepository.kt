/*
 * Keeps one reaction string per video id in a private SharedPreferences file, each under a key
 * made of a fixed prefix followed by the id.
 */
package me.norderio.fenvinia.data.repository

import android.content.Context
import android.content.SharedPreferences

class ReactionsRepository(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(
        "reactions",
        Context.MODE_PRIVATE
    )

    companion object {
        private const val KEY_PREFIX_REACTION = "reaction_"
    }

    fun saveReaction(videoId: String, reaction: String?) {
        prefs.edit().apply {
            // A null reaction deletes the key instead of storing null, so hasReaction then returns
            // false.
            if (reaction == null) {
                remove(KEY_PREFIX_REACTION + videoId)
            } else {
                putString(KEY_PREFIX_REACTION + videoId, reaction)
            }
            apply()
        }
    }

    fun getReaction(videoId: String): String? {
        return prefs.getString(KEY_PREFIX_REACTION + videoId, null)
    }

    fun hasReaction(videoId: String): Boolean {
        return prefs.contains(KEY_PREFIX_REACTION + videoId)
    }
}
