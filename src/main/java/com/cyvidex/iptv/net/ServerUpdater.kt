/*
 * Fetches the newest upstream server source for a branch and writes it over the bundled Node
 * project directory. latest() asks the commits endpoint for one commit. download() streams the
 * branch zip into cacheDir. apply() unzips it into a staging folder and runs checkDependencies
 * before any write, then filters paths and patches Unicode property escapes in memory. It then
 * writes each file, backing up whatever it replaces and rolling back on a write failure. The
 * server-update, server-stage and server-backup cache folders are each wiped when the call that
 * uses them starts, so download must run before apply.
 */
package com.cyvidex.iptv.net

import android.content.Context
import com.cyvidex.iptv.node.LocalServer
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * 把上游服务端源码热更新到内置 Node 后端目录（[LocalServer.projectDir]）。
 *
 * 机制：从 GitHub commits API 取分支最新一条提交作为更新目标；从 codeload 下载
 * 该分支 zip；解压后只把 node_modules/、.git/、[KEEP_LOCAL]、[SKIP_UPDATE_DIRS]、
 * [SKIP_UPDATE_FILES] 之外的文件覆盖到本地项目目录。文本文件里的 Unicode 属性转义
 * 会先按 [UNICODE_PATCHES] 替换成字符范围。上游新增依赖或依赖主版本变化时抛错，
 * 因为 node_modules 不随热更新升级。
 */
object ServerUpdater {

    /**
     * Interpolated into both the API and CODELOAD defaults, so changing it moves both endpoints
     * unless the system properties override them.
     */
    const val REPO = "example-owner/iptv"

    /** 热更新永远不覆盖的本地文件。 */
    internal val KEEP_LOCAL = setOf("bootstrap.mjs", "package.json", "package-lock.json")

    /** 上游仓库里不属于服务端运行时、也不落进设备 server 目录的目录和文件。 */
    internal val SKIP_UPDATE_DIRS = setOf(
        "scripts", "test", "tests",
        "Resources", "logo-pack", ".github", ".idea", ".vscode"
    )
    /**
     * Matched against the last path segment only, so a listed name is skipped at any depth, for
     * example lib/bump-version.js as well.
     */
    internal val SKIP_UPDATE_FILES = setOf(
        "bump-version.js",
        "fetchURLByAndroid720p.js"
    )

    // System properties iptv.github.api / iptv.github.codeload point these at another server.
    private val API = System.getProperty("iptv.github.api", "https://api.github.com/repos/$REPO")
    private val CODELOAD = System.getProperty("iptv.github.codeload", "https://codeload.github.com/$REPO/zip/refs/heads")

    /**
     * Shared by latest and download; the connect timeout applies per connection attempt.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS) // 读超时；不限制整个下载的总时长
        .build()

    /**
     * Filled by latest: title is the first message line cut to 120 characters, date the first 10
     * characters of the committer timestamp.
     */
    data class Commit(val sha: String, val title: String, val date: String)

    /** 本地项目 package.json 里的 version；缺失或为空返回 null。 */
    fun bundledVersion(context: Context): String? = runCatching {
        // A missing file or malformed JSON is swallowed by runCatching and yields null.
        val pkg = File(LocalServer.projectDir(context), "package.json").readText()
        JSONObject(pkg).optString("version").takeIf { it.isNotBlank() }
    }.getOrNull()

