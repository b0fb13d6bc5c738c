/*
 * Embeds the same player in Flutter's layout. The factory turns each creation-params map into a
 * NativeExoPlayerView, which starts playback through play. Each view opens a method channel
 * suffixed with its view id, so several inline players can be driven apart. dispose removes that
 * handler first and then releases the player.
 */
package com.lanvezo.streamiflow

import android.content.Context
import android.view.SurfaceView
import android.view.View
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class NativeExoPlayerViewFactory(private val messenger: BinaryMessenger) :
    PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    /**
     * Creation params that are not a Map make this cast throw.
     */
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView =
        NativeExoPlayerView(context, messenger, viewId, args as Map<*, *>)
}

// Inline player: plays the creation params' "url" from "startPosition" (ms) and is controlled over
// its own channel.
class NativeExoPlayerView(
    context: Context,
    messenger: BinaryMessenger,
    viewId: Int,
    params: Map<*, *>
) : PlatformView {

    private val surfaceView = SurfaceView(context)
    /**
     * startPosition is read as any Number, so an Int or a Long both work; when it is absent,
     * playback starts from 0.
     */
    private val player = play(surfaceView, params["url"] as String, (params["startPosition"] as? Number)?.toLong() ?: 0L)
    private val channel = MethodChannel(messenger, "com.lanvezo.streamiflow/native_exo_player_view_$viewId")

    init {
        // Commands fall through to one success(null); getPosition and unknown methods return early
        // with their own answer.
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "play" -> player.play()
                "pause" -> player.pause()
                "seekTo" -> player.seekTo(call.argument<Number>("position")?.toLong() ?: 0L)
                "getPosition" -> return@setMethodCallHandler result.success(player.currentPosition)
                else -> return@setMethodCallHandler result.notImplemented()
            }
            result.success(null)
        }
    }

    override fun getView(): View = surfaceView

    override fun dispose() {
        channel.setMethodCallHandler(null)
        player.release()
    }
}
