/*
 * Shows and edits the app's stored settings. onCreate creates one AppSettings, binds the layout
 * views, copies the stored values into them, and then attaches listeners that write each radio or
 * checkbox change straight back to AppSettings. The two text fields are only persisted through
 * saveTextFields, which runs on save, on back, before an update check and on every onPause. A
 * lifecycleScope coroutine polls LocalServer once a second to refresh the embedded-server status
 * line and the admin addresses. The server controls keep the embeddedServer, serverPaused and
 * configured flags in step with LocalServerService start and stop calls, and dialogs show the
 * server log, a QR code of the admin address, and a reset of the unpacked server sources.
 */
package com.cyvidex.iptv.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.cyvidex.iptv.IptvApp
import com.cyvidex.iptv.R
import com.cyvidex.iptv.data.AppSettings
import com.cyvidex.iptv.data.PlaylistStore
import com.cyvidex.iptv.net.ServerUpdater
import com.cyvidex.iptv.node.LocalServer
import com.cyvidex.iptv.service.LocalServerService
import com.cyvidex.iptv.util.AppRestart
import com.cyvidex.iptv.util.QrCode

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SettingsActivity : AppCompatActivity() {

    /**
     * Wraps the base context with TvUi.wrap before any resources are read, so the layout inflated
     * in onCreate is built from the wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(TvUi.wrap(newBase))
    }

    /**
     * Created once in onCreate; every listener, the status loop and saveTextFields read and write
     * through this same instance.
     */
    private lateinit var settings: AppSettings
    private lateinit var sourceInput: EditText
    private lateinit var updateInput: EditText
    private lateinit var relayGroup: RadioGroup
    private lateinit var engineGroup: RadioGroup
    private lateinit var themeGroup: RadioGroup
    private lateinit var hwDecode: CheckBox
    private lateinit var autoRefresh: CheckBox
    private lateinit var embeddedCheck: CheckBox
    private lateinit var embeddedStatus: TextView
    private lateinit var adminLocal: TextView
    private lateinit var adminLan: TextView
    private lateinit var versionText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        settings = AppSettings(this)

        // Order matters: views must be bound before fillValues uses them, and fillValues runs
        // before bindActions, so setting the initial checked states cannot trigger listeners that
        // would write values back.
        bindViews()
        fillValues()
        bindActions()
    }

    private fun bindViews() {
        sourceInput = findViewById(R.id.sourceInput)
        updateInput = findViewById(R.id.updateInput)
        relayGroup = findViewById(R.id.relayGroup)
        engineGroup = findViewById(R.id.engineGroup)
        themeGroup = findViewById(R.id.themeGroup)
        hwDecode = findViewById(R.id.hwDecode)
        autoRefresh = findViewById(R.id.autoRefresh)
        embeddedCheck = findViewById(R.id.embeddedServer)
        embeddedStatus = findViewById(R.id.embeddedStatus)
        adminLocal = findViewById(R.id.adminLocal)
        adminLan = findViewById(R.id.adminLan)
        versionText = findViewById(R.id.versionText)
    }

    private fun fillValues() {
        sourceInput.setText(settings.sourceUrl)
        updateInput.setText(settings.updateManifest)
        relayGroup.check(
            when (settings.relay) {
                1 -> R.id.relay1
                2 -> R.id.relay2
                else -> R.id.relay0
            }
        )
        engineGroup.check(
            when (settings.engine) {
                "IJK" -> R.id.engineIjk
                "MPV" -> R.id.engineMpv
                else -> R.id.engineExo
            }
        )
        // SDK 31 及以上禁用 IJK 选项
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val ijkBtn = findViewById<RadioButton>(R.id.engineIjk)
            ijkBtn.isEnabled = false
            ijkBtn.text = "IJK（本系统不可用）"
            if (settings.engine == "IJK") {
                // 之前存过 IJK 的话强制降级
                settings.engine = "EXO"
                engineGroup.check(R.id.engineExo)
            }
        }
        hwDecode.isChecked = settings.hardwareDecode
        autoRefresh.isChecked = settings.autoRefresh
        themeGroup.check(
            when (settings.themeMode) {
                "light" -> R.id.themeLight
                "dark" -> R.id.themeDark
                else -> R.id.themeSystem
            }
        )
        embeddedCheck.isChecked = settings.embeddedServer
        versionText.text = "当前版本 v1.5.4"

        // Started from fillValues, so one polling loop runs per onCreate.
        startStatusLoop()
    }

    /** 每秒轮询内置服务状态和管理地址 */
    private fun startStatusLoop() {
        // The loop never exits on its own; lifecycleScope cancels it when the activity is
        // destroyed, and delay is where that cancellation takes effect.
        lifecycleScope.launch {
            while (true) {
                val (state, message) = LocalServer.status(this@SettingsActivity)
                // Branch order sets priority. For example, with the server enabled, probe failing,
                // serverPaused true and state RUNNING, the text reads "manually stopped". With
                // serverPaused false, the same case reports that the service exited.
                embeddedStatus.text = when {
                    !settings.embeddedServer -> "状态：已关闭，改用外部订阅地址"
                    LocalServer.probe() -> "状态：运行中 · ${LocalServer.subscribeUrl()}"
                    settings.serverPaused ->
                        "状态：已手动停止（点「启动服务」恢复）"
                    state == LocalServer.State.RUNNING ->
                        "状态：服务已退出（点「启动服务」重启）"
                    message.isNotBlank() -> "状态：$message"
                    else -> "状态：未运行"
                }
                // Refreshed on every tick, so a changed LAN address shows up within about a
                // second.
                refreshAdminUrls()
                delay(1000)
            }
        }
    }

    private fun refreshAdminUrls() {
        adminLocal.text = "本机：${LocalServer.adminUrl()}"
        val lan = LocalServer.lanAdminUrl()
        // A null lanAdminUrl is shown as "no IPv4 address detected" rather than left blank.
        adminLan.text = if (lan != null) {
            "局域网：$lan\n同一 WiFi 下的电脑 / 电视 / 平板都能打开这个地址来合并管理"
        } else {
            "局域网：未检测到 IPv4 地址（未连 WiFi？）"
        }
    }

    private fun bindActions() {
        // Every radio and checkbox listener below saves immediately, so these choices persist even
        // if the user never presses Save.
        relayGroup.setOnCheckedChangeListener { _, id ->
            settings.relay = when (id) {
                R.id.relay1 -> 1
                R.id.relay2 -> 2
                else -> 0
            }
        }
        engineGroup.setOnCheckedChangeListener { _, id ->
            settings.engine = when (id) {
                R.id.engineIjk -> "IJK"
                R.id.engineMpv -> "MPV"
                else -> "EXO"
            }
        }
        hwDecode.setOnCheckedChangeListener { _, v ->
            settings.hardwareDecode = v
        }
        themeGroup.setOnCheckedChangeListener { _, id ->
            val mode = when (id) {
                R.id.themeLight -> "light"
                R.id.themeDark -> "dark"
                else -> "system"
            }
            // Re-selecting the stored mode neither rewrites it nor calls IptvApp.apply again.
            if (mode != settings.themeMode) {
                settings.themeMode = mode
                IptvApp.apply(mode)
            }
        }
        autoRefresh.setOnCheckedChangeListener { _, v -> settings.autoRefresh = v }

        embeddedCheck.setOnCheckedChangeListener { _, v ->
            settings.embeddedServer = v
            if (v) {
                // 打开内置模式：清掉手动停止标记，启动服务，并把订阅地址自动指向它
                settings.serverPaused = false
                settings.sourceUrl = LocalServer.subscribeUrl()
                // The text field is updated as well, otherwise the saveTextFields call in onPause
                // would overwrite sourceUrl with the previously typed address.
                sourceInput.setText(settings.sourceUrl)
                settings.configured = true
                LocalServerService.start(this)
                toast("正在启动内置服务…")
            } else {
                // 关掉就停，订阅地址保持不变
                LocalServerService.stop(this)
                toast("已关闭内置服务，可改填外部服务器地址")
            }
        }

        findViewById<TextView>(R.id.btnServerLog).setOnClickListener { showLogDialog() }
        findViewById<TextView>(R.id.btnOpenAdmin).setOnClickListener {
            // Opens the admin screen only if probe reports the server answering; otherwise a toast
            // is shown and nothing opens.
            if (!LocalServer.probe()) {
                toast("内置服务还没起来，先等它就绪")
                return@setOnClickListener
            }
            AdminActivity.open(this)
        }
        findViewById<TextView>(R.id.btnCopyLan).setOnClickListener {
            // Unlike the QR dialog, there is no fallback to the local admin URL here; a null LAN
            // address only shows a toast.
            val url = LocalServer.lanAdminUrl()
            if (url == null) {
                toast("没检测到局域网 IP")
                return@setOnClickListener
            }
            val cb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cb.setPrimaryClip(ClipData.newPlainText("admin", url))
            toast("已复制 $url")
        }
        findViewById<TextView>(R.id.btnQr).setOnClickListener { showQrDialog() }
        findViewById<TextView>(R.id.btnServerRestart).setOnClickListener {
            val running = LocalServer.probe()
            // Starts the service only when probe fails, clearing serverPaused first so the status
            // line stops reporting a manual stop.
            if (running) {
                toast("服务已在运行")
            } else {
                settings.serverPaused = false
                LocalServerService.start(this)
                toast("正在启动内置服务…")
            }
        }
        findViewById<TextView>(R.id.btnServerStop).setOnClickListener {
            val running = LocalServer.probe()
            if (!running) {
                // serverPaused is set in both branches, so after pressing Stop the status loop
                // reports a manual stop even if nothing was running.
                settings.serverPaused = true
                toast("服务本来就没在跑")
            } else {
                settings.serverPaused = true   // 记下手动停止
                LocalServerService.stop(this)
                toast("已停止内置服务，1905 端口已释放")
            }
        }
        findViewById<TextView>(R.id.btnSave).setOnClickListener {
            saveTextFields()
            toast("已保存")
            finish()
        }
        findViewById<TextView>(R.id.btnBackSettings).setOnClickListener {
            // Back saves the text fields like Save does, just without the toast.
            saveTextFields()
            finish()
        }
        findViewById<TextView>(R.id.btnCheckUpdate).setOnClickListener {
            // Saves first so the check uses the manifest URL currently typed in the field.
            saveTextFields()
            UpdateUi.checkAndPrompt(this, settings.updateManifest, true)
        }
        findViewById<TextView>(R.id.btnClearCache).setOnClickListener {
            PlaylistStore.clear(this)
            toast("频道缓存已清空，下次刷新会重新拉取")
        }
        bindServerUpdate()
    }

    /** 内置服务端更新区：显示当前版本 / 检查更新 / 重置到打包版本。 */
    private fun bindServerUpdate() {
        val commitText = findViewById<TextView>(R.id.serverCommitText)
        val current = settings.serverCommit
        // When synced, the first seven characters of serverCommit are shown; take(7) returns the
        // whole string if it is shorter, and an empty string after a reset.
        commitText.text = if (settings.serverSynced) {
            // 已经同步过上游：显示 commit 短码
            "当前版本：${current.take(7)}"
        } else {
            // 未同步过：展示 APK 自带的版本
            val bundled = ServerUpdater.bundledVersion(this)
            if (bundled != null) "当前版本：内置 $bundled（未同步上游）" else "当前版本：内置源码（未同步上游）"
        }
        findViewById<TextView>(R.id.btnCheckServer).apply {
            // Tap checks normally; a long press passes an extra true flag, and returning true
            // consumes the press so the click handler does not also fire.
            setOnClickListener { ServerUpdateUi.checkAndPrompt(this@SettingsActivity, true) }
            // 长按时带强制标记检查
            setOnLongClickListener {
                ServerUpdateUi.checkAndPrompt(this@SettingsActivity, true, true)
                true
            }
        }
        findViewById<TextView>(R.id.btnResetServer).setOnClickListener {
            // The confirm action stops the service, waits 800 ms, then deletes projectDir.
            // runCatching turns an exception into false, as does a deletion that only partly
            // succeeds. The commit, synced and paused flags are reset and the app restarts whether
            // or not the delete worked.
            AlertDialog.Builder(this)
                .setTitle("重置内置源码")
                .setMessage("会删掉已解包的内置服务端，从 APK 里重新解出来，App 随后重启。频道缓存和设置不受影响。")
                .setPositiveButton("重置并重启") { _, _ ->
                    LocalServerService.stop(this)
                    lifecycleScope.launch {
                        delay(800)
                        val ok = runCatching { LocalServer.projectDir(this@SettingsActivity).deleteRecursively() }
                            .getOrDefault(false)
                        settings.serverCommit = ""
                        settings.serverSynced = false
                        settings.serverPaused = false
                        toast(if (ok) "已重置，正在重启…" else "删除失败，仍尝试重启")
                        AppRestart.restart(this@SettingsActivity)
                    }
                }
                .setNegativeButton("取消", null)
                .show()
        }
    }

    private fun showQrDialog() {
        val lan = LocalServer.lanAdminUrl()
        // Prefers the LAN admin URL and falls back to the local one, so a code is still produced
        // without WiFi.
        val target = lan ?: LocalServer.adminUrl()
        // Example: at density 2.0 the view is 480 px square and the bitmap is encoded at 960 px,
        // which the ImageView scales down.
        val size = (resources.displayMetrics.density * 240).toInt()
        val bmp = QrCode.encode(target, size * 2)
        // A null bitmap from QrCode.encode aborts with a toast and shows no dialog.
        if (bmp == null) {
            toast("二维码生成失败")
            return
        }
        val ctx = this
        val container = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER_HORIZONTAL
            setPadding(dp(24), dp(20), dp(24), dp(8))
        }
        val img = ImageView(ctx).apply {
            setImageBitmap(bmp)
            adjustViewBounds = true
            layoutParams = LinearLayout.LayoutParams(size, size)
        }
        container.addView(img)
        val tv = TextView(ctx).apply {
            text = target
            setTextColor(ContextCompat.getColor(ctx, R.color.text))
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 12f)
            gravity = android.view.Gravity.CENTER
            setPadding(0, dp(14), 0, dp(4))
        }
        container.addView(tv)
        val sub = TextView(ctx).apply {
            // The hint follows the same lan value used to choose target, so it always matches the
            // URL shown.
            text = if (lan != null)
                "同一 WiFi 下的手机 / 平板 / 电脑扫码即可管理；\n二维码内容是局域网地址，换个网络会变化。"
            else
                "当前没有局域网 IP（未连 WiFi），只能本机访问。"
            setTextColor(ContextCompat.getColor(ctx, R.color.text_dim))
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 11f)
            gravity = android.view.Gravity.CENTER
        }
        container.addView(sub)
        AlertDialog.Builder(ctx)
            .setTitle("管理后台二维码")
            .setView(container)
            .setPositiveButton("在 App 内打开") { _, _ ->
                AdminActivity.open(this)
            }
            .setNegativeButton("关闭", null)
            .show()
    }

    private fun dp(v: Int): Int {
        // The result is truncated, not rounded: at density 2.75, dp(24) gives 66.
        val d = resources.displayMetrics.density
        return (v * d).toInt()
    }

    /** 对话框形式只读日志视图 */
    private fun showLogDialog() {
        // Asks tailLog for the tail with a limit of 120 and shows the returned text unchanged.
        val log = LocalServer.tailLog(this, 120)
        val view = TextView(this).apply {
            text = log
            setTextIsSelectable(true)
            textSize = 11f
            typeface = Typeface.MONOSPACE
            // These paddings are raw pixels, not converted through dp.
            setPadding(32, 24, 32, 24)
        }
        // Wrapped in a ScrollView so long logs can be scrolled inside the dialog.
        val scroll = ScrollView(this).apply { addView(view) }
        AlertDialog.Builder(this)
            .setTitle("内置服务日志")
            .setView(scroll)
            .setPositiveButton("关闭", null)
            .show()
    }

    private fun saveTextFields() {
        val src = sourceInput.text.toString().trim()
        // A blank source field leaves sourceUrl and configured untouched. The update manifest is
        // always overwritten, even with an empty string.
        if (src.isNotEmpty()) {
            settings.sourceUrl = src
            settings.configured = true
        }
        settings.updateManifest = updateInput.text.toString().trim()
    }

    override fun onPause() {
        // Saving on every pause keeps typed edits when the user leaves without pressing a button
        // or when another screen opens on top.
        super.onPause()
        saveTextFields()
    }

    private fun toast(text: String) {
        // Short-duration toast helper shared by every action in this activity.
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }
}
