/*
 * Tests MainActivity's channels and inline view through the Dart harness, calling each handler
 * directly and reading the Reply. Covers registration of the four channels and the view factory,
 * picture-in-picture, TV detection, thumbnails from Robolectric's shadow retriever, the
 * full-screen player's round trip and the inline view's controls. Positions are checked against
 * ranges because ExoPlayer runs on its own threads while Dart.pass moves the device clock.
 */
package com.lanvezo.streamiflow

import android.content.pm.PackageManager.FEATURE_LEANBACK
import android.content.pm.PackageManager.FEATURE_TOUCHSCREEN
import android.os.SystemClock
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

private const val PIP = "com.iptv.player/pip"
private const val PLAYER = "com.lanvezo.streamiflow/native_player"
private const val DEVICE = "com.lanvezo.streamiflow/device_info"
private const val THUMBNAIL = "com.streamiflow/thumbnail"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own MainActivity.
     */
    private val dart = Dart()
    private val engine = dart.main.flutterEngine!!
    /**
     * Resolved against the working directory the tests run in.
     */
    private val video = File("src/test/data/tiny.mp4").absolutePath

    @Test
    fun startRegistersChannelsAndViewFactory() {
        assertEquals(setOf(PIP, PLAYER, DEVICE, THUMBNAIL), engine.dartExecutor.binaryMessenger.handlers.keys)
        assertTrue(engine.platformViewsController.registry.factories["native_exo_player_view"] is NativeExoPlayerViewFactory)
    }

    @Test
    fun enterPip() {
        assertEquals(true, dart.call(PIP, "isPipSupported").value)
        assertEquals(true, dart.call(PIP, "enterPip", mapOf("aspectRatioNumerator" to 4, "aspectRatioDenominator" to 3)).value)
        assertTrue(dart.main.isInPictureInPictureMode)
    }

    @Test
    fun tvByLeanbackOrNoTouchscreen() {
        val features = shadowOf(dart.main.packageManager)
        assertEquals(false, dart.call(DEVICE, "isTvDevice").value)
        features.setSystemFeature(FEATURE_LEANBACK, true)
        assertEquals(true, dart.call(DEVICE, "isTvDevice").value)
        features.setSystemFeature(FEATURE_LEANBACK, false)
        // Leanback is cleared first, so this true comes from the missing touchscreen alone.
        features.setSystemFeature(FEATURE_TOUCHSCREEN, false)
        assertEquals(true, dart.call(DEVICE, "isTvDevice").value)
    }

    @Test
    fun thumbnailIsAJpegNamedByTheKeysMd5OrNullOrRejected() {
        registerFrame("/a.mp4", 4200)
        val reply = dart.call(THUMBNAIL, "generateThumbnail", mapOf("path" to "/a.mp4", "cacheKey" to "abc"))
        // The name is the MD5 of the key "abc" in hex, under thumbnails in the cache directory.
        val file = File(dart.main.cacheDir, "thumbnails/900150983cd24fb0d6963f7d28e17f72.jpg")
        assertEquals(mapOf("path" to file.absolutePath, "duration" to 4200L), reply.value)
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals(listOf<Byte>(-1, -40), file.readBytes().take(2))

        // A path with no registered frame answers success with null; a call with no cacheKey gives
        // INVALID_ARGS.
        assertEquals("success: null", dart.call(THUMBNAIL, "generateThumbnail", mapOf("path" to "/b.mp4", "cacheKey" to "k")).text)
        assertEquals("INVALID_ARGS", dart.call(THUMBNAIL, "generateThumbnail", mapOf("path" to "/a.mp4")).code)
    }

    @Test
    fun nativePlayerAnswersWithTheFinalPositionOrNeedsAUrl() {
        assertEquals("INVALID_URL", dart.call(PLAYER, "launchPlayer", mapOf("startPosition" to 5)).code)
        val launched = SystemClock.elapsedRealtime()
        // The clock is read before the launch, whose answer arrives only after back.
        val reply = dart.call(PLAYER, "launchPlayer", mapOf("url" to video, "startPosition" to 1000, "title" to "Demo"))
        assertEquals("Demo", dart.player!!.second.get().title)
        dart.pass(1000)
        dart.back()

        val answer = reply.value as Map<*, *>
        assertEquals(true, answer["success"])
        // Playback started at 1000 and ran through pass(1000). So the final position is above 1000
        // and at most 1000 plus the device time since launch.
        assertTrue("$answer", answer["finalPosition"] as Long in 1001L..1000L + SystemClock.elapsedRealtime() - launched)
    }

    @Test
    fun inlineViewPlaysPausesAndSeeks() {
        val factory = engine.platformViewsController.registry.factories["native_exo_player_view"]!!
        val view = factory.create(dart.main, 3, mapOf("url" to video, "startPosition" to 200))
        val channel = "com.lanvezo.streamiflow/native_exo_player_view_3"
        dart.pass(1000)
        val playing = dart.call(channel, "getPosition").value as Long
        // The view started at 200 and played about 1000 ms, so the position is at most 1200; the
        // lower bound allows some start-up delay.
        assertTrue("$playing", playing in 1001L..1200L)

        dart.call(channel, "pause")
        // Lets the pause take effect before the position is read.
        dart.pass(100)
        val paused = dart.call(channel, "getPosition").value
        dart.pass(500)
        assertEquals(paused, dart.call(channel, "getPosition").value)

        dart.call(channel, "seekTo", mapOf("position" to 2500))
        // Read straight after the seek, ExoPlayer already reports the target.
        assertEquals(2500L, dart.call(channel, "getPosition").value)

        view.dispose()
        assertNull(engine.dartExecutor.binaryMessenger.handlers[channel])
    }
}
