/*
 * Stores which resource URLs the user wants shown in a private SharedPreferences file, plus a
 * show-all flag that overrides the saved set. Saving a set turns show-all off, and
 * isResourceVisible checks the flag before the set.
 */
package me.norderio.fenvinia.data.preferences

import android.content.Context
import android.content.SharedPreferences

class PreferencesManager(context: Context) {
    
    private val prefs: SharedPreferences = context.getSharedPreferences(
        "fenvinia_prefs",
        Context.MODE_PRIVATE
    )
    
    companion object {
        private const val KEY_VISIBLE_RESOURCES = "visible_resources"
        private const val KEY_SHOW_ALL_RESOURCES = "show_all_resources"
    }
    
    fun setVisibleResources(resourceUrls: Set<String>) {
        prefs.edit().apply {
            putStringSet(KEY_VISIBLE_RESOURCES, resourceUrls)
        // Saving a selection always clears show-all, so the new set takes effect at once.
        putBoolean(KEY_SHOW_ALL_RESOURCES, false)
        apply()
        }
    }
    
    fun getVisibleResources(): Set<String>? {
        return prefs.getStringSet(KEY_VISIBLE_RESOURCES, null)
    }
    
    fun setShowAllResources(showAll: Boolean) {
        prefs.edit().apply {
            putBoolean(KEY_SHOW_ALL_RESOURCES, showAll)
            apply()
        }
    }
    
    fun isShowAllResources(): Boolean {
        // Defaults to true, so before anything is saved every resource is shown.
        return prefs.getBoolean(KEY_SHOW_ALL_RESOURCES, true)
    }
    
    fun isResourceVisible(resourceUrl: String): Boolean {
        if (isShowAllResources()) return true
        val visibleResources = getVisibleResources()
        // When no set has ever been saved, the URL also counts as visible, but an empty saved set
        // hides every URL.
        return visibleResources?.contains(resourceUrl) ?: true
    }
    
    fun clearPreferences() {
        prefs.edit().clear().apply()
    }
}
