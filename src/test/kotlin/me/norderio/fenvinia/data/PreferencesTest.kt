/*
 * Checks, under Robolectric on the app's real SharedPreferences, how AppPreferences,
 * PreferencesManager, SubscriptionsRepository and ReactionsRepository store and read values. It
 * covers the lower bound on the notification interval and keeping a null subtitle id apart from
 * zero. It also covers resource visibility and repositories that hold exactly the last state they
 * were given.
 */
package me.norderio.fenvinia.data

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import me.norderio.fenvinia.data.preferences.AppPreferences
import me.norderio.fenvinia.data.preferences.PreferencesManager
import me.norderio.fenvinia.data.repository.ReactionsRepository
import me.norderio.fenvinia.data.repository.SubscriptionsRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun appPreferencesClampIntervalAndTellUnsetSubtitleFromZero() {
        val prefs = AppPreferences(context)
        prefs.setNotificationCheckInterval(5)
        assertEquals(15, prefs.notificationCheckInterval.value)
        // Setting 5 gives 15. A raw 3 written past the setter also reads back as 15, so the lower
        // bound holds on load as well as on set.
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putInt("notification_check_interval", 3).commit()
        assertEquals(15, prefs.loadNotificationCheckInterval())

        assertNull(prefs.loadSelectedSubtitleId())
        prefs.setSelectedSubtitleId(0)
        // 0 is kept as a real id and not taken for unset; passing null clears it again.
        assertEquals(0L, prefs.loadSelectedSubtitleId())
        prefs.setSelectedSubtitleId(null)
        assertNull(prefs.loadSelectedSubtitleId())
    }

    @Test
    fun visibleResourcesFollowShowAllAndTheSavedSet() {
        val manager = PreferencesManager(context)
        // With nothing saved, every resource counts as visible.
        assertTrue(manager.isResourceVisible("a"))
        manager.setVisibleResources(setOf("a"))
        assertTrue(manager.isResourceVisible("a"))
        assertFalse(manager.isResourceVisible("b"))
        manager.setShowAllResources(true)
        // Showing all resources overrides the saved set.
        assertTrue(manager.isResourceVisible("b"))
    }

    @Test
    fun repositoriesKeepExactlyWhatTheyAreGiven() {
        val subscriptions = SubscriptionsRepository(context)
        subscriptions.saveSubscription(1, true)
        subscriptions.saveSubscription(2, true)
        subscriptions.syncSubscriptions(listOf(2, 3))
        // Sync replaces the whole set: starting from 1 and 2 and syncing to [2, 3], 1 is dropped
        // and 3 is added.
        assertEquals(listOf(false, true, true), listOf(1L, 2L, 3L).map { subscriptions.isSubscribed(it) })

        val reactions = ReactionsRepository(context)
        reactions.saveReaction("v", "like")
        assertEquals("like", reactions.getReaction("v"))
        reactions.saveReaction("v", null)
        // Saving null leaves no reaction behind.
        assertFalse(reactions.hasReaction("v"))
    }
}
