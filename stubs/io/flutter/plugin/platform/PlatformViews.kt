// Stand-in for the Flutter embedding: the registry keeps each view factory by type.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import io.flutter.plugin.common.MessageCodec

interface PlatformView {
    fun getView(): View?
    fun dispose()
}

abstract class PlatformViewFactory(val createArgsCodec: MessageCodec<Any?>) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

class PlatformViewRegistry {
    val factories = mutableMapOf<String, PlatformViewFactory>()

    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory) {
        // Repeats overwrite here; Flutter's keeps the first, returning false.
        factories[viewTypeId] = factory
    }
}

class PlatformViewsController {
    val registry = PlatformViewRegistry()
}
