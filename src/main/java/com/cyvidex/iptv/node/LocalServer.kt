/*
 * Manages a bundled Node server's lifecycle: start unpacks the zipped project from assets when its
 * version mark differs, loads the native runtime through NodeRunner, and launches Node with a
 * fixed environment and optional arguments from cmdline.txt. awaitReady then polls the loopback
 * port until it accepts connections. Once a context is known, every change to state or message is
 * written to a status file, so other processes read status through status rather than these
 * fields. A saved failure counter goes up on each start and is cleared on readiness; after
 * repeated failed boots it triggers deletion and re-extraction of the project.
 */
package com.cyvidex.iptv.node

import android.content.Context
import com.cyvidex.iptv.util.NetInfo
import java.io.File
import java.io.FileOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream

/**
 * 嵌入式 Node 本地服务的管理器。
 *
 * 仅管理生命周期（解压、启动、端口就绪探测）。
 */
object LocalServer {

    const val PORT = 1905

    private const val ASSET_ZIP = "nodejs-project.zip"
    private const val MARK_FILE = ".extract_version"

    enum class State { STOPPED, EXTRACTING, STARTING, RUNNING, FAILED }

    @Volatile var state: State = State.STOPPED
        /**
         * Each setter writes the file with the other field's current value, so setting state and
         * then message writes twice and briefly pairs the new state with the old message.
         */
        private set(value) { field = value; publish(value, message) }
    @Volatile var message: String = "未启动"
        private set(value) { field = value; publish(state, value) }

    // 写入状态文件，供其他进程读取运行状态。
    private fun publish(state: State, message: String) {
        // Until start or markStopped stores a context, changes stay in memory and no file is
        // written; write errors are swallowed.
        val ctx = appContext ?: return
        runCatching {
            File(ctx.filesDir, STATUS_FILE)
                .writeText("${state.name}\n${message.replace('\n', ' ')}\n${System.currentTimeMillis()}")
        }
    }
    /** 跨进程可见的 (状态, 描述)。读状态文件，不查本地变量。 */
    fun status(context: Context): Pair<State, String> {
        val f = File(context.applicationContext.filesDir, STATUS_FILE)
        // A missing or unreadable file reads as STOPPED with an empty message, and an unrecognised
        // first line also falls back to STOPPED.
        val lines = runCatching { f.readLines() }.getOrNull() ?: return State.STOPPED to ""
        val st = runCatching { State.valueOf(lines.getOrNull(0).orEmpty()) }.getOrDefault(State.STOPPED)
        return st to lines.getOrNull(1).orEmpty()
    }
    fun statusMessage(context: Context): String =
        status(context).second.ifBlank { "未启动" }
    private const val STATUS_FILE = "local-server-status.txt"

    /**
     * Set only after nativeStart returns 0; together with state it lets start return early while a
     * launch is in progress or already running.
     */
    @Volatile private var started = false
    /**
     * A single daemon thread runs probes one at a time and does not keep the process alive.
     */
    private val probeExecutor = Executors.newSingleThreadExecutor { r -> Thread(r, "local-server-probe").apply { isDaemon = true } }
    @Volatile private var appContext: Context? = null

    /** 标记为已手动停止，并写入状态文件。 */
    fun markStopped(context: Context) {
        appContext = context.applicationContext
        state = State.STOPPED
        message = "已手动停止"
    }

    /** 本机 M3U 订阅地址。 */
    fun subscribeUrl(): String = "http://127.0.0.1:$PORT/interface.m3u"

    /** 管理页地址。 */
    fun adminUrl(host: String = "127.0.0.1"): String = "http://$host:$PORT/admin"

    /** 局域网访问用的管理页地址；没有局域网 IP 时为 null。 */
    fun lanAdminUrl(): String? = NetInfo.lanIp()?.let { "http://$it:$PORT/admin" }

    fun projectDir(context: Context): File = File(context.filesDir, "nodejs-project")
    fun dataDir(context: Context): File = File(context.filesDir, "data")
    fun logFile(context: Context): File = File(File(context.filesDir, "logs"), "node.log")

