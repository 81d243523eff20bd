/*
 * Silences host audio by hooking AudioTrack. Constructors and play() record each track in a
 * weak-keyed set and zero its volume while muted. setVolume has its first Float argument rewritten
 * to 0 while muted. setMuted flips the shared flag and pushes 0 or 1 to every recorded track, so
 * the hooks and setMuted together keep old and new tracks in step.
 */
package io.github.pridavel.hook

import android.media.AudioTrack
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import io.github.pridavel.XLog
import java.util.Collections
import java.util.WeakHashMap

/**
 * 在 AudioTrack 层静音宿主的音频输出。
 */
class XhsAudioSilencer {
    @Volatile private var muted = false
    /**
     * Weak keys let finished tracks be garbage-collected. Every access is synchronized on the set
     * itself.
     */
    private val audioTracks = Collections.newSetFromMap(WeakHashMap<AudioTrack, Boolean>())

    private fun applyTrackVolume(track: AudioTrack, v: Float) {
        try {
            // Tracks in STATE_UNINITIALIZED are skipped. The call goes through reflection, so it
            // also passes through the setVolume hook below.
            if (track.state != AudioTrack.STATE_UNINITIALIZED) {
                XposedHelpers.callMethod(track, "setVolume", v)
            }
        } catch (_: Throwable) {}
    }

    fun install() {
        try {
            XposedBridge.hookAllConstructors(AudioTrack::class.java, object : XC_MethodHook() {
                override fun afterHookedMethod(param: MethodHookParam) {
                    val track = param.thisObject as? AudioTrack ?: return
                    synchronized(audioTracks) { audioTracks.add(track) }
                    if (muted) applyTrackVolume(track, 0f)
                }
            })
            XposedBridge.hookAllMethods(AudioTrack::class.java, "play", object : XC_MethodHook() {
                override fun beforeHookedMethod(param: MethodHookParam) {
                    val track = param.thisObject as? AudioTrack ?: return
                    // Tracks are also recorded on play, which covers tracks constructed before
                    // install ran.
                    synchronized(audioTracks) { audioTracks.add(track) }
                    if (muted) applyTrackVolume(track, 0f)
                }
            })
            // 静音期间把 setVolume 的音量参数强制改为 0。
            XposedBridge.hookAllMethods(AudioTrack::class.java, "setVolume", object : XC_MethodHook() {
                override fun beforeHookedMethod(param: MethodHookParam) {
                    if (muted && param.args.isNotEmpty() && param.args[0] is Float) {
                        param.args[0] = 0f
                    }
                }
            })
            XLog.i("已挂 AudioTrack 静音钩子（首页视频与直播防漏音）")
        } catch (t: Throwable) {
            XLog.e("挂载 AudioTrack Hook 失败", t)
        }
    }

    fun setMuted(muted: Boolean, force: Boolean = false) {
        // force pushes the volume to all tracks even when the flag is unchanged.
        if (!force && this.muted == muted) return
        this.muted = muted
        // The set is copied under the lock and the volumes are applied outside it.
        val tracks = synchronized(audioTracks) { audioTracks.toList() }
        // Unmuting sets full per-track gain (1f), not any level the host had set before.
        val v = if (muted) 0f else 1f
        tracks.forEach { applyTrackVolume(it, v) }
    }
}
