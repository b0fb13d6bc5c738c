/*
 * Shows a video full screen: onCreate reads the title, video_url and start_position extras and
 * passes the URL and position to play. play builds, prepares and starts an ExoPlayer on the
 * activity's only view, a bare SurfaceView. The player lives from onCreate to onDestroy. Back
 * returns its position in ms as final_position, then finishes the activity.
 */
package com.lanvezo.streamiflow

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.SurfaceView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer

// Full-screen player started by MainActivity.launchNativePlayer; the title shows in the action bar.
class NativeExoPlayerActivity : Activity() {

    private lateinit var player: ExoPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("title") ?: ""
        val surfaceView = SurfaceView(this)
        setContentView(surfaceView)

        // video_url is required; without it the !! throws and the activity fails to start.
        player = play(surfaceView, intent.getStringExtra("video_url")!!, intent.getLongExtra("start_position", 0L))
    }

    // MainActivity.onActivityResult reads the position the user left at.
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {
        setResult(RESULT_OK, Intent().putExtra("final_position", player.currentPosition))
        finish()
    }

    override fun onDestroy() {
        player.release()
        super.onDestroy()
    }
}

// Plays url from startPosition (ms) on surfaceView as soon as the player is ready; also used by the
// inline view.
fun play(surfaceView: SurfaceView, url: String, startPosition: Long): ExoPlayer =
    ExoPlayer.Builder(surfaceView.context).build().apply {
        setVideoSurfaceView(surfaceView)
        setMediaItem(MediaItem.fromUri(url), startPosition)
        playWhenReady = true
        prepare()
    }
