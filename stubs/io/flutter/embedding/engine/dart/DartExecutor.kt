// Stand-in for the Flutter embedding: only the messenger.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

/**
 * Flutter's takes FlutterJNI and AssetManager.
 */
class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