    /** 取分支最新一次提交；网络/IO 异常 → null。 */
    suspend fun latest(branch: String = "main"): Commit? = withContext(Dispatchers.IO) {
        // Any exception thrown inside becomes null through getOrNull, so callers cannot tell an
        // HTTP error from a parse error.
        runCatching {
            val req = Request.Builder()
                .url("$API/commits?per_page=1&sha=$branch")
                .header("User-Agent", "AkiraIPTV/1.0 (Android)")
                .header("Accept", "application/vnd.github+json")
                .build()
            val body = client.newCall(req).execute().use {
                // A non-2xx status is turned into an exception here so it ends in the same null
                // result.
                if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
                it.body?.string().orEmpty()
            }
            val arr = JSONArray(body)
            // An empty array means the branch has no commits; return@runCatching makes the whole
            // call yield null.
            if (arr.length() == 0) return@runCatching null
            val o = arr.getJSONObject(0)
            val cm = o.optJSONObject("commit")
            val subject = cm?.optString("message").orEmpty()
                .lineSequence().firstOrNull().orEmpty()
            // The first 10 characters of an ISO 8601 timestamp are its YYYY-MM-DD part.
            val date = cm?.optJSONObject("committer")?.optString("date").orEmpty()
            Commit(
                sha = o.optString("sha"),
                title = subject.take(120),
                date = date.take(10)
            )
        }.getOrNull()
    }

