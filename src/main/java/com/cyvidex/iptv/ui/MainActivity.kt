/*
 * Shows the IPTV channel list and keeps it in step with a playlist source, which is either a
 * user-entered URL or an embedded local server that the activity starts and waits for. onCreate
 * shows the cached playlist first, then takes one of three paths: wait for the embedded server,
 * ask for a source, or refresh from the saved source. Each successful refresh runs rebuildGroups,
 * rebuild and loadEpg in that order. rebuild filters allChannels into visibleChannels and hands
 * header and item rows to the adapter. The flags loading, epgLoading and waitingServer stop a
 * second coroutine of the same kind from starting while one is in progress.
 */
package com.cyvidex.iptv.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.cyvidex.iptv.R
import com.cyvidex.iptv.data.AppSettings
import com.cyvidex.iptv.data.ChannelRepository
import com.cyvidex.iptv.data.EpgRepository
import com.cyvidex.iptv.data.EpgStore
import com.cyvidex.iptv.data.PlaylistStore
import com.cyvidex.iptv.model.Channel
import com.cyvidex.iptv.node.LocalServer
import com.cyvidex.iptv.service.LocalServerService

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var settings: AppSettings
    private lateinit var repository: ChannelRepository
    private lateinit var epgRepository: EpgRepository
    private lateinit var adapter: ChannelAdapter

    /**
     * Set once in onCreate. It controls chip orientation, whether group headers show, and whether
     * focus is restored to the chosen chip.
     */
    private var tvLayout = false

    private lateinit var channelList: RecyclerView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var statusText: TextView
    private lateinit var groupBar: LinearLayout
    private lateinit var emptyLayout: LinearLayout
    private lateinit var emptyText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var searchBar: LinearLayout
    private lateinit var searchInput: EditText

    /**
     * The whole playlist, from the cache or the last successful fetch. Search and group filters
     * never change it.
     */
    private var allChannels: List<Channel> = emptyList()
    /**
     * The filtered, sorted list currently on screen. Row indices passed back from the adapter are
     * positions in this list, so openPlayer and toggleFavorite index into it.
     */
    private var visibleChannels: List<Channel> = emptyList()
    /**
     * Holds GROUP_ALL, GROUP_FAVORITES or a real channel group name. It is compared against chip
     * tags.
     */
    private var currentGroup: String = GROUP_ALL
    private var query: String = ""
    private var loading = false
    private var epgLoading = false
    /**
     * The source of the last fetch. onResume compares it with settings.sourceUrl to decide whether
     * to fetch again.
     */
    private var lastSource = ""
    /**
     * The relay mode of the last successful fetch, or the current one when an external source
     * starts on its cached list. Until then, any relay setting other than -1 counts as changed in
     * onResume.
     */
    private var lastRelay = -1
    private var focusGroupOnRebuild = false  // TV：重建分组后把焦点放回当前分组
    private var waitingServer = false  // 内置服务启动等待中，防重复启动
    private var serverUpdateChecked = false  // 内置服务的更新检查每次运行只做一次
    /** Channel name from a reminder notification's tap; opened once the list holds it. */
    private var reminderChannel: String? = null

    /** 用 TvUi 包装本 Activity 的基础 Context */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(TvUi.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        tvLayout = TvUi.isTv(this)
        setContentView(if (tvLayout) R.layout.activity_main_tv else R.layout.activity_main)

        settings = AppSettings(this)
        repository = ChannelRepository(this)
        epgRepository = EpgRepository(this)

        bindViews()
        setupList()
        setupActions()
        if (TvUi.isTv(this) && !tvLayout) findViewById<View?>(R.id.appTitle)?.visibility = View.GONE

        reminderChannel = intent.getStringExtra("reminder_channel")
        // The cache is loaded before any branch, because allChannels.isNotEmpty() decides below
        // whether startup runs silently over the cached list.
        loadCache()
        ensureNotificationPermission()

        if (settings.embeddedServer) {
            if (settings.serverPaused) {
                statusText.text = "内置服务已停止，可在「设置 → 内置服务」里重新启动"
                if (allChannels.isEmpty()) {
                    emptyLayout.visibility = View.VISIBLE
                    emptyText.text = "内置服务已停止。\n\n打开「设置 → 内置服务」点「启动服务」即可恢复；\n也可以关掉内置服务，改填外部服务器地址。"
                }
            } else {
                // With a cached list on screen, startup runs silently so the list stays visible
                // instead of being replaced by progress text.
                startEmbedded(silent = allChannels.isNotEmpty())
            }
        } else if (!settings.configured) {
            showSourceDialog()
        } else {
            lastSource = settings.sourceUrl
            lastRelay = settings.relay
            // With a cache, a fetch happens only if autoRefresh is on; with no cache it always
            // happens.
            if (settings.autoRefresh || allChannels.isEmpty()) refresh(silent = allChannels.isNotEmpty())
        }
        // Passes false here, while the update button passes true.
        UpdateUi.checkAndPrompt(this, settings.updateManifest, false)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        reminderChannel = intent.getStringExtra("reminder_channel")
        rebuild()
    }

    override fun onResume() {
        super.onResume()
        // Evaluated before the embedded branch, so a relay-mode change also triggers a refetch in
        // embedded mode.
        val relayChanged = settings.relay != lastRelay
        if (settings.embeddedServer) {
            // 内置服务：没在跑就（重新）启动；源地址不变，只在代理模式变化时重刷频道
            if (!LocalServer.probe()) {
                if (!settings.serverPaused) {
                    // Returns straight away because startEmbedded calls refresh itself once the
                    // server answers.
                    startEmbedded(silent = allChannels.isNotEmpty())
                    return
                } else {
                    statusText.text = "内置服务已停止，可在「设置 → 内置服务」里重新启动"
                }
            }
            // In embedded mode the source URL is fixed, so only a relay change leads to a refetch.
            if (relayChanged && !loading && allChannels.isNotEmpty()) refresh(silent = true)
            return
        }
        if (!settings.configured) return
        // Runs when the user has changed the source or relay mode in Settings.
        if (settings.sourceUrl != lastSource || relayChanged) {
            lastSource = settings.sourceUrl
            refresh(silent = allChannels.isNotEmpty())
        }
    }

    /**
     * 启动内置服务并自动拉取本地订阅。首次安装要解包、抓节目源，可能 1~2 分钟，
     * 这里耐心等待并持续刷新状态文字，而不是立刻判失败。
     */
    private fun startEmbedded(silent: Boolean = false) {
        // Guards against overlapping waits. The flag is cleared in the finally block, so
        // cancelling the lifecycleScope coroutine also clears it.
        if (waitingServer) return
        waitingServer = true
        // Points the source at the local server and marks the app as configured, so refresh and
        // onResume treat the local URL as the saved source.
        settings.sourceUrl = LocalServer.subscribeUrl()
        settings.configured = true
        lastSource = settings.sourceUrl

        LocalServerService.start(this)

        lifecycleScope.launch {
            try {
                if (!silent) {
                    progressBar.visibility = View.VISIBLE
                    emptyLayout.visibility = View.VISIBLE
                    emptyText.text = "正在启动内置服务…\n\n首次启动需要解包服务并抓取节目源，约 1~2 分钟。"
                }
                // 等服务就绪：每 0.5 秒探测一次，最多 120 秒（240 次）。
                // 每轮从 status() 读阶段并推到界面，给用户可见进度。
                var lastPhase = ""
                var i = 0
                // Probes every 500 ms for up to 240 rounds, which is 120 seconds. sec = i / 2
                // turns rounds into seconds, so round 7 shows 3 seconds.
                while (i < 240 && !LocalServer.probe()) {
                    val (state, _) = LocalServer.status(this@MainActivity)
                    // A FAILED state ends the wait early. The probe after the loop then fails and
                    // shows statusMessage.
                    if (state == LocalServer.State.FAILED) break  // 失败，跳出看错误
                    if (!silent) {
                        val phase = when (state) {
                            LocalServer.State.EXTRACTING -> "正在解包内置服务…"
                            LocalServer.State.STARTING -> "正在启动 Node 服务…"
                            else -> "内置服务启动中…"
                        }
                        val sec = i / 2
                        statusText.text = "$phase（已等待 $sec 秒）"
                        // 阶段切换时刷新中央引导文案
                        if (phase != lastPhase) {
                            emptyText.text = "$phase（已等待 $sec 秒）\n\n" +
                                "首次启动需要解包服务并抓取节目源，通常 1~2 分钟内完成；\n" +
                                "期间无需操作，频道就绪后会自动出现在列表里。"
                            lastPhase = phase
                        }
                    }
                    delay(500)
                    i++
                }

                progressBar.visibility = View.GONE
                // Probes again after the loop, so a timeout and a FAILED break both end in the
                // failure branch.
                if (LocalServer.probe()) {
                    if (!silent) {
                        statusText.text = "服务已就绪，正在拉取频道列表…"
                        emptyText.text = "服务已就绪，正在拉取频道列表…\n\n首次抓取各节目源可能需要 1~2 分钟，请稍候。"
                    }
                    // The probe has just succeeded, so refresh fetches directly rather than coming
                    // back into startEmbedded.
                    refresh(silent = silent)
                } else {
                    val reason = LocalServer.statusMessage(this@MainActivity)
                    statusText.text = "内置服务启动失败：$reason"
                    emptyLayout.visibility = View.VISIBLE
                    emptyText.text = "内置服务没能起来：$reason\n\n" +
                        "可在「设置 → 内置服务」查看运行日志；也可以关掉内置服务，改填外部服务器地址。"
                    toast("内置服务启动失败")
                }
            } finally {
                waitingServer = false
            }
        }
    }

    /** Android 13+ 申请通知权限 */
    private fun ensureNotificationPermission() {
        // The POST_NOTIFICATIONS runtime permission exists only from API 33 (TIRAMISU), so older
        // versions skip the request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED
        ) return
        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
    }

    private fun bindViews() {
        channelList = findViewById(R.id.channelList)
        swipe = findViewById(R.id.swipe)
        statusText = findViewById(R.id.statusText)
        groupBar = findViewById(R.id.groupBar)
        emptyLayout = findViewById(R.id.emptyLayout)
        emptyText = findViewById(R.id.emptyText)
        progressBar = findViewById(R.id.progressBar)
        searchBar = findViewById(R.id.searchBar)
        searchInput = findViewById(R.id.searchInput)
    }

    private fun setupList() {
        adapter = ChannelAdapter(onOpen = { openPlayer(it) }, onFavorite = { toggleFavorite(it) })
        channelList.layoutManager = LinearLayoutManager(this)
        channelList.adapter = adapter
        // Turns off RecyclerView item animations for list updates.
        channelList.itemAnimator = null
        swipe.setColorSchemeColors(ContextCompat.getColor(this, R.color.accent))
        swipe.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(this, R.color.surface))
        swipe.setOnRefreshListener { refresh(silent = false) }
    }

    private fun setupActions() {
        findViewById<TextView>(R.id.btnRefresh).setOnClickListener { refresh(silent = false) }
        findViewById<TextView>(R.id.btnSettings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        findViewById<TextView>(R.id.btnUpdate).setOnClickListener {
            UpdateUi.checkAndPrompt(this, settings.updateManifest, true)
        }
        // The same button opens or closes the search bar depending on whether it is visible.
        findViewById<TextView>(R.id.btnSearch).setOnClickListener { toggleSearch(show = searchBar.visibility != View.VISIBLE) }
        findViewById<TextView>(R.id.btnCloseSearch).setOnClickListener { toggleSearch(show = false) }
        findViewById<TextView>(R.id.btnEmptyAction).setOnClickListener {
            // The empty-state button retries when a source is configured and otherwise asks for
            // one.
            if (settings.configured) refresh(silent = false) else showSourceDialog()
        }
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Every keystroke refilters the list through rebuild.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                query = s?.toString().orEmpty()
                rebuild()
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        // Returns true so the editor action is consumed after the keyboard is hidden.
        searchInput.setOnEditorActionListener { _, _, _ -> hideKeyboard(); true }
    }

    private fun loadCache() {
        // A missing cache returns here, and an empty cached list is ignored, so allChannels stays
        // empty.
        val cached = PlaylistStore.load(this) ?: return
        if (cached.channels.isNotEmpty()) {
            allChannels = cached.channels
            statusText.text = "${allChannels.size} 个频道 · 缓存 ${formatTime(cached.savedAt)}"
            rebuildGroups()
            rebuild()
            // Loads the EPG quietly, so a cold start shows no toast.
            loadEpg(quiet = true)
        }
    }

    /** 加载节目单；成功后重建列表。 */
    private fun loadEpg(quiet: Boolean = false) {
        // Needs both channels and a source. An EPG already held in EpgStore only triggers a
        // rebuild so the now-playing text updates.
        if (allChannels.isEmpty()) return
        val source = settings.sourceUrl
        if (source.isBlank()) return
        if (EpgStore.isLoaded) { rebuild(); return }
        // epgLoading stops parallel loads. It is cleared when the coroutine finishes, whatever the
        // result.
        if (epgLoading) return
        epgLoading = true

        lifecycleScope.launch {
            // runCatching turns exceptions into false. A failed load is dropped without a message,
            // and the next loadEpg call tries again.
            val ok = runCatching { epgRepository.ensureLoaded(source) }.getOrDefault(false)
            epgLoading = false
            if (ok) {
                rebuild()
                if (!quiet) {
                    toast("节目单已加载 · ${EpgStore.channelCount} 个频道")
                }
            }
        }
    }

    private fun refresh(silent: Boolean = false) {
        // Ignores calls while a fetch is running. The swipe spinner is reset only when that fetch
        // finishes.
        if (loading) return
        val source = settings.sourceUrl
        // A blank source opens the source dialog and stops the pull-to-refresh spinner.
        if (source.isBlank()) {
            showSourceDialog()
            swipe.isRefreshing = false
            return
        }
        // 内置模式：服务没在跑就先（重新）拉起再拉频道
        if (settings.embeddedServer && !settings.serverPaused && !LocalServer.probe()) {
            swipe.isRefreshing = false
            startEmbedded(silent = silent)
            return
        }
        loading = true
        if (!silent) progressBar.visibility = View.VISIBLE
        // Hides the empty page while loading, but only when there is no list it would cover.
        if (allChannels.isEmpty()) emptyLayout.visibility = View.GONE

        lifecycleScope.launch {
            var result = runCatching { repository.fetch(source, settings.relay) }
            // 内置模式下失败时每 5 秒重试一次，最多等 180 秒，等服务抓完节目源
            var waited = 0L
            // External sources and a stopped embedded service get one attempt (maxWait 0). A
            // running embedded service is retried every 5 s up to 180 s, which is 36 retries after
            // the first try, and settings.relay is re-read on each attempt.
            val maxWait = if (settings.embeddedServer && !settings.serverPaused) 180_000L else 0L
            while (result.isFailure && waited < maxWait) {
                val sec = waited / 1000
                // The counter is read before the delay, so the first retry shows 0 seconds.
                statusText.text = "内置服务正在抓取节目源…（已等待 $sec 秒）"
                if (allChannels.isEmpty()) {
                    emptyLayout.visibility = View.VISIBLE
                    emptyText.text = "正在等待内置服务抓取节目源…\n\n已等待 $sec 秒；首次抓取通常需要 1~2 分钟，\n抓取完成后频道会自动出现，无需操作。"
                }
                delay(5000)
                waited += 5000
                result = runCatching { repository.fetch(source, settings.relay) }
            }
            // Loading state and spinners are reset before the result is handled, so onSuccess can
            // trigger further work.
            loading = false
            progressBar.visibility = View.GONE
            swipe.isRefreshing = false

            result.onSuccess { fresh ->
                allChannels = fresh.channels
                // Recorded only on success, so onResume compares against the last working source
                // and relay mode.
                lastSource = source
                lastRelay = settings.relay
                statusText.text = buildString {
                    if (settings.embeddedServer) append("内置 :1905 · ")
                    append(fresh.channels.size).append(" 个频道")
                    append(" · ").append(relayLabel(settings.relay))
                    append(" · ").append(formatTime(fresh.savedAt))
                }
                rebuildGroups()
                rebuild()
                loadEpg(quiet = true)
                if (visibleChannels.isNotEmpty()) emptyLayout.visibility = View.GONE
                if (!silent) toast("已更新 ${fresh.channels.size} 个频道")
                // The server update prompt is offered at most once per MainActivity instance,
                // after the first successful embedded fetch.
                if (settings.embeddedServer && !serverUpdateChecked) {
                    serverUpdateChecked = true
                    ServerUpdateUi.checkAndPrompt(this@MainActivity, false)
                }
            }.onFailure { e ->
                if (allChannels.isEmpty()) {
                    emptyLayout.visibility = View.VISIBLE
                    emptyText.text = "拉取失败：${e.message}\n\n可在「设置」中修改订阅地址，或切换「兼容 / 全代理」模式"
                }
                toast("刷新失败：${e.message}")
            }
        }
    }

    /**
     * Chip order is All, Favorites, then groups by channel count, largest first. groupBy keeps
     * first-seen order and the sort is stable, so counts A=3, B=5, C=3 give B, A, C.
     */
    private fun rebuildGroups() {
        groupBar.removeAllViews()
        val fav = settings.favorites()
        addChip(GROUP_ALL, "全部 ${allChannels.size}")
        addChip(GROUP_FAVORITES, "收藏 ${fav.size}")
        val groups = allChannels.groupBy { it.group }.entries
            .map { it.key to it.value.size }
            .sortedByDescending { it.second }
        for ((name, count) in groups) addChip(name, "$name $count")
        // 重建后把焦点恢复到当前选中的分组
        if (tvLayout && focusGroupOnRebuild) {
            focusGroupOnRebuild = false
            val target = currentGroup
            groupBar.post {
                for (i in 0 until groupBar.childCount) {
                    val c = groupBar.getChildAt(i)
                    // Each chip's tag holds its group key, which is how the chip for currentGroup
                    // is found.
                    if (c.tag == target) { c.requestFocus(); break }
                }
            }
        }
    }

    private fun addChip(key: String, label: String) {
        val chip = TextView(this).apply {
            text = label
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.chip_text))
            gravity = if (tvLayout) Gravity.START or Gravity.CENTER_VERTICAL else Gravity.CENTER
            setPadding(resources.getDimensionPixelSize(R.dimen.chip_padding_h), 0,
                resources.getDimensionPixelSize(R.dimen.chip_padding_h), 0)
            background = ContextCompat.getDrawable(this@MainActivity, R.drawable.bg_chip)
            // Selected state and text colour both follow currentGroup when the chip is created, so
            // a change of group needs a full rebuildGroups.
            isSelected = key == currentGroup
            setTextColor(ContextCompat.getColor(this@MainActivity, if (key == currentGroup) R.color.text else R.color.text_dim))
            isFocusable = true
            isClickable = true
            tag = key
            val h = resources.getDimensionPixelSize(R.dimen.chip_height)
            // TV stacks the chips vertically at full width; the phone layout lays them out in a
            // row, each sized to its text.
            layoutParams = if (tvLayout) {
                // TV：纵向竖排，占满宽度
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h).apply { bottomMargin = dp(8) }
            } else {
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, h).apply { marginEnd = dp(8) }
            }
            // Sets the group first, then rebuilds the chips so the selection moves, then rebuilds
            // the list.
            setOnClickListener {
                currentGroup = key
                focusGroupOnRebuild = tvLayout  // TV 重建后把焦点放回新分组上
                rebuildGroups()
                rebuild()
            }
        }
        groupBar.addView(chip)
    }

    /** 频道名命中搜索词（名称/分组/tvg-id）。 */
    private fun nameMatches(channel: Channel, keyword: String): Boolean =
        channel.name.contains(keyword, ignoreCase = true) ||
            channel.group.contains(keyword, ignoreCase = true) ||
            (channel.tvgId?.contains(keyword, ignoreCase = true) == true)

    /**
     * 搜索节目：返回节目名含该词的频道 key → 节目名。
     */
    private fun programHits(keyword: String, now: Long): Map<String, String> {
        if (keyword.isEmpty() || !EpgStore.isLoaded) return emptyMap()
        val hits = HashMap<String, String>()
        for (ch in allChannels) {
            val programs = EpgStore.lookup(ch)
            if (programs.isEmpty()) continue
            // 优先当前在播的；没有就回退到匹配的第一场
            var matched: String? = null
            for (p in programs) {
                if (p.title.contains(keyword, ignoreCase = true)) {
                    if (p.isLive(now)) { matched = p.title; break }
                    if (matched == null) matched = p.title
                }
            }
            if (matched != null) hits[ch.key] = matched
        }
        return hits
    }

    /**
     * Builds rows for the list. While searching it matches by name, group or tvg-id, or by EPG
     * program title, and ignores the current group. Otherwise it filters by the current group.
     */
    private fun rebuild() {
        val fav = settings.favorites()
        val q = query.trim()
        val isSearching = q.isNotEmpty()
        val now = System.currentTimeMillis()
        // 仅搜索时才去扫节目单
        val progHits = if (isSearching) programHits(q, now) else emptyMap()
        // The capacity is only a starting size; the list grows as needed.
        val filtered = ArrayList<Channel>(if (isSearching) 64 else allChannels.size).apply {
            for (c in allChannels) {
                val ok = if (isSearching) {
                    nameMatches(c, q) || progHits.containsKey(c.key)
                } else when (currentGroup) {
                    GROUP_ALL -> true
                    GROUP_FAVORITES -> c.key in fav
                    else -> c.group == currentGroup
                }
                if (ok) add(c)
            }
        }
        // 搜索时频道名/分组 直接命中的排前面，仅靠节目命中的排后面
        val sorted = if (isSearching) {
            // A stable sort: false comes before true, so direct name or group matches move ahead
            // of program-only matches and each part keeps playlist order.
            filtered.sortedWith(Comparator { a, b ->
                compareValues(!nameMatches(a, q), !nameMatches(b, q))
            })
        } else filtered
        visibleChannels = sorted
        val rows = ArrayList<ChannelAdapter.Row>(sorted.size + 8)
        // TV 上只有「全部」显示分组标题；手机上始终显示
        val showHeaders = !tvLayout || currentGroup == GROUP_ALL
        var prevGroup: String? = null
        for ((index, channel) in sorted.withIndex()) {
            // A header is added whenever the group changes from the previous row. Its count is
            // every channel of that group in sorted, so groups X, X, Y, X give headers X(3), Y(1),
            // X(3).
            if (showHeaders && channel.group != prevGroup) {
                rows.add(ChannelAdapter.Row.Header(channel.group, sorted.count { it.group == channel.group }))
                prevGroup = channel.group
            }
            // 搜索命中节目时用「节目 · XX」让人看出是从节目命中的；其余显示 nowText
            val progHit = progHits[channel.key]
            // The program title is shown only for channels found through the EPG and not by name.
            // All other rows show the current program from nowText.
            val nowText = if (progHit != null && !nameMatches(channel, q)) "节目 · $progHit"
            else EpgRepository.nowText(channel, now)
            // index is the channel's position in visibleChannels, the list that openPlayer and
            // toggleFavorite index into.
            rows.add(ChannelAdapter.Row.Item(channel, index, channel.key in fav, nowText))
        }
        adapter.submit(rows)
        if (sorted.isEmpty()) {
            emptyLayout.visibility = View.VISIBLE
            // Tells apart an empty playlist and a filter or search with no matches.
            emptyText.text = if (allChannels.isEmpty()) getString(R.string.empty_channels) else getString(R.string.empty_search)
        } else {
            emptyLayout.visibility = View.GONE
            // TV：把焦点落到首个频道
            if (TvUi.isTv(this)) TvUi.focusFirstRow(channelList)
        }
        val reminderIndex = visibleChannels.indexOfFirst { it.name == reminderChannel }
        if (reminderIndex >= 0) { reminderChannel = null; openPlayer(reminderIndex) }
    }

    private fun openPlayer(index: Int) {
        if (visibleChannels.isEmpty()) return
        // Hands the filtered list, the full list and the start position to PlayerActivity through
        // the shared ChannelSession.
        ChannelSession.channels = visibleChannels
        ChannelSession.allChannels = allChannels
        // Clamps the index, so index 10 with 4 visible channels opens position 3.
        ChannelSession.index = index.coerceIn(0, visibleChannels.size - 1)
        startActivity(Intent(this, PlayerActivity::class.java))
    }

    private fun toggleFavorite(index: Int) {
        // An index outside visibleChannels does nothing.
        val channel = visibleChannels.getOrNull(index) ?: return
        // toggleFavorite returns true when the key was added and false when it was removed.
        val added = settings.toggleFavorite(channel.key)
        toast(if (added) "已收藏 ${channel.name}" else "已取消收藏 ${channel.name}")
        // Chips are rebuilt too, because the Favorites chip shows the favorite count.
        rebuildGroups()
        rebuild()
    }

    private fun toggleSearch(show: Boolean) {
        searchBar.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            searchInput.requestFocus()
            // Posted so the keyboard request runs after the search bar has been made visible and
            // the input has asked for focus.
            searchInput.post {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT)
            }
        } else {
            // Clears both the query and the field before rebuilding, so closing the search
            // restores the group view.
            query = ""; searchInput.setText("")
            hideKeyboard()
            rebuild()
        }
    }

    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchInput.windowToken, 0)
    }

    private fun showSourceDialog() {
        val input = EditText(this).apply {
            setText(settings.sourceUrl)
            hint = getString(R.string.hint_source)
            setSingleLine()
            setTextColor(ContextCompat.getColor(this@MainActivity, R.color.text))
            setHintTextColor(ContextCompat.getColor(this@MainActivity, R.color.text_dim))
            setPadding(dp(16), dp(12), dp(16), dp(12))
        }
        AlertDialog.Builder(this)
            .setTitle("填写订阅地址")
            .setMessage("地址形如 http://你的设备IP:1905/interface.m3u")
            .setView(input)
            .setPositiveButton("保存并刷新") { _, _ ->
                val url = input.text.toString().trim()
                // Blank input is ignored and leaves the settings untouched.
                if (url.isNotBlank()) {
                    settings.sourceUrl = url
                    settings.configured = true
                    lastSource = url
                    refresh(silent = false)
                }
            }
            .setNegativeButton("稍后", null)
            .setNeutralButton("设置") { _, _ -> startActivity(Intent(this, SettingsActivity::class.java)) }
            .show()
    }

    /**
     * Relay 1 is compatibility mode and 2 is full proxy; any other value shows as standard mode.
     */
    private fun relayLabel(relay: Int): String = when (relay) {
        1 -> "兼容模式"
        2 -> "全代理模式"
        else -> "标准模式"
    }

    private fun formatTime(timestamp: Long): String {
        // A zero or negative timestamp shows as unknown.
        if (timestamp <= 0L) return "未知"
        return SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(timestamp))
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    /**
     * Converts dp to pixels by truncating, so 8 dp at density 2.75 gives 22 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private companion object {
        // Keys for the two built-in chips, used as chip tags and as values of currentGroup.
        const val GROUP_ALL = "__all__"
        const val GROUP_FAVORITES = "__favorites__"
    }
}
