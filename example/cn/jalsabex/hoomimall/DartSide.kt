/*
 * Plays the Dart side of the Flutter stand-in for the start example and the tests: sends method
 * calls to a channel of a running MainActivity, listens to event channels, and keeps (and can
 * print) every reply, event and call that the app sends back to Dart.
 */
package cn.jalsabex.hoomimall

import io.flutter.plugin.common.MethodChannel

class DartSide(activity: MainActivity, private val printAll: Boolean = false) {
    /** Each event or call from the app: channel, method ("success" for an event) and arguments. */
    val received = mutableListOf<Triple<String, String, Any?>>()
    private val executor = activity.flutterEngine.dartExecutor

    init {
        executor.setDartListener { channel, method, arguments ->
            received += Triple(channel, method, arguments)
            if (printAll) println("app -> dart  $channel $method $arguments")
        }
    }

    fun call(channel: String, method: String, arguments: Any? = null): Reply =
        Reply("$channel $method").also { executor.dispatch(channel, method, arguments, it) }

    fun listen(channel: String) = call(channel, "listen")

    fun events(channel: String) = received.filter { it.first == channel && it.second == "success" }.map { it.third }

    inner class Reply(private val label: String) : MethodChannel.Result {
        var done = false
        var value: Any? = null
        var errorCode: String? = null
        var notImplemented = false

        override fun success(result: Any?) = answer { value = result }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            answer { this.errorCode = errorCode; value = errorMessage }

        override fun notImplemented() = answer { notImplemented = true }

        private fun answer(set: () -> Unit) {
            check(!done) { "$label answered twice" }
            done = true
            set()
            if (printAll) println("reply        $label: " + (if (notImplemented) "notImplemented" else errorCode?.let { "error $it $value" } ?: value))
        }
    }
}