    /** 读取 node.log 最后 N 行（运行日志查看）。 */
    fun tailLog(context: Context, lines: Int = 40): String {
        val f = logFile(context)
        if (!f.exists()) return "（还没有日志）"
        return runCatching {
            f.readLines().takeLast(lines).joinToString("\n")
        }.getOrElse { "（日志读取失败）" }
    }

    /**
     * 幂等启动。首次会把内置版本解压到 filesDir，再通过 native launcher
     * 启动 Node（默认 bootstrap.mjs）。成功返回 true（进入 STARTING）。
     */
    @Synchronized
    fun start(context: Context): Boolean {
        // A FAILED or STOPPED state falls through, so a later call runs the whole sequence again.
        if (started && (state == State.RUNNING || state == State.STARTING)) return true
        val app = context.applicationContext
        appContext = app
        return try {
            // 连续启动失败过多时，回滚到 APK 自带版本。
            guardBrokenProject(app)
            val project = ensureProject(app)
            // The count goes up before the runtime is loaded, so a load or launch failure in this
            // call also counts toward the fallback threshold.
            countBootAttempt(app)            // 自增失败计数（端口就绪后由 awaitReady 清零）
            if (!NodeRunner.load()) {
                fail("Node 运行时加载失败：${NodeRunner.lastError ?: "未知原因"}")
                return false
            }
            val data = dataDir(app).apply { mkdirs() }
            val logDir = File(app.filesDir, "logs").apply { mkdirs() }
            val log = File(logDir, "node.log").apply { appendText("\n===== local server start ${System.currentTimeMillis()} =====\n") }
            // filesDir/cmdline.txt 存在时（每行一个参数）替换默认的启动参数。
            val argv = customArgv(app) ?: arrayOf("node", "bootstrap.mjs")

            // DATA_DIR and mdataDir point to the same directory, and each entry is passed as
            // KEY=VALUE.
            val env = arrayOf(
                "DATA_DIR=${data.absolutePath}",
                "mdataDir=${data.absolutePath}",
                "HOME=${app.filesDir.absolutePath}",
                "TMPDIR=${app.cacheDir.absolutePath}",
                "NODE_ENV=production",
                "UV_THREADPOOL_SIZE=8"
            )
            state = State.STARTING; message = "正在启动 Node 服务…"
            val rc = NodeRunner.nativeStart(argv, project.absolutePath, log.absolutePath, env)
            if (rc != 0) { fail("启动 Node 线程失败（code=$rc）"); return false }
            started = true
            true
        } catch (t: Throwable) {
            fail("启动异常：${t.javaClass.simpleName}: ${t.message}")
            false
        }
    }

