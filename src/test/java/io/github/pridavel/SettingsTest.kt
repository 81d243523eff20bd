/*
 * Robolectric test of SettingsActivity's two launch modes. Launched with extras, it saves them
 * into the stored config and finishes at once; launched with none, it stays open.
 */
package io.github.pridavel

import android.content.Intent
import io.github.pridavel.ipc.LocalStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test
    fun controlIntentSavesAndScreenStarts() {
        val context = RuntimeEnvironment.getApplication()
        val intent = Intent(context, SettingsActivity::class.java)
            .putExtra("permanent_block_mode", true).putExtra("cooldown_minutes", 60)
        val control = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        assertTrue(control.isFinishing)
        val saved = LocalStore(context).readConfig()
        // permanent_block_mode true is stored as timerEnabled false.
        assertEquals(false, saved.timerEnabled)
        assertEquals(60, saved.cooldownMinutes)

        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(false, screen.isFinishing)
        // With nothing changed, the launcher icon reports as not hidden.
        assertEquals(false, screen.isLauncherIconHidden())
    }
}
