// Stand-in for the Flutter embedding: the messenger keeps each channel's handler. No byte encoding.
package io.flutter.plugin.common

class BinaryMessenger {
    val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
}

class MethodCall(val method: String, val arguments: Any?) {
    /**
     * Non-Map arguments give null here; Flutter's throws ClassCastException, and also reads
     * JSONObject keys.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}

interface MessageCodec<T>

class StandardMessageCodec private constructor() : MessageCodec<Any?> {
    companion object {
        val INSTANCE = StandardMessageCodec()
    }
}
