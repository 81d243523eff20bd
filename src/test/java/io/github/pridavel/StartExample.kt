package io.github.pridavel

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.app.Activity
import android.widget.FrameLayout
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import de.robv.android.xposed.IXposedHookLoadPackage
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.callbacks.XC_LoadPackage
import io.github.pridavel.hook.HostBridgeClient
import io.github.pridavel.ipc.BridgeContract
import io.github.pridavel.ipc.BridgeProvider
import io.github.pridavel.ipc.LocalStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the module as the Xposed framework does: reads assets/xposed_init, loads the entry class
 * and hands it the host package; then plays the host's calls through the stand-in framework.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun moduleLoadsIntoHostAndReportsToProvider() {
        val context: Context = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(BridgeProvider::class.java, "io.github.pridavel.config")
        val entryName = context.assets.open("xposed_init").bufferedReader().readText().trim()
        val entry = Class.forName(entryName).getDeclaredConstructor().newInstance() as IXposedHookLoadPackage
        entry.handleLoadPackage(XC_LoadPackage.LoadPackageParam().apply {
            packageName = "com.xingin.xhs"
            classLoader = javaClass.classLoader
        })
        println("xposed_init -> $entryName loaded into com.xingin.xhs")

        // The host plays audio: the silencer records the track through the play hook.
        val track = AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT, 1024, AudioTrack.MODE_STREAM)
        XposedBridge.invokeHooked(track, "play")

        // The host process reaches the module's provider through HostBridgeClient.
        LocalStore(context).writeConfig(LocalStore(context).readConfig().copy(hideMarketTab = true, diagnosticEnabled = true))
        HostBridgeClient.attachContext(context)
        assertTrue(HostBridgeClient.config.hideMarketTab)

        // A host feed fragment resumes: it is covered, counted, and dumped to the diagnostic log.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = FrameLayout(activity).apply { addView(FakeRecyclerView(activity)) }
        activity.setContentView(root)
        XposedBridge.invokeHooked(ExploreFeedFragment().apply { view = root; this.activity = activity }, "onResume")
        assertEquals(1, HostBridgeClient.todayUsage.interceptedCount)
        assertTrue(ShadowLog.getLogs().any { it.msg.startsWith("DIAG #1 onResume") })
        val usage = context.contentResolver.call(BridgeContract.AUTHORITY_URI, "getTodayUsage", null, null)!!
        println("today's usage from the provider: " + BridgeContract.INSTANCE.bundleToUsage(usage, ""))
    }
}
