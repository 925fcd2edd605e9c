/*
 * Fetches the newest upstream commit inside the activity's lifecycleScope, then either shows a
 * toast or opens the update dialog, depending on the flags and the saved settings. If the user
 * confirms, the dialog calls apply. apply downloads and installs the source behind a progress
 * dialog that cannot be cancelled. AppSettings holds the shared state. Only the "ignore" button
 * writes serverSkipCommit. serverCommit and serverSynced are written only after an update
 * succeeds.
 */
package com.cyvidex.iptv.ui

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.cyvidex.iptv.data.AppSettings
import com.cyvidex.iptv.net.ServerUpdater
import com.cyvidex.iptv.service.LocalServerService
import com.cyvidex.iptv.util.AppRestart
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * 内置服务端一键更新的对话框流程：
 * 检查 GitHub 仓库最新提交 → 弹窗 → 下载源码 → 覆盖重启。
 * 版本比对用 commit sha；用户可点「忽略此版本」跳过某次提交。
 */
object ServerUpdateUi {

    /**
     * Both latest and download get this branch, so the commit that was checked and the archive
     * that is downloaded come from the same branch.
     */
    private const val BRANCH = "main" // 上游分支

    /**
     * @param manual true = 用户手动点的（总提示结果）；false = 静默检查（无更新就不打扰）。
     * @param force  true = 强制重下并覆盖当前内置源码（同版本也重下，也不看是否已忽略）。
     */
    fun checkAndPrompt(activity: AppCompatActivity, manual: Boolean, force: Boolean = false) {
        val settings = AppSettings(activity)
        if (manual) toast(activity, "正在检查内置服务端更新…")
        activity.lifecycleScope.launch {
            val commit = ServerUpdater.latest(BRANCH)
            // A silent check that fails gives the user no feedback.
            if (commit == null) {
                if (manual) toast(activity, "检查失败：拿不到 GitHub 提交（网络或限流）")
                return@launch
            }
            val synced = settings.serverCommit
            // Branch order matters. force comes first, so it skips both the up-to-date test and
            // the ignored test. The up-to-date test runs before the ignored test: if serverSynced
            // is true and serverCommit equals an ignored sha, a manual check reports "latest", not
            // "ignored".
            when {
                force -> prompt(activity, settings, commit, force = true)
                // 内置源码已同步且是最新的
                settings.serverSynced && synced == commit.sha ->
                    if (manual) toast(activity, "内置服务端已是最新 ${commit.sha.take(7)}")
                // 用户忽略过这个版本，静默检查不再提示
                commit.sha == settings.serverSkipCommit ->
                    if (manual) toast(activity, "此版本已忽略 ${commit.sha.take(7)}")
                else -> prompt(activity, settings, commit, force = false)
            }
        }
    }

    private fun prompt(
        activity: AppCompatActivity,
        settings: AppSettings,
        commit: ServerUpdater.Commit,
        force: Boolean,
    ) {
        val bundled = ServerUpdater.bundledVersion(activity)
        val msg = buildString {
            // The not-yet-synced notice appears only while serverSynced is false. The bundled
            // version is added only when it is not blank.
            if (!settings.serverSynced) {
                append("当前运行的是 APK 内置源码")
                if (!bundled.isNullOrBlank()) append("（$bundled）")
                append("，尚未与上游同步。\n\n")
            }
            append("上游仓库 github.com/example-dev/iptv 有新提交\n\n")
            append(commit.sha.take(7))
            if (commit.date.isNotBlank()) append(" · ").append(commit.date)
            append("\n")
            if (commit.title.isNotBlank()) append(commit.title).append("\n")
            append("\n更新方式：只覆盖内置的源码，不动依赖；完成后 App 会自动重启一次，约 30 秒。")
            if (force) append("\n\n（强制重下：等于把内置源码还原成上游最新版）")
        }
        val builder = AlertDialog.Builder(activity)
            .setTitle(if (force) "重新下载内置源码" else "内置服务端有更新")
            .setMessage(msg)
            .setPositiveButton("立即更新") { _, _ -> apply(activity, settings, commit) }
            .setNegativeButton("稍后", null)
        // In force mode the ignore button is left out, because that path never reads
        // serverSkipCommit.
        if (!force) {
            builder.setNeutralButton("忽略此版本") { _, _ ->
                settings.serverSkipCommit = commit.sha
                toast(activity, "已忽略 ${commit.sha.take(7)}")
            }
        }
        builder.show()
    }

    private fun apply(
        activity: AppCompatActivity,
        settings: AppSettings,
        commit: ServerUpdater.Commit,
    ) {
        val progress = AlertDialog.Builder(activity)
            .setTitle("正在更新内置服务端")
            .setMessage("0%")
            .setCancelable(false)
            .create()
        progress.show()
        activity.lifecycleScope.launch {
            // runCatching covers both download and apply, so a failure in either step ends up in
            // onFailure. The progress callbacks update the dialog through runOnUiThread.
            val result = runCatching {
                val zip = ServerUpdater.download(activity, BRANCH) { p ->
                    activity.runOnUiThread { progress.setMessage("下载源码 $p%") }
                }
                ServerUpdater.apply(activity, zip) { step ->
                    activity.runOnUiThread { progress.setMessage(step) }
                }
            }
            // A cancelled job means the activity is gone: nothing is shown on it.
            (result.exceptionOrNull() as? CancellationException)?.let { throw it }
            // The dialog is dismissed before checking the result, so it closes whether the update
            // succeeds or fails.
            progress.dismiss()
            // count is whatever ServerUpdater.apply returns. The settings are written before the
            // service stops and the app restarts, so the next check sees this sha as synced.
            result.onSuccess { count ->
                settings.serverCommit = commit.sha
                settings.serverSynced = true
                toast(activity, "已更新 $count 个文件，正在重启…")
                LocalServerService.stop(activity)
                AppRestart.restart(activity)
            }
            // On failure the settings are left unchanged, so the next check offers the same commit
            // again.
            result.onFailure { e ->
                AlertDialog.Builder(activity)
                    .setTitle("更新失败")
                    .setMessage(e.message ?: "未知错误")
                    .setPositiveButton("知道了", null)
                    .show()
            }
        }
    }

    private fun toast(activity: AppCompatActivity, msg: String) =
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
}