    /** 从 codeload 下载某分支 zip 到缓存，返回 zip 文件；[onProgress] 收到 0~100。 */
    suspend fun download(
        context: Context,
        branch: String,
        onProgress: (Int) -> Unit
    ): File = withContext(Dispatchers.IO) {
        val dir = File(context.cacheDir, "server-update").apply { mkdirs() }
        // The fixed file name means each download replaces the previous zip.
        val zip = File(dir, "source.zip").apply { if (exists()) delete() }
        val req = Request.Builder().url("$CODELOAD/$branch")
            .header("User-Agent", "AkiraIPTV/1.0 (Android)").build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("下载失败 HTTP ${resp.code}")
            val body = resp.body ?: throw IOException("下载内容为空")
            // contentLength is -1 when the server sends no length, and then no progress is
            // reported at all.
            val total = body.contentLength()
            body.byteStream().use { input ->
                zip.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    var n: Int
                    // read returns -1 at end of stream, which ends the loop.
                    while (input.read(buf).also { n = it } > 0) {
                        out.write(buf, 0, n)
                        done += n
                        // done*100 is computed in Long; for total 2,000,000 and done 500,000 this
                        // reports 25.
                        if (total > 0) onProgress(((done * 100) / total).toInt())
                    }
                }
            }
        }
        zip
    }

    /**
     * 把 zip 应用到本地项目目录（不动 node_modules 和 [KEEP_LOCAL]）。
     * 覆盖前把被覆盖的原文件备份到缓存，任何写入失败就回滚备份（恢复旧
     * 版、删除本次新增文件）；全部成功后才清理缓存。
     * @return 应用的文件数量。
     */
    suspend fun apply(
        context: Context,
        zip: File,
        onStep: (String) -> Unit = {}
    ): Int = withContext(Dispatchers.IO) {
        // The stage is emptied first so files from an earlier run cannot leak into this one.
        val stage = File(context.cacheDir, "server-stage").apply {
            deleteRecursively(); mkdirs()
        }
        onStep("解压源码…")
        unzip(zip, stage)
        // The archive wraps everything in one top-level folder; the first directory found becomes
        // root, else the stage itself.
        val root = stage.listFiles()?.firstOrNull { it.isDirectory } ?: stage // 剥掉顶层目录

        val target = LocalServer.projectDir(context)

        // 依赖检查必须在写入之前完成
        checkDependencies(root, target)

        // 收集要覆盖的文件
        val files = root.walkTopDown()
            .filter { it.isFile }
            .filterNot { f ->
                val rel = f.relativeTo(root).invariantSeparatorsPath
                // Paths use forward slashes. KEEP_LOCAL compares the whole relative path, so only
                // root-level package.json is kept and web/package.json is overwritten.
                // SKIP_UPDATE_DIRS likewise only matches top-level folders.
                rel.startsWith("node_modules/") || rel in KEEP_LOCAL
                    || rel.startsWith(".git/")
                    || rel.substringAfterLast('/') in SKIP_UPDATE_FILES
                    || SKIP_UPDATE_DIRS.any { rel.startsWith("$it/") }
            }
            .toList()
        // An app.js at any depth is enough to pass this check.
        if (files.none { it.name == "app.js" }) {
            throw IOException("下载的内容不像服务端源码（缺少 app.js）")
        }

        // 打运行时补丁到内存 staging
        onStep("打运行时补丁…")
        // Every file is read and patched before anything is written, so an unsupported escape in
        // patchUnicode aborts with the target untouched.
        val staged = HashMap<String, ByteArray>(files.size)
        for (f in files) {
            val rel = f.relativeTo(root).invariantSeparatorsPath
            var content = f.readBytes()
            // Only extensions accepted by isText are decoded and patched; everything else is
            // copied byte for byte.
            if (isText(rel)) {
                val patched = patchUnicode(content.toString(Charsets.UTF_8))
                content = patched.toByteArray(Charsets.UTF_8)
            }
            staged[rel] = content
        }

        // 写入目标，每个覆盖目标先备份到 cacheDir/server-backup
        onStep("覆盖内置源码…")
        // Holds pre-update copies under the same relative paths, so rollback can map them straight
        // back onto target.
        val backup = File(context.cacheDir, "server-backup").apply {
            deleteRecursively(); mkdirs()
        }
        val addedRels = ArrayList<String>() // 源码新增（旧版没有）——回滚删除用
        try {
            // Write order follows HashMap iteration and is not stable.
            for ((rel, content) in staged) {
                val dest = File(target, rel)
                // 覆盖已有文件前先备份；新增文件记下，回滚时删除
                if (dest.exists()) {
                    val bak = File(backup, rel).apply { parentFile?.mkdirs() }
                    // The copy is made before the write, so a failure during writeBytes still
                    // leaves the old content restorable.
                    dest.copyTo(bak, overwrite = true)
                } else {
                    addedRels += rel
                }
                dest.parentFile?.mkdirs()
                dest.writeBytes(content)
            }
        } catch (e: Throwable) {
            // 回滚：恢复被覆盖的备份、删除本次新增的
            rollback(target, backup, addedRels)
            throw IOException("写入失败，已回滚：${e.message}")
        }

        onStep("清理缓存…")
        // The backup folder is not removed here; the next apply clears it.
        stage.deleteRecursively()
        zip.delete()
        // Counts written files, which includes both overwritten and newly added ones.
        staged.size
    }

    /**
     * 检测上游 package.json 的依赖列表是否与本地兼容——
     *   • 新增依赖：本地没有对应 node_modules；
     *   • 主版本变化：上游 `^` 范围的主版本与本地已装的主版本不一致。
     * 任一 → 抛错，需要等新的 APK。
     */
    @Throws(IOException::class)
    internal fun checkDependencies(stagedRoot: File, localProject: File) {
        // If either package.json cannot be read, or has no dependencies object, the check passes
        // without blocking.
        val remoteDeps = runCatching {
            JSONObject(File(stagedRoot, "package.json").readText())
                .optJSONObject("dependencies")
        }.getOrNull() ?: return // 读不到上游依赖 → 不阻断

        val localDeps = runCatching {
            JSONObject(File(localProject, "package.json").readText())
                .optJSONObject("dependencies")
        }.getOrNull() ?: return // 读不到本地依赖 → 不阻断

        // STRIPPED_DEPS only exempts names from the added-dependency test below.
        val remoteKeys = remoteDeps.keys().asSequence()
            .filterNot { it in STRIPPED_DEPS }.toSet()
        val localKeys = localDeps.keys().asSequence().toSet()
        // Example: remote {a, b, puppeteer} and local {a} give added = {b}, which throws.
        val added = remoteKeys - localKeys
        if (added.isNotEmpty()) {
            throw IOException(
                "上游新增依赖 $added，热更新带不动 node_modules，需要等新的 APK"
            )
        }
        // 比对本地 node_modules 里已装的主版本与上游 `^` 范围的主版本；
        // 本地没装或上游不是 `^` 写法就跳过。
        for (k in localKeys) {
            val local = installedMajor(localProject, k) ?: continue
            val remote = remoteDeps.optString(k).let {
                // "^4.18.2" becomes "4.18.2", then "4", then 4; "~4.1.0" or a missing key gives
                // null and is skipped.
                if (it.startsWith("^")) it.trimStart('^').substringBefore(".").toIntOrNull() else null
            } ?: continue
            // Example: node_modules has 3.2.1 and upstream asks ^4.0.0, so 3 != 4 and the update
            // is refused.
            if (local != remote) throw IOException(
                "上游把 $k 升到主版本 $remote（本地 $local.x），需要等新的 APK"
            )
        }
    }

    /**
     * 把文本里的 Unicode 属性转义 `\p{...}` 替换成 [UNICODE_PATCHES] 里的粗范围字符类，
     * 当前运行时不支持这种转义；表里没有的转义直接抛错。
     */
    @Throws(IOException::class)
    internal fun patchUnicode(text: String): String {
        // Fast path: text without the escape is returned unchanged.
        if ("\\p{" !in text) return text
        val sb = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            // Each pass copies the plain text up to the next escape, then appends its replacement;
            // for "a\p{L}b" propOpen is 1, the key is "\p{L}" and i becomes 6.
            val propOpen = text.indexOf("\\p{", i)
            if (propOpen < 0) { sb.append(text, i, text.length); break }
            sb.append(text, i, propOpen)
            val propClose = text.indexOf('}', propOpen)
            // An opening "\p{" with no closing brace is copied verbatim and scanning stops.
            if (propClose < 0) { sb.append(text, propOpen, text.length); break }
            i = propClose + 1
            val key = text.substring(propOpen, i)
            var replacement = UNICODE_PATCHES[key]
            if (replacement == null) {
                // The throw propagates out of apply before the write phase.
                throw IOException("上游用了当前运行时不支持的 Unicode 属性转义 $key，需要人工适配")
            }
            // For "[\p{N}_]" the replacement loses its own brackets so its ranges join the outer
            // class.
            if (insideCharClass(text, propOpen)) {
                // 已在 `[...]` 类体内时，去掉替换内容自带的 `[`/`]`，避免嵌套字符类
                replacement = replacement.removePrefix("[").removeSuffix("]")
            }
            sb.append(replacement)
        }
        return sb.toString()
    }

    /** 从 `propOpen` 往前扫，判断是否处在正则字符类 `[...]` 内；遇到换行或未转义的 `/` 即认为在类外。 */
    private fun insideCharClass(text: String, propOpen: Int): Boolean {
        // Scans backward from just before the escape, stopping at the start of the line.
        var i = propOpen - 1
        while (i >= 0) {
            val c = text[i]
            // Escape detection looks only at the single preceding character.
            val escaped = i > 0 && text[i - 1] == '\\'
            if (c == '\n') return false
            if (!escaped) {
                when (c) {
                    ']' -> {
                        // Moves back to the matching unescaped "[" of the closed class so its
                        // contents are not mistaken for an open one.
                        i--
                        while (i >= 0 && (text[i] != '[' || (i > 0 && text[i - 1] == '\\'))) i--
                        if (i < 0) return false
                        i--
                        continue // 跳过整段已闭合的字符类，继续往前找
                    }
                    '[' -> return true
                    '/' -> return false // 到了正则定界符，不在字符类里
                }
            }
            i--
        }
        // Reaching the start of text without finding an open "[" means the escape is outside a
        // class.
        return false
    }

    /** 检查新增依赖时忽略的依赖名。 */
    internal val STRIPPED_DEPS = setOf("puppeteer")

    /** Unicode 属性转义 → 粗范围字符类的映射。 */
    private val UNICODE_PATCHES = mapOf(
        "\\p{Script=Han}" to "[\\u3400-\\u4DBF\\u4E00-\\u9FFF\\uF900-\\uFAFF]",
        "\\p{Han}" to "[\\u3400-\\u4DBF\\u4E00-\\u9FFF\\uF900-\\uFAFF]",
        "\\p{L}" to "[A-Za-z\\u00AA-\\u02AF\\u0370-\\u052F\\u3040-\\u30FF\\u4E00-\\u9FFF\\uAC00-\\uD7AF]",
        "\\p{N}" to "[0-9\\u0660-\\u0669\\uFF10-\\uFF19]",
        "\\p{Nd}" to "[0-9\\u0660-\\u0669\\uFF10-\\uFF19]",
        "\\p{Zs}" to "[ \\u00A0\\u2000-\\u200A\\u3000]",
        "\\p{P}" to "[!-\\/:-@\\[`{-~\\u3000-\\u303F\\uFF00-\\uFFEF]",
        "\\p{M}" to "[\\u0300-\\u036F\\u1AB0-\\u1AFF\\u1DC0-\\u1DFF\\u20D0-\\u20FF\\uFE20-\\uFE2F]",
        "\\p{S}" to "[\\u00A2-\\u00A5\\u20A0-\\u20BF\\u2100-\\u214F\\u2600-\\u27BF]",
        "\\p{Extended_Pictographic}" to "[\\u2600-\\u27BF\\u2B00-\\u2BFF\\u2190-\\u21FF\\u2300-\\u23FF]",
        "\\p{Emoji}" to "[\\u2600-\\u27BF\\u2B00-\\u2BFF]"
    )

    /** 把 zip 解压到 [target]，带路径穿越校验。 */
    private fun unzip(zip: File, target: File) {
        // Entries are streamed one at a time; nothing is held in memory beyond the copy buffer.
        ZipInputStream(zip.inputStream().buffered()).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                val out = File(target, entry.name)
                // Entries that resolve outside target are skipped without error, so extraction
                // continues.
                if (!out.canonicalPath.startsWith(target.canonicalPath + File.separator)) {
                    entry = zis.nextEntry
                    continue // zip-slip 防御
                }
                if (entry.isDirectory) {
                    out.mkdirs()
                } else {
                    out.parentFile?.mkdirs()
                    // copyTo reads only up to the end of the current entry.
                    out.outputStream().use { zis.copyTo(it, bufferSize = 64 * 1024) }
                }
                zis.closeEntry()
                entry = zis.nextEntry
            }
        }
    }

    /** 读 [project] 下 node_modules/[name]/package.json 的 version 主版本号（没装即 null）。 */
    private fun installedMajor(project: File, name: String): Int? = runCatching {
        val pkg = File(project, "node_modules/$name/package.json").readText()
        // A version of "3.2.1" gives 3; a non-numeric major gives null.
        val v = JSONObject(pkg).optString("version").substringBefore(".")
        v.toIntOrNull()
    }.getOrNull()

    /** 用备份恢复被覆盖的文件并删除本次新增的文件；出错时静默放弃。 */
    private fun rollback(target: File, backup: File, addedRels: List<String>) {
        // The first failure stops all remaining restores and deletions without reporting.
        runCatching {
            backup.walkTopDown().filter { it.isFile }.forEach { f ->
                val rel = f.relativeTo(backup).invariantSeparatorsPath
                val d = File(target, rel)
                d.parentFile?.mkdirs()
                f.copyTo(d, overwrite = true)
            }
            // Files that did not exist before the update are deleted to return target to its prior
            // set.
            addedRels.forEach { rel -> File(target, rel).delete() }
        }
        // backup 不在这里清理，下一次 apply 开始时会删除
    }

    private fun isText(rel: String): Boolean {
        // Lowercasing makes the extension match case-insensitive, so APP.JS is patched too.
        val lc = rel.lowercase()
        return lc.endsWith(".js") || lc.endsWith(".mjs") || lc.endsWith(".cjs")
            || lc.endsWith(".json") || lc.endsWith(".html") || lc.endsWith(".css")
    }
}
