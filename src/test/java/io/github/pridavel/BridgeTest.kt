/*
 * Robolectric tests of the config bridge as a caller sees it. The call helper sends each method
 * name to BridgeProvider through the application's ContentResolver, and the results are decoded
 * with BridgeContract. Each test registers the provider first so that the authority resolves.
 */
package io.github.pridavel

import android.os.Bundle
import org.robolectric.RuntimeEnvironment
import io.github.pridavel.core.model.AppLanguage
import io.github.pridavel.ipc.BridgeContract
import io.github.pridavel.ipc.BridgeProvider
import io.github.pridavel.ipc.LocalStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val context get() = RuntimeEnvironment.getApplication()

    private fun call(method: String, extras: Bundle? = null): Bundle? =
        context.contentResolver.call(BridgeContract.AUTHORITY_URI, method, null, extras)

    @Test
    fun configWrittenInSettingsIsWhatTheProviderServes() {
        Robolectric.setupContentProvider(BridgeProvider::class.java, "io.github.pridavel.config")
        val store = LocalStore(context)
        // writeConfig returns the config as stored, not as passed: the first write to a fresh
        // store gives version 2, and maxSessionMinutes of 500 is clamped to 180.
        val saved = store.writeConfig(store.readConfig().copy(language = AppLanguage.EN, maxSessionMinutes = 500))
        assertEquals(2L, saved.configVersion)
        assertEquals(180, saved.maxSessionMinutes)
        // getConfig serves exactly that stored form.
        assertEquals(saved, BridgeContract.INSTANCE.bundleToConfig(call("getConfig")!!))
        assertEquals(2L, call("getVersion")!!.getLong(BridgeContract.KEY_CONFIG_VERSION))
    }

    @Test
    fun reportsShowInTodaysUsage() {
        Robolectric.setupContentProvider(BridgeProvider::class.java, "io.github.pridavel.config")
        call("reportIntercept")
        call("reportIntercept")
        // One snapshot bundle, started at wall ms 1 with 10 planned minutes, is sent for both
        // start and settle.
        val snapshot = BridgeContract.INSTANCE.timerToBundle(
            io.github.pridavel.core.model.TimerSnapshot(sessionStartedWallMs = 1L, plannedMinutes = 10, settled = false)
        )
        call("reportSessionStart", snapshot)
        // The settle call adds 7 actual minutes and the early flag on a copy, which leaves the
        // start bundle unchanged.
        call("reportSessionSettle", Bundle(snapshot).apply { putInt(BridgeContract.KEY_ACTUAL_MIN, 7); putBoolean(BridgeContract.KEY_ENDED_EARLY, true) })
        val usage = BridgeContract.INSTANCE.bundleToUsage(call("getTodayUsage")!!, "")
        assertEquals(2, usage.interceptedCount)
        assertEquals(1, usage.sessionsCount)
        assertEquals(7, usage.browsedMinutes)
        assertEquals(1, usage.earlyEndedCount)
        // The settled session also lands, once, in the stored summary's recent list.
        val summary = LocalStore(context).readUsageSummary()
        assertEquals(7, summary.recentSessions.single().actualMinutes)
        // An unknown method returns null, while a known one called with no extras returns an empty
        // bundle.
        assertNull(call("noSuchMethod"))
        assertEquals(Bundle.EMPTY, call("reportSessionSettle"))
    }
}
