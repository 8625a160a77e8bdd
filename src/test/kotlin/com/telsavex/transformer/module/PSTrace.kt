/*
 * Records each call that instrumented code makes on a trace object as a string in the shared
 * events list, and holds settings fields that settings() joins with bars for tests to check.
 */
package com.telsavex.transformer.module

// Test double of the app's runtime library: records what the instrumented code calls.

@JvmField val events = mutableListOf<String>()
@JvmField var VERSION = "none"
@JvmField var FRAME_SAMPLE_RATE = -1
@JvmField var USER_SESSION_REMOTE_LOGGING_ENABLED = false
@JvmField var TRACE_FORMAT = "none"
@JvmField var BUILD_ID = "none"

/**
 * With the defaults it gives none|-1|false|none|none.
 */
fun settings() = "$VERSION|$FRAME_SAMPLE_RATE|$USER_SESSION_REMOTE_LOGGING_ENABLED|$TRACE_FORMAT|$BUILD_ID"

class PSTrace(className: String, methodName: String, hash: Long, objectId: Int, parentId: Int) {
    init {
        // The id is the JVM identity hash of this trace object.
        events.add("start $className::$methodName parent=$parentId id=${System.identityHashCode(this)}")
    }

    fun end() {
        events.add("end")
    }

    fun setParent(parent: Boolean) {
        events.add("parent")
    }

    fun logArg(value: Any?) {
        events.add("arg $value")
    }

    fun logArg(value: Int) {
        events.add("arg $value")
    }

    fun logValue(value: Int) {
        events.add("value $value")
    }

    companion object {
        @JvmStatic
        fun coverRunnable(runnable: Runnable) = runnable
    }
}