    /** 轮询探测端口，最长至 timeout 毫秒。供 UI 在后台线程调用。 */
    fun awaitReady(timeoutMs: Long = 120_000): Boolean {
        // A refused connection fails fast, so with the defaults the loop makes about 240 polls
        // spaced 500 ms apart. A probe that hangs can take up to 1.5 s per round.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // Lets a failure recorded by start end the wait at once instead of running out the
            // timeout.
            if (state == State.FAILED) return false
            if (probe()) {
                state = State.RUNNING; message = "服务运行中 · 127.0.0.1:$PORT"
                appContext?.let { bootPrefs(it).edit().putInt(KEY_FAILS, 0).apply() }   // 启动成功，复位失败计数
                return true
            }
            Thread.sleep(500)
        }
        // A state already set to RUNNING is left alone; otherwise the timeout is reported as
        // FAILED.
        if (state != State.RUNNING) { state = State.FAILED; message = "端口 $PORT 未就绪（详见日志）" }
        return state == State.RUNNING
    }

    /** 快速连接探测：127.0.0.1:1905 是否可接受连接。 */
    fun probe(): Boolean = runCatching {
        // Connect is bounded at 800 ms inside the task and the wait at 1500 ms outside it. A
        // timeout, refusal or interruption makes runCatching return false.
        probeExecutor.submit<Boolean> {
            Socket().use { s -> s.connect(InetSocketAddress("127.0.0.1", PORT), 800) }; true
        }.get(1500, TimeUnit.MILLISECONDS)
    }.getOrDefault(false)

    // ---- 自定义启动参数 + 启动失败回滚 ----

    private const val KEY_FAILS = "consecutive_fails"
    private const val BOOT_PREF = "local_server_boot"
    // 连续失败达到此次数即判定本地源码已坏，回退到 APK 自带版本。
    private const val MAX_FAILS_BEFORE_FALLBACK = 2

    private fun bootPrefs(context: Context) =
        context.getSharedPreferences(BOOT_PREF, Context.MODE_PRIVATE)

    /** 内部存储 filesDir/cmdline.txt：每行一个启动参数（空行忽略）。无则返回 null。 */
    private fun customArgv(context: Context): Array<String>? {
        val f = File(context.filesDir, "cmdline.txt")
        if (!f.exists()) return null
        val lines = runCatching { f.readLines().filter { it.isNotBlank() }.toTypedArray() }.getOrNull()
        return lines?.takeIf { it.isNotEmpty() }
    }

    /** 连续失败过多 → 删除已解出的源码，回退 APK 自带版本。 */
    private fun guardBrokenProject(context: Context) {
        // Example: two starts that never reach readiness leave the count at 2. The third start
        // deletes the project and resets the count to 0, and countBootAttempt then raises it to 1.
        if (bootPrefs(context).getInt(KEY_FAILS, 0) < MAX_FAILS_BEFORE_FALLBACK) return
        runCatching { projectDir(context).deleteRecursively() }   // 删除已解出的源码，随后重新解压内置版本
        bootPrefs(context).edit().putInt(KEY_FAILS, 0).apply()
        // Because the mark file is now gone, ensureProject replaces this message with its own
        // extraction message straight away.
        state = State.EXTRACTING; message = "内置源码连续启动失败，已回滚到 APK 自带版本"
    }

    /** 自增持久化的失败计数；端口就绪后由 awaitReady 清零。 */
    private fun countBootAttempt(context: Context) {
        val p = bootPrefs(context)
        p.edit().putInt(KEY_FAILS, p.getInt(KEY_FAILS, 0) + 1).apply()
    }

    /** 首次或版本变化时把 assets 里的源码 zip 解到 filesDir/nodejs-project。 */
    private fun ensureProject(context: Context): File {
        val project = projectDir(context)
        val mark = File(project, MARK_FILE)
        val version = "22-1.5.4"
        // The extracted copy is reused only when the mark matches this version string and app.js
        // is present; anything else triggers a full re-extraction.
        if (mark.exists() && mark.readText().trim() == version && File(project, "app.js").exists()) {
            return project
        }
        state = State.EXTRACTING; message = "首次启动，正在解包内置服务…"
        // Wiping first keeps files from an older extraction from lingering alongside the new ones.
        if (project.exists()) project.deleteRecursively()
        project.mkdirs()
        context.assets.open(ASSET_ZIP).use { raw ->
            ZipInputStream(raw.buffered()).use { zin ->
                var entry = zin.nextEntry
                while (entry != null) {
                    val out = File(project, entry.name)
                    // guard against zip path traversal
                    if (!out.canonicalPath.startsWith(project.canonicalPath)) { entry = zin.nextEntry; continue }
                    if (entry.isDirectory) out.mkdirs()
                    else {
                        out.parentFile?.mkdirs()
                        FileOutputStream(out).use { fos -> zin.copyTo(fos, 64 * 1024) }
                    }
                    zin.closeEntry(); entry = zin.nextEntry
                }
            }
        }
        // The mark is written last, so an extraction cut short leaves no mark and is redone on the
        // next start.
        mark.writeText(version)
        return project
    }

    private fun fail(reason: String) { state = State.FAILED; message = reason }
}
