/*
 * Wraps the native Node launcher. load loads the two shared libraries once and records any failure
 * text in lastError for the caller's message, and nativeStart passes the arguments, working
 * directory, log path and environment to native code.
 */
package com.cyvidex.iptv.node

/** Thin wrapper over the native Node launcher. */
object NodeRunner {
    @Volatile private var loaded = false
    @Volatile var lastError: String? = null
        private set

    /**
     * Load the native Node libraries. Safe to call repeatedly;
     * cheap after the first successful load.
     */
    @Synchronized
    fun load(): Boolean {
        // After a success, later calls return here at once. If either loadLibrary throws, loaded
        // stays false, so the next call tries both libraries again.
        if (loaded) return true
        return try {
            System.loadLibrary("node")
            System.loadLibrary("node_launcher") // JNI bridge
            loaded = true; lastError = null; true
        } catch (t: Throwable) {
            lastError = "${t.javaClass.simpleName}: ${t.message}"; false
        }
    }

    /**
     * Starts Node with `argv`, `cwd` as the working directory, output
     * written to `logPath`, env entries as `KEY=VALUE`.
     * Returns the native error code (0 = launched).
     */
    external fun nativeStart(
        argv: Array<String>,
        cwd: String,
        logPath: String,
        env: Array<String>,
    ): Int
}
