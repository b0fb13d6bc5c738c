/*
 * Connects a Flutter activity to native Android features over four method channels:
 * picture-in-picture entry, launching a separate native player activity, a TV-device check, and
 * video thumbnail extraction. It also registers a platform view factory for an embedded player.
 * configureFlutterEngine installs every handler when the engine is attached, so Dart calls only
 * reach them after that point. The native player round trip spans two callbacks:
 * launchNativePlayer parks the Dart reply in pendingResult and starts the activity, and
 * onActivityResult answers it later with the playback outcome. Thumbnail requests run on an IO
 * coroutine and reply on the main thread.
 */
package com.lanvezo.streamiflow

import android.app.PictureInPictureParams
import android.app.UiModeManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.MediaMetadataRetriever
import android.util.Rational
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : FlutterActivity() {

    private val PIP_CHANNEL = "com.iptv.player/pip"
    private val NATIVE_PLAYER_CHANNEL = "com.lanvezo.streamiflow/native_player"
    private val DEVICE_INFO_CHANNEL = "com.lanvezo.streamiflow/device_info"
    private val THUMBNAIL_CHANNEL = "com.streamiflow/thumbnail"
    /**
     * Stays false until configureFlutterEngine computes it; both the "enterPip" and
     * "isPipSupported" calls read this value.
     */
    private var isPipSupported = false
    /**
     * The Dart reply for a native player launch still waiting on onActivityResult; null when
     * nothing is outstanding.
     */
    private var pendingResult: MethodChannel.Result? = null

    companion object {
        /**
         * Ties onActivityResult back to launchNativePlayer; results with any other request code
         * leave pendingResult untouched.
         */
        private const val NATIVE_PLAYER_REQUEST_CODE = 1001
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Both conditions must hold: API 26 or newer and the device advertising the
        // picture-in-picture feature.
        isPipSupported = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
        // Register native ExoPlayer platform view
        // The Dart side must create its platform view with this same viewType string.
        flutterEngine.platformViewsController.registry.registerViewFactory(
            "native_exo_player_view",
            NativeExoPlayerViewFactory(flutterEngine.dartExecutor.binaryMessenger)
        )
        
        // PIP Method Channel
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, PIP_CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "enterPip" -> {
                    // The API level is checked again here so the API-26-only builder below sits
                    // behind an explicit version guard. An unsupported device gets false rather
                    // than an error.
                    if (!isPipSupported || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                        result.success(false)
                        return@setMethodCallHandler
                    }

                    try {
                        // Missing parts fall back to 16:9; for example, sending only numerator 4
                        // yields a 4:9 ratio. If the system rejects the ratio,
                        // enterPictureInPictureMode throws, and the catch reports it as PIP_ERROR.
                        val numerator = call.argument<Int>("aspectRatioNumerator") ?: 16
                        val denominator = call.argument<Int>("aspectRatioDenominator") ?: 9
                        val aspectRatio = Rational(numerator, denominator)
                        val params = PictureInPictureParams.Builder()
                            .setAspectRatio(aspectRatio)
                            .build()
                        enterPictureInPictureMode(params)
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("PIP_ERROR", e.message, null)
                    }
                }
                "exitPip" -> result.success(true)
                "isPipSupported" -> result.success(isPipSupported)
                else -> result.notImplemented()
            }
        }
        
        // Native Player Channel
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, NATIVE_PLAYER_CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "launchPlayer" -> {
                    val videoUrl = call.argument<String>("url")
                    // Read as Number because the codec may deliver a Dart int as either Integer or
                    // Long; toLong normalises both. A missing value starts playback at 0.
                    val startPosition = call.argument<Number>("startPosition")?.toLong() ?: 0L
                    val title = call.argument<String>("title") ?: ""
                    
                    // Only the URL is mandatory; the title and start position already have
                    // defaults.
                    if (videoUrl != null) {
                        launchNativePlayer(videoUrl, startPosition, title, result)
                    } else {
                        result.error("INVALID_URL", "Video URL is required", null)
                    }
                }
                "isSupported" -> {
                    // Native player is supported on Android
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
        
        // Device Info Channel (for TV detection)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, DEVICE_INFO_CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "isTvDevice" -> {
                    val pm = packageManager
                    // Any one of the three leanback or television features counts as a TV.
                    val isLeanbackDevice = pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                            pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION) ||
                            pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK_ONLY)

                    val uiManager = getSystemService(UiModeManager::class.java)
                    // A null UiModeManager makes the comparison false instead of throwing.
                    val isTvUiMode = uiManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION

                    val hasNoTouchscreen = !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)

                    // The signals are OR-ed, so a device that merely lacks the touchscreen feature
                    // reports true even without any TV feature.
                    val isTvByHeuristics = isLeanbackDevice || isTvUiMode || hasNoTouchscreen

                    result.success(isTvByHeuristics)
                }
                else -> result.notImplemented()
            }
        }
        
        // Thumbnail Channel
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, THUMBNAIL_CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "generateThumbnail" -> {
                    val path = call.argument<String>("path")
                    val cacheKey = call.argument<String>("cacheKey")
                    // Validated before the coroutine starts, so bad arguments get an immediate
                    // error reply.
                    if (path == null || cacheKey == null) {
                        result.error("INVALID_ARGS", "Path or cacheKey missing", null)
                        return@setMethodCallHandler
                    }
                    
                    // Frame extraction can touch the network and disk, so it runs on the IO
                    // dispatcher; both replies switch back to Main because the channel Result is
                    // answered on the main thread.
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            val headers = call.argument<Map<String, String>>("headers") ?: emptyMap()
                            val thumbnailData = generateThumbnail(path, cacheKey, headers)
                            withContext(Dispatchers.Main) {
                                result.success(thumbnailData)
                            }
                        } catch (e: Exception) {
                            withContext(Dispatchers.Main) {
                                // A failure is reported as null, the same value Dart gets when no
                                // frame could be read.
                                result.success(null)
                            }
                        }
                    }
                }
                else -> result.notImplemented()
            }
        }
    }
    
    private fun generateThumbnail(path: String, cacheKey: String, headers: Map<String, String>): Map<String, Any>? {
        val retriever = MediaMetadataRetriever()
        return try {
            // The "http" prefix also matches "https". Remote sources use the overload that takes
            // request headers, with an empty map when none were given; anything else is opened as
            // a local path.
            if (path.startsWith("http") || path.startsWith("https")) {
                if (headers.isNotEmpty()) {
                    retriever.setDataSource(path, headers)
                } else {
                    retriever.setDataSource(path, HashMap<String, String>())
                }
            } else {
                retriever.setDataSource(path)
            }
            
            // Get frame at 5 seconds
            val timeInMicros = 5000000L 
            
            // The time is in microseconds, so this requests a frame near the 5-second mark; a null
            // bitmap leads to a null return below.
            val bitmap = retriever.getFrameAtTime(timeInMicros)
            
            val durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            // The duration metadata is a string of milliseconds; if it is missing or unparsable,
            // the reported duration is 0.
            val duration = durationStr?.toLongOrNull() ?: 0L
            
            if (bitmap != null) {
                // Save to cache
                val cacheDir = java.io.File(context.cacheDir, "thumbnails")
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs()
                }
                
                // Md5 hash of cacheKey for filename
                val md = java.security.MessageDigest.getInstance("MD5")
                // The file name depends only on cacheKey, so repeating a key overwrites the same
                // JPEG instead of adding a new one.
                val digest = md.digest(cacheKey.toByteArray())
                // Each of the 16 digest bytes becomes two lowercase hex digits, giving a
                // 32-character name plus ".jpg".
                val hashString = digest.joinToString("") { "%02x".format(it) }
                val file = java.io.File(cacheDir, "$hashString.jpg")
                
                // use closes the stream even if compression throws; the JPEG is written at quality
                // 75.
                java.io.FileOutputStream(file).use { out ->
                    bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 75, out)
                }
                
                // Dart receives the absolute file path and the duration in milliseconds.
                mapOf(
                    "path" to file.absolutePath,
                    "duration" to duration
                )
            } else {
                null
            }
        } catch (e: Exception) {
            // Any exception during setup, extraction or writing collapses to null.
            null
        } finally {
            try {
                // Release runs on every path, and its own exceptions are swallowed so they cannot
                // replace the value already being returned.
                retriever.release()
            } catch (e: Exception) {}
        }
    }
    
    private fun launchNativePlayer(videoUrl: String, startPosition: Long, title: String, result: MethodChannel.Result) {
        // Holds the Dart call open until onActivityResult answers it. Only one launch is tracked
        // at a time; a newer launch first answers the stored one as unsuccessful.
        pendingResult?.success(mapOf("success" to false, "finalPosition" to 0L))
        pendingResult = result
        val intent = Intent(this, NativeExoPlayerActivity::class.java).apply {
            putExtra("video_url", videoUrl)
            putExtra("start_position", startPosition)
            putExtra("title", title)
        }
        // The outcome comes back through onActivityResult, matched by this request code.
        startActivityForResult(intent, NATIVE_PLAYER_REQUEST_CODE)
    }
    
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == NATIVE_PLAYER_REQUEST_CODE) {
            // If the player sets no data or extra, the position is 0. For example, a cancelled
            // player yields success false and finalPosition 0.
            val finalPosition = data?.getLongExtra("final_position", 0L) ?: 0L
            pendingResult?.success(mapOf(
                "success" to (resultCode == RESULT_OK),
                "finalPosition" to finalPosition
            ))
            // Cleared so the next launch does not try to answer this already-completed call a
            // second time.
            pendingResult = null
        }
    }

    /**
     * Only forwards to the superclass; no PiP state is reported back to Dart from here.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
    }
}
