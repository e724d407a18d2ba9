// Stand-in for Flutter's MethodCall: a method name and its arguments, read by key from a map.
package io.flutter.plugin.common

class MethodCall(val method: String, private val arguments: Any?) {
    /**
     * Reads map arguments only, not Flutter's JSONObject ones.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<String, Any?>?)?.get(key) as T?
}
