/*
 * Runs MainActivity under Robolectric from a command line of steps and prints each channel answer,
 * with Dart playing the Flutter side and the activity manager. main passes the steps through a
 * system property to ExampleRun. Its run handles wait, back, feature and view steps itself and
 * sends every other step as a method call. Answers that come later, such as a launch's, stay
 * pending and print once they arrive.
 */
package com.lanvezo.streamiflow

import android.content.Intent
import android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.os.Looper.getMainLooper
import android.view.ViewGroup.LayoutParams
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.MetadataRetriever
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

// The start (see README). Robolectric runs only under JUnit, in a sandbox with its own classes: the steps
// go in a system property.
fun main(args: Array<String>) {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    System.setProperty("example.steps", args.joinToString(" "))
    val result = JUnitCore.runClasses(ExampleRun::class.java)
    result.failures.forEach { println(it.message) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    @Test
    fun run() {
        val dart = Dart()
        val pending = mutableListOf<Pair<String, Reply>>()
        // Steps are separated by ';' and their words by whitespace, e.g. "wait 500;
        // com.lanvezo.streamiflow/native_player launchPlayer url=/v.mp4" gives [wait, 500] and
        // [channel, launchPlayer, url=/v.mp4].
        for (step in System.getProperty("example.steps").split(";").map { it.trim().split(Regex("\\s+")) }) {
            // view steps carry a type and an id before their params, the others a channel or
            // command and one word. A word without '=' becomes both key and value.
            val params = step.drop(if (step[0] == "view") 3 else 2)
                .associate { it.substringBefore("=") to value(it.substringAfter("=")) }
            when (step[0]) {
                "wait" -> dart.pass(step[1].toLong())
                "back" -> dart.back()
                "feature" -> shadowOf(dart.main.packageManager).setSystemFeature(step[1], step[2].toBoolean())
                "view" -> {
                    val factory = dart.main.flutterEngine!!.platformViewsController.registry.factories[step[1]]
                        ?: error("no view factory ${step[1]}")
                    // -1 is MATCH_PARENT, so the view fills the activity.
                    dart.main.addContentView(factory.create(dart.main, step[2].toInt(), params).getView(), LayoutParams(-1, -1))
                }
                else -> {
                    (params["path"] as? String)?.takeIf { File(it).canRead() }?.let { path ->
                        MetadataRetriever.Builder(dart.main, MediaItem.fromUri(path)).build()
                            .use { registerFrame(path, it.retrieveDurationUs().get(5, TimeUnit.SECONDS) / 1000) }
                    }
                    pending += "${step[0]} ${step[1]}" to dart.call(step[0], step[1], params)
                }
            }
            // Prints and drops each answered reply; a launch stays pending until a later back step
            // lets it answer.
            pending.removeAll { (call, reply) -> reply.text?.also { println("$call -> $it") } != null }
        }
    }

    /**
     * "1000" gives an Int, "5000000000" a Long, {"a":1} a map of its top-level keys, and anything
     * else a String.
     */
    private fun value(text: String): Any = text.toIntOrNull() ?: text.toLongOrNull()
        ?: if (text.startsWith("{")) JSONObject(text).let { json -> json.keys().asSequence().associateWith { json.get(it) } }
        else text
}

// The device's decoder stand-in answers, for this path, one plain frame at 5 s and the duration.
fun registerFrame(path: String, durationMs: Long) {
    val source = DataSource.toDataSource(path)
    ShadowMediaMetadataRetriever.addFrame(source, 5_000_000L, Bitmap.createBitmap(64, 48, Bitmap.Config.RGB_565))
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_DURATION, "$durationMs")
}

// Dart's part and Android's activity manager's, on a phone with picture-in-picture.
class Dart {
    /**
     * The feature is set before setup(), so it already holds during MainActivity's onCreate.
     */
    val main: MainActivity = Robolectric.buildActivity(MainActivity::class.java).also {
        shadowOf(it.get().packageManager).setSystemFeature(FEATURE_PICTURE_IN_PICTURE, true)
    }.setup().get()
    var player: Pair<Intent, ActivityController<NativeExoPlayerActivity>>? = null

    // Waits up to 3 s for the reply, unless the call started the player (it answers later).
    fun call(channel: String, method: String, args: Map<String, Any?> = emptyMap()): Reply {
        // Handlers are called directly, so arguments reach them as the Kotlin map given, with no
        // encoding.
        val handler = main.flutterEngine!!.dartExecutor.binaryMessenger.handlers[channel]
            ?: error("no handler on channel $channel")
        val reply = Reply()
        handler.onMethodCall(MethodCall(method, args), reply)
        val end = System.currentTimeMillis() + 3000
        while (reply.text == null && System.currentTimeMillis() < end) {
            // A launch for result means the player started. It is built with the same intent, and
            // the reply is returned unanswered, since it answers only after back.
            shadowOf(main).nextStartedActivityForResult?.let {
                player = it.intent to Robolectric.buildActivity(NativeExoPlayerActivity::class.java, it.intent).setup()
                return reply
            }
            // Idling the main looper delivers answers posted to it.
            shadowOf(getMainLooper()).idle()
            Thread.sleep(10)
        }
        return reply
    }

    // Device time passes in 100 ms steps, each once the players' threads have stayed idle for 15 ms.
    fun pass(ms: Long) {
        // ms = 250 gives steps at 0, 100 and 200, advancing the clock by 100, 100 and 50 ms.
        for (step in 0L until ms step 100) {
            var idle = 0
            while (idle < 3) {
                Thread.sleep(5)
                // Any runnable ExoPlayer thread resets the count, so three quiet checks in a row
                // are needed.
                idle = if (Thread.getAllStackTraces().keys.any { it.name.startsWith("ExoPlayer") && it.state == Thread.State.RUNNABLE }) 0 else idle + 1
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(minOf(ms - step, 100L)))
        }
    }

    // The user presses back in the player; its result goes back to MainActivity.
    @Suppress("DEPRECATION")
    fun back() {
        val (intent, controller) = player ?: error("no started activity")
        controller.get().onBackPressed()
        // onBackPressed set the result, which is read and delivered before the controller destroys
        // the activity.
        shadowOf(main).receiveResult(intent, shadowOf(controller.get()).resultCode, shadowOf(controller.get()).resultIntent)
        controller.pause().stop().destroy()
        player = null
    }
}

/**
 * A handler has answered once text is non-null; value holds a success result and code an error
 * code.
 */
class Reply : MethodChannel.Result {
    var text: String? = null
    var value: Any? = null
    var code: String? = null

    override fun success(result: Any?) {
        value = result
        // text is set even for a null result, so "success: null" still counts as answered.
        text = "success: $result"
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        code = errorCode
        text = "error: $errorCode $errorMessage"
    }

    override fun notImplemented() {
        text = "notImplemented"
    }
}
