/*
 * Runs the in-app update flow on an activity. checkAndPrompt fetches update info from a manifest
 * address, compares its version with the installed one, and offers a dialog when it is newer.
 * Accepting the dialog starts download, which shows a progress dialog the user cannot dismiss,
 * saves the file and then hands it to install. A manual check toasts every outcome, while an
 * automatic check stays silent unless an update is found. Both coroutines run in the activity's
 * lifecycleScope, so they end when the activity is destroyed.
 */
package com.cyvidex.iptv.ui

import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.cyvidex.iptv.net.UpdateManager

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

object UpdateUi {

    fun toast(activity: AppCompatActivity, msg: String) =
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()

    fun checkAndPrompt(activity: AppCompatActivity, manifest: String, manual: Boolean) {
        // A blank manifest address ends the check at once, and only a manual check tells the user
        // why.
        if (manifest.isBlank()) {
            if (manual) toast(activity, "请先填写更新清单地址")
            return
        }
        if (manual) toast(activity, "正在检查更新…")
        val isTv = TvUi.isTv(activity)
        activity.lifecycleScope.launch {
            // Any failure from check turns into null, so a failed automatic check shows nothing
            // and a manual one toasts the error message.
            val info = runCatching { UpdateManager.check(manifest, isTv) }.getOrElse {
                if (manual) toast(activity, "检查失败：${it.message}")
                null
            }
            val cur = UpdateManager.currentVersion()
            // An update is offered only when info exists and isNewer ranks its versionName above
            // the installed version; otherwise a manual check reports the current version.
            if (info != null && UpdateManager.isNewer(info.versionName, cur)) {
                prompt(activity, info)
            } else if (manual) {
                toast(activity, "已是最新版本 v$cur")
            }
        }
    }

    private fun prompt(activity: AppCompatActivity, info: UpdateManager.Info) {
        // Release notes are cut to their first 600 characters, and blank notes are replaced by a
        // placeholder message.
        val notes = info.notes.take(600).ifBlank { "无更新说明" }
        AlertDialog.Builder(activity)
            .setTitle("发现新版本 v${info.versionName}")
            .setMessage(notes)
            .setPositiveButton("立即更新") { _, _ -> download(activity, info) }
            .setNegativeButton("稍后", null)
            .show()
    }

    private fun download(activity: AppCompatActivity, info: UpdateManager.Info) {
        // A stock one-line list item is reused as the dialog body, and its text is overwritten
        // with each percentage.
        val progressText =
            activity.layoutInflater.inflate(android.R.layout.simple_list_item_1, null) as TextView
        progressText.text = "0%"
        progressText.setPadding(48, 32, 48, 32)
        val dialog = AlertDialog.Builder(activity)
            .setTitle("正在下载更新")
            .setView(progressText)
            .setCancelable(false)
            .create()
        dialog.show()

        activity.lifecycleScope.launch {
            val result = runCatching {
                // The code does not assume which thread the progress callback runs on, so each
                // percentage update is posted to the UI thread.
                UpdateManager.download(activity, info.downloadUrl) { p ->
                    activity.runOnUiThread { progressText.text = "$p%" }
                }
            }
            // A cancelled job means the activity is gone: nothing is shown on it.
            (result.exceptionOrNull() as? CancellationException)?.let { throw it }
            // The progress dialog closes on both success and failure before the result is
            // reported.
            dialog.dismiss()
            result.onSuccess { file ->
                toast(activity, "下载完成，开始安装")
                // Install errors are caught separately so they get their own message after the
                // download-complete toast.
                runCatching { UpdateManager.install(activity, file) }
                    .onFailure { toast(activity, "安装失败：${it.message}") }
            }.onFailure { toast(activity, "下载失败：${it.message}") }
        }
    }
}
