/*
 * Plays the channels held in ChannelSession full screen. It drives one of the EXO, IJK or MPV
 * IptvPlayer engines and takes their prepare, error, size and end callbacks through the Listener
 * interface. The orientation at creation picks the layout: portrait gets a 16:9 box above tabs for
 * groups, channels and EPG, and landscape gets an auto-hiding info bar and a right-hand panel
 * steered by remote keys. Every channel change goes through playChannel, which releases the old
 * engine, starts a new one and arms a load timeout, or only sends the URL while casting. Clock,
 * EPG and seek refreshes repost themselves on one main-looper Handler that the lifecycle methods
 * stop and restart.
 */
package com.cyvidex.iptv.ui

import android.app.Dialog
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cyvidex.iptv.R
import com.cyvidex.iptv.cast.CastManager
import com.cyvidex.iptv.data.AppSettings
import com.cyvidex.iptv.data.EpgProgram
import com.cyvidex.iptv.data.EpgRepository
import com.cyvidex.iptv.data.EpgStore
import com.cyvidex.iptv.model.Channel
import com.cyvidex.iptv.player.ExoEngine
import com.cyvidex.iptv.player.IjkEngine
import com.cyvidex.iptv.player.IptvPlayer
import com.cyvidex.iptv.player.MpvEngine
import com.cyvidex.iptv.player.VideoStats
import com.cyvidex.iptv.util.ImageLoader

import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Registers itself as the engine's listener in playChannel, so onPrepared, onError, onVideoSize
 * and onEnded always refer to the engine most recently created there.
 */
class PlayerActivity : AppCompatActivity(), IptvPlayer.Listener {

    /**
     * These lateinit views are read without null checks, so both the portrait and the landscape
     * layout are expected to contain them; bindViews assigns them all before anything else touches
     * them.
     */
    private lateinit var exoView: PlayerView
    private lateinit var ijkSurface: SurfaceView
    private lateinit var mpvSurface: SurfaceView
    private lateinit var loading: ProgressBar
    private lateinit var errorText: TextView
    private lateinit var channelName: TextView
    private lateinit var channelGroup: TextView
    private lateinit var decoderBadge: TextView
    private lateinit var btnEngine: TextView
    private lateinit var btnAspect: TextView
    private lateinit var btnPrev: TextView
    private lateinit var btnRetry: TextView
    /**
     * Nullable, like the TV bar, panel, side list and seek views below, and always reached through
     * safe calls, so a layout without the id simply skips that work.
     */
    private var overlay: View? = null
    private var statusLine: TextView? = null

    // ---- TV 频道指示条（仅横屏 TV）----
    private var tvBar: View? = null
    private var barLogo: ImageView? = null
    private var barName: TextView? = null
    private var barEpgTime: TextView? = null
    private var barEpgTitle: TextView? = null
    private var barNext: TextView? = null
    private var barRes: TextView? = null
    private var barEngine: TextView? = null
    private var barClock: TextView? = null
    private var barDate: TextView? = null
    private var barSeekRow: View? = null
    private var barSeekBar: SeekBar? = null
    private var barSeekCur: TextView? = null
    private var barSeekTotal: TextView? = null
    /**
     * True while the menu or info key holds the TV bar on screen. Then showTvBarBriefly arms no
     * auto-hide, hideTvBar returns early, and left/right move focus across TV_BAR_BUTTONS instead
     * of seeking. hideTvBarForError clears it.
     */
    private var tvBarPinned = false

    // ---- TV 右侧面板（横屏 TV）----
    private var tvPanel: View? = null
    private var tvGroupPanel: View? = null
    private var tvEpgPanel: View? = null
    private var tvEpgTitle: TextView? = null
    private var tvPanelList: RecyclerView? = null
    private var tvGroupList: RecyclerView? = null
    private var tvEpgList: RecyclerView? = null
    private var tvPanelAdapter: ChannelAdapter? = null
    private var tvGroupAdapter: SideListAdapter? = null
    private var tvEpgAdapter: SideListAdapter? = null
    /**
     * Channels currently listed in the TV panel; adapter click positions index into it, and
     * onTvPanelClick installs it as ChannelSession.channels.
     */
    private var tvPanelChannels: List<Channel> = emptyList()
    /**
     * Group whose channels the panel lists; when blank, fillTvPanel takes the current channel's
     * group.
     */
    private var tvPanelGroup: String = ""
    /**
     * Group name and channel count pairs in exactly the order the group list shows, so an adapter
     * position indexes it directly.
     */
    private var tvGroups: List<Pair<String, Int>> = emptyList()
    /**
     * Programmes behind the TV EPG rows, kept so onTvEpgClick can map a position back to a
     * programme; it stays empty when only the placeholder row is shown.
     */
    private var tvEpgPrograms: List<EpgProgram> = emptyList()
    /**
     * Set in setupTvUi to the opposite of portraitUi, so every landscape start runs the TV bar and
     * panel logic.
     */
    private var tvMode = false
    private var tvPanelOpen = false
    /**
     * PANEL_GROUPS shows the group column beside the channel list; PANEL_EPG swaps it for the
     * current channel's programme list.
     */
    private var tvPanelMode = PANEL_GROUPS

    private var engine: IptvPlayer? = null
    private lateinit var settings: AppSettings
    /**
     * Always one of ENGINES after onCreate; it picks the surface createEngine shows, the engine it
     * builds and the labels on both button sets.
     */
    private var engineTag: String = "EXO"
    /**
     * Either ASPECT_FIT or ASPECT_CROP. toggleAspect flips it, and playChannel reapplies it to every
     * new engine; ASPECT_CROP is announced as fill-and-crop.
     */
    private var aspectMode = IptvPlayer.ASPECT_FIT
    /**
     * Last size from onVideoSize, reset to zero at each local channel start; a zero in either
     * dimension is shown as "--".
     */
    private var videoWidth = 0
    private var videoHeight = 0
    private var overlayVisible = false
    /**
     * Orientation captured once in onCreate; the UI only switches after a recreate, as
     * toggleFullscreen does.
     */
    private var portraitUi = false

    /** 竖屏播放页：底部「分组/频道/节目单」列表。 */
    private var sideList: RecyclerView? = null
    private var sideAdapter: SideListAdapter? = null
    private var sideEmpty: TextView? = null
    private var tabGroup: TextView? = null
    private var tabChannels: TextView? = null
    private var tabEpg: TextView? = null
    private var tabLines: TextView? = null
    private var videoBox: View? = null
    /**
     * Selected portrait tab; onSideRowClick reads a clicked position according to this value.
     */
    private var tab = TAB_CHANNELS
    /**
     * Group filtering the portrait channel tab; while empty, playChannel fills it from the playing
     * channel.
     */
    private var sideGroup: String = ""
    /**
     * Rows of the channel tab as last built, so a clicked position maps straight to a Channel.
     */
    private var sideChannels: List<Channel> = emptyList()
    /**
     * Programmes behind the EPG tab rows; onSideRowClick only checks whether it is empty.
     */
    private var sidePrograms: List<EpgProgram> = emptyList()
    // 节目单只尝试加载一次
    private var epgTried = false

    /** 当前已进入投屏。 */
    internal var castDevice: CastManager.Device? = null
    /**
     * Overlay seek widgets. The TV bar has its own barSeek* set, and both bars share seekListener.
     */
    private var seekRow: View? = null
    private var seekBar: SeekBar? = null
    private var seekCur: TextView? = null
    private var seekTotal: TextView? = null
    /**
     * True between the start and stop of a drag, so the one-second refresh neither moves the thumb
     * nor overwrites the time label under the user's finger.
     */
    private var seekDragging = false

    /** 每秒刷新一次进度条。 */
    private val seekRunnable = object : Runnable {
        // Reposts itself every second; onResume removes it before posting so only one chain runs,
        // and onStop removes it.
        override fun run() {
            updateSeekUi()
            handler.postDelayed(this, 1000L)
        }
    }

    /**
     * Position of the playing channel in ChannelSession.channels; playChannel wraps it into range
     * and copies it to ChannelSession.index.
     */
    internal var index = 0
    /**
     * One main-looper Handler for all delayed work here. removeCallbacks with the same Runnable
     * instance cancels a pending run, and onDestroy can clear everything at once.
     */
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Goes through hideOverlayIfIdle rather than hiding directly, so a focused overlay on a TV
     * device gets more time.
     */
    private val hideOverlayRunnable = Runnable { hideOverlayIfIdle() }
    private val hideBarRunnable = Runnable { hideTvBar() }
    private val clockRunnable = object : Runnable {
        // Reposts every second; updateClock only rewrites its TextViews when the minute or the
        // date text has changed.
        override fun run() { updateClock(); handler.postDelayed(this, 1000L) }
    }
    private val epgRunnable = object : Runnable {
        // Refreshes the bar's now/next programme text every 30 seconds, so the title moves on at
        // programme boundaries without a channel change.
        override fun run() { updateTvBarEpg(); handler.postDelayed(this, 30_000L) }
    }
    // 加载超时：仍在转圈就提示切换内核
    private val timeoutRunnable = Runnable {
        // Posted 20 seconds after each local start and removed by onPrepared. It only acts while
        // the spinner is still shown; onError hides the spinner, so an error message already on
        // screen is never replaced by the timeout text.
        if (loading.isVisible) {
            errorText.text = "加载超时，可尝试点击「内核」切换到其它解码器"
            errorText.isVisible = true
            loading.isVisible = false
            // TV 模式下收起底栏，露出错误提示
            if (tvMode) hideTvBarForError()
        }
    }

    /**
     * Lets onError replace a failing IJK or MPV engine with EXO once. playChannel clears it at
     * every start, including the restart that switchEngine performs.
     */
    private var fallbackTried = false

    /**
     * attachBaseContext runs before onCreate, so everything the activity resolves afterwards goes
     * through the context returned by TvUi.wrap.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(TvUi.wrap(newBase))
    }

    /**
     * setTheme has to run before super.onCreate and setContentView, otherwise the portrait theme
     * would not apply to the inflated views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // 竖屏时使用竖屏播放页主题
        portraitUi = resources.configuration.orientation ==
            android.content.res.Configuration.ORIENTATION_PORTRAIT
        if (portraitUi) setTheme(R.style.PlayerPortraitTheme)
        super.onCreate(savedInstanceState)
        // Keeps the display awake for as long as this window is showing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(if (portraitUi) R.layout.activity_player_portrait else R.layout.activity_player)
        settings = AppSettings(this)
        bindViews()

        // A stored engine name outside ENGINES falls back to EXO. A stored IJK on an unusable
        // system is rewritten to EXO in the settings as well, so the next start does not try it
        // again.
        engineTag = settings.engine.takeIf { it in ENGINES } ?: "EXO"
        if (engineTag == "IJK" && !ijkUsable()) {
            engineTag = "EXO"
            settings.engine = "EXO"
        }
        // playChannel wraps the index into the list size, so a stale out-of-range index still
        // plays a channel.
        index = ChannelSession.index
        // With no channels it shows a toast and finishes before any listener is wired or any
        // engine is created.
        if (ChannelSession.channels.isEmpty()) {
            toast("没有可播放的频道")
            finish()
            return
        }

        // Order matters here: playChannel reads tvMode, which setupTvUi sets, and setupPortrait
        // fills sideGroup before the first list refresh. Both must therefore run before the first
        // playChannel.
        bindActions()
        setupTvUi()
        if (portraitUi) setupPortrait()
        playChannel(index)
        // 非 TV 的横屏形态直接展开控制层
        if (!portraitUi && !tvMode) setOverlayVisible(true)
    }

    /**
     * Looks up every view once. Ids missing from the inflated layout leave the nullable fields
     * null, and later code skips them through safe calls.
     */
    private fun bindViews() {
        exoView = findViewById(R.id.exoView)
        ijkSurface = findViewById(R.id.ijkSurface)
        mpvSurface = findViewById(R.id.mpvSurface)
        loading = findViewById(R.id.loading)
        errorText = findViewById(R.id.errorText)
        channelName = findViewById(R.id.channelName)
        channelGroup = findViewById(R.id.channelGroup)
        decoderBadge = findViewById(R.id.decoderBadge)
        btnEngine = findViewById(R.id.btnEngine)
        btnAspect = findViewById(R.id.btnAspect)
        btnPrev = findViewById(R.id.btnPrev)
        btnRetry = findViewById(R.id.btnRetry)
        overlay = findViewById(R.id.overlay)
        statusLine = findViewById(R.id.statusLine)
        tvBar = findViewById(R.id.tvBar)
        barLogo = findViewById(R.id.barLogo)
        barName = findViewById(R.id.barName)
        barEpgTime = findViewById(R.id.barEpgTime)
        barEpgTitle = findViewById(R.id.barEpgTitle)
        barNext = findViewById(R.id.barNext)
        barRes = findViewById(R.id.barRes)
        barEngine = findViewById(R.id.barEngine)
        barClock = findViewById(R.id.barClock)
        barDate = findViewById(R.id.barDate)
        barSeekRow = findViewById(R.id.barSeekRow)
        barSeekBar = findViewById(R.id.barSeekBar)
        barSeekCur = findViewById(R.id.barSeekCur)
        barSeekTotal = findViewById(R.id.barSeekTotal)
        tvPanel = findViewById(R.id.tvPanel)
        tvPanelList = findViewById(R.id.tvPanelList)
        tvGroupPanel = findViewById(R.id.tvGroupPanel)
        tvGroupList = findViewById(R.id.tvGroupList)
        tvEpgPanel = findViewById(R.id.tvEpgPanel)
        tvEpgList = findViewById(R.id.tvEpgList)
        tvEpgTitle = findViewById(R.id.tvEpgTitle)
        seekRow = findViewById(R.id.seekRow)
        seekBar = findViewById(R.id.seekBar)
        seekCur = findViewById(R.id.seekCur)
        seekTotal = findViewById(R.id.seekTotal)
    }

    private fun bindActions() {
        // A tap on the video opens or closes the channel panel in TV mode; otherwise it shows or
        // hides the control overlay.
        findViewById<View>(R.id.touchLayer)?.setOnClickListener {
            if (tvMode) toggleTvPanel(!tvPanelOpen) else setOverlayVisible(!overlayVisible)
        }
        btnPrev.setOnClickListener { zap(-1) }
        findViewById<TextView>(R.id.btnNext).setOnClickListener { zap(1) }
        // Retry rebuilds the engine for the same index, because playChannel always releases the
        // old engine and creates a fresh one.
        btnRetry.setOnClickListener { playChannel(index) }
        findViewById<TextView>(R.id.btnBack).setOnClickListener { finish() }
        btnEngine.setOnClickListener { cycleEngine() }
        btnAspect.setOnClickListener { toggleAspect() }
        // TV 底栏按钮（遥控器可聚焦点选）
        findViewById<TextView>(R.id.tvBtnPrev)?.setOnClickListener { zap(-1) }
        findViewById<TextView>(R.id.tvBtnNext)?.setOnClickListener { zap(1) }
        findViewById<TextView>(R.id.tvBtnEngine)?.setOnClickListener { cycleEngine() }
        findViewById<TextView>(R.id.tvBtnAspect)?.setOnClickListener { toggleAspect() }
        findViewById<TextView>(R.id.tvBtnRetry)?.setOnClickListener { playChannel(index) }
        findViewById<TextView>(R.id.tvBtnBack)?.setOnClickListener { finish() }
        // Tapping the overlay background hides it again.
        overlay?.setOnClickListener { setOverlayVisible(false) }

        // 信息 / 全屏 / 投屏按钮（投屏仅竖屏显示）
        findViewById<TextView>(R.id.btnInfo)?.setOnClickListener { showVideoInfo() }
        findViewById<TextView>(R.id.btnFullscreen)?.setOnClickListener { toggleFullscreen() }
        // The cast button is shown only in portrait, but its click handler is attached in every
        // orientation.
        findViewById<View>(R.id.btnCast)?.let { v ->
            v.isVisible = portraitUi
            v.setOnClickListener { showCastDialog() }
        }
        bindSeekBar()
    }

    /**
     * Both seek bars share one listener, so a drag on either one updates both time labels.
     */
    private fun bindSeekBar() {
        seekBar?.setOnSeekBarChangeListener(seekListener)
        barSeekBar?.setOnSeekBarChangeListener(seekListener)
    }

    /**
     * Progress values are milliseconds, because applySeek sets max to the engine duration in ms.
     */
    private val seekListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(sb: SeekBar?, progress: Int, fromUser: Boolean) {
            // Progress changes that applySeek makes in code are ignored; only user drags update
            // the labels here.
            if (!fromUser) return
            seekCur?.text = formatDuration(progress.toLong())
            barSeekCur?.text = formatDuration(progress.toLong())
        }

        // Cancels the pending auto-hide of the overlay and the bar so neither disappears mid-drag;
        // onStopTrackingTouch arms it again.
        override fun onStartTrackingTouch(sb: SeekBar?) {
            seekDragging = true
            handler.removeCallbacks(hideOverlayRunnable)
            handler.removeCallbacks(hideBarRunnable)
        }

        override fun onStopTrackingTouch(sb: SeekBar?) {
            seekDragging = false
            // A missing seek bar counts as position 0. A null engine is treated like a refused
            // seek and triggers the toast.
            val target = (sb?.progress ?: 0).toLong()
            val ok = engine?.seekTo(target) ?: false
            if (!ok) toast("当前节目不支持拖动进度")
            seekCur?.text = formatDuration(target)
            barSeekCur?.text = formatDuration(target)
            // In TV mode the bar is shown again for BAR_HOLD_MS; elsewhere the overlay gets a
            // fresh 4-second hide timer if it is still showing.
            if (tvMode) showTvBarBriefly() else if (!portraitUi && overlayVisible) {
                handler.postDelayed(hideOverlayRunnable, 4000L)
            }
        }
    }

    /**
     * Runs every second from seekRunnable and after state changes. It decides whether the engine
     * can seek and mirrors the position into the overlay row, and in TV mode into the bar row.
     */
    private fun updateSeekUi() {
        val eng = engine
        val duration = eng?.durationMs() ?: 0L
        // Seeking needs a positive duration, which a live stream usually doesn't report, plus the
        // engine's own canSeek.
        val canSeek = eng != null && duration > 0L && eng.canSeek()
        // The position is clamped to the duration: a reported 61,000 ms on a 60,000 ms item shows
        // as 60,000.
        val current = if (canSeek) eng.positionMs().coerceIn(0L, duration) else 0L

        // 控制层进度条：跟随引擎 duration（点播有，直播通常为 0）
        val showInOverlay = canSeek && (portraitUi || (overlayVisible && !tvMode))
        // The overlay row is hidden whenever seeking is not possible, whatever the layout.
        seekRow?.isVisible = showInOverlay
        if (showInOverlay) applySeek(seekBar, seekCur, seekTotal, duration, current)

        // TV 底栏：有 duration 用真实进度；否则按当前节目的时段显示播到哪
        if (tvMode) {
            // Without a seekable engine the TV bar shows progress through the current EPG
            // programme instead. Programme times are epoch milliseconds, so the same
            // millisecond-based bar works.
            when {
                canSeek -> {
                    barSeekRow?.isVisible = true
                    applySeek(barSeekBar, barSeekCur, barSeekTotal, duration, current)
                }
                else -> {
                    // Example: a programme from 20:00 to 21:00 at 20:15 gives total 3,600,000 and
                    // cur 900,000, so the thumb sits a quarter of the way along, with the start
                    // and end clock times as labels.
                    val ch = ChannelSession.current()
                    val epg = ch?.let { EpgStore.now(it) }
                    if (epg != null && epg.stop > epg.start) {
                        barSeekRow?.isVisible = true
                        val total = (epg.stop - epg.start)
                        val cur = (System.currentTimeMillis() - epg.start).coerceIn(0L, total)
                        barSeekBar?.max = total.toInt()
                        if (!seekDragging) barSeekBar?.progress = cur.toInt()
                        barSeekCur?.text = EpgRepository.clock(epg.start)
                        barSeekTotal?.text = EpgRepository.clock(epg.stop)
                    } else barSeekRow?.isVisible = false
                }
            }
        } else {
            barSeekRow?.isVisible = false
        }
    }

    /**
     * max is only reassigned when it differs. While dragging, the thumb and the current-time label
     * are left to the user and seekListener; only the total label is refreshed.
     */
    private fun applySeek(bar: SeekBar?, cur: TextView?, total: TextView?, duration: Long, position: Long) {
        if (bar == null) return
        if (bar.max != duration.toInt()) bar.max = duration.toInt()
        if (!seekDragging) {
            bar.progress = position.toInt()
            cur?.text = formatDuration(position)
        }
        total?.text = formatDuration(duration)
    }

    /** 快进 / 快退 [deltaMs] 毫秒，边界裁剪到 [0, duration - 1 秒]。 */
    private fun seekBy(deltaMs: Long) {
        // Steps the position by deltaMs from the left/right remote keys. When the engine cannot
        // seek, it only flashes the TV bar so the user still sees a reaction.
        val eng = engine
        val duration = eng?.durationMs() ?: 0L
        if (eng == null || duration <= 0L || !eng.canSeek()) {
            showTvBarBriefly()
            return
        }
        // The target is kept at least one second before the end. Example: duration 60,000,
        // position 55,000, delta +10,000 gives 65,000, which is clamped to 59,000; a negative sum
        // becomes 0.
        val target = (eng.positionMs() + deltaMs).coerceIn(0L, (duration - 1_000L))
        val ok = eng.seekTo(target)
        if (!ok) toast("当前节目不支持快进快退")
        showTvBarBriefly()
        updateSeekUi()
    }

    private fun toggleFullscreen() {
        // Requests the orientation opposite to the current UI. After 260 ms the activity is
        // recreated so onCreate re-reads the orientation and inflates the matching layout; the
        // isFinishing check skips this if the activity is already closing.
        requestedOrientation = when {
            portraitUi -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // 旋转后稍等再重建页面，按新方向重新布局
        handler.postDelayed({ if (!isFinishing) recreate() }, 260)
    }

    /**
     * Keeps both the overlay buttons and the TV bar buttons showing the current engine tag and
     * aspect glyph.
     */
    private fun syncButtonLabels() {
        btnEngine.text = engineTag
        btnAspect.text = if (aspectMode == IptvPlayer.ASPECT_CROP) "◱" else "⤢"
        findViewById<TextView>(R.id.tvBtnEngine)?.text = engineTag
        findViewById<TextView>(R.id.tvBtnAspect)?.text = if (aspectMode == IptvPlayer.ASPECT_CROP) "◱" else "⤢"
    }

    /**
     * Builds the info dialog in code and returns at once when there is no current channel. Its
     * body is refreshed every 700 ms until the dialog is dismissed.
     */
    private fun showVideoInfo() {
        val channel = ChannelSession.current() ?: return
        val body = TextView(this).apply {
            text = infoText(channel)
            setTextIsSelectable(true)
            textSize = 13f
            setTextColor(ContextCompat.getColor(this@PlayerActivity, R.color.player_text))
            setLineSpacing(0f, 1.35f)
        }
        // Converts 18 dp to pixels for padding: at density 2.0 that is 36 px, and half is 18 px
        // for the gaps above the body and the close button.
        val dp18 = (18 * resources.displayMetrics.density).toInt()
        val half = dp18 / 2
        val title = TextView(this).apply {
            text = "视频信息"
            textSize = 16f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(ContextCompat.getColor(this@PlayerActivity, R.color.player_text))
        }
        val okBtn = TextView(this).apply {
            text = "关闭"
            textSize = 15f
            gravity = android.view.Gravity.END
            setPadding(0, half, 0, 0)
            setTextColor(ContextCompat.getColor(this@PlayerActivity, R.color.accent))
            isClickable = true
            isFocusable = true
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = ContextCompat.getDrawable(this@PlayerActivity, R.drawable.bg_dialog)
            minimumWidth = (300 * resources.displayMetrics.density).toInt()
            setPadding(dp18, dp18, dp18, dp18)
            addView(title)
            addView(
                body,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = half },
            )
            addView(
                okBtn,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ),
            )
        }
        // 自建无边框半透明弹窗；关闭按钮可获焦点，TV 遥控器也能选到。
        val dialog = Dialog(this)
        // The close button is focusable, so a remote can reach it as well as touch.
        okBtn.setOnClickListener { dialog.dismiss() }
        dialog.setContentView(root)
        // Touching outside closes the dialog, which also runs the dismiss listener that stops the
        // refresh loop.
        dialog.setCanceledOnTouchOutside(true)
        dialog.setOwnerActivity(this)
        // A transparent window background lets the rounded bg_dialog drawable show. The width is
        // 86% of the screen: 1080 px gives 928 px.
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setDimAmount(0.45f)
            setLayout((resources.displayMetrics.widthPixels * 0.86f).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
        }
        // 弹窗打开期间定时刷新信息
        val tick = InfoTicker(body, this, channel)
        // Dismissing removes the pending tick, which would otherwise keep reposting itself on the
        // shared handler.
        dialog.setOnDismissListener { handler.removeCallbacks(tick) }
        dialog.show()
        // Running the tick once fills the body straight away and starts the 700 ms loop.
        tick.run()
    }

    /** 视频信息正文：频道基础信息 + 媒体详情（分辨率 / 编码 / 码率等，播放起来才有）。 */
    fun infoText(channel: Channel): String {
        // A null engine or a throwing stats() call falls back to a default VideoStats, so the
        // stream rows still render with "--" placeholders.
        val s = runCatching { engine?.stats() }.getOrNull() ?: VideoStats()
        // Prefers the size the engine reports in its stats and falls back to the last onVideoSize
        // values when that is not positive.
        val w = s.width.takeIf { it > 0 } ?: videoWidth
        val h = s.height.takeIf { it > 0 } ?: videoHeight
        val rows = ArrayList<String>(12)
        rows += "频道　　${channel.name}"
        if (channel.group.isNotBlank()) rows += "分组　　${channel.group}"
        rows += "地址　　${channel.url}"
        rows += "分辨率　${if (w > 0 && h > 0) "$w × $h" else "--"}"
        // Locale.US keeps the decimal point as '.', e.g. 25.0 gives "25.00 fps".
        rows += "帧率　　${if (s.frameRate > 0) String.format(Locale.US, "%.2f fps", s.frameRate) else "--"}"
        // The bitrate is divided by 1000 with integer division: 2,500,000 gives "2500 kbps".
        rows += "码率　　${if (s.bitrate > 0) "${s.bitrate / 1000} kbps" else "--"}"
        rows += "编码　　${s.codecs?.takeIf { it.isNotBlank() } ?: "--"}"
        // Only the MIME subtype is shown: "video/mp4" becomes "mp4". The row is skipped when the
        // type is null or blank.
        s.mimeType?.takeIf { it.isNotBlank() }?.let { rows += "容器　　${it.substringAfterLast('/')}" }
        rows += "内核　　$engineTag · ${getDecodeLabel()}"
        // 运行态信息：缓冲 / 已播放 / 丢帧，有值才显示
        val tail = buildList {
            // Runtime rows appear only when positive; 12,345 ms buffered is formatted as "12.3 秒".
            if (s.bufferedMs > 0) add("已缓冲　" + String.format(Locale.US, "%.1f 秒", s.bufferedMs / 1000.0))
            if (s.positionMs > 0) add("已播放　" + formatDuration(s.positionMs))
            if (s.droppedFrames > 0) add("丢帧　　${s.droppedFrames}")
        }
        if (tail.isNotEmpty()) rows += tail
        return rows.joinToString("\n")
    }

    /**
     * Formats milliseconds as m:ss, or h:mm:ss once an hour is reached. Negative input is clamped
     * to 0. Examples: 65,000 gives "01:05" and 3,725,000 gives "1:02:05".
     */
    private fun formatDuration(ms: Long): String {
        val total = (ms / 1000).coerceAtLeast(0)
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return if (h > 0) String.format(Locale.CHINA, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.CHINA, "%02d:%02d", m, s)
    }

    // ======================== TV 频道指示条 / 面板 ========================

    private fun setupTvUi() {
        // In portrait the bar is hidden and no panel adapters or TV refresh loops are created.
        tvMode = !portraitUi
        if (!tvMode) {
            tvBar?.isVisible = false
            return
        }
        // The panel reuses ChannelAdapter with a TV row layout; the second callback is left as a
        // no-op.
        tvPanelAdapter = ChannelAdapter(
            { onTvPanelClick(it) },
            TvUiIndexHandler,
            R.layout.item_tv_panel_channel,
        )
        tvPanelList?.run {
            layoutManager = LinearLayoutManager(this@PlayerActivity)
            adapter = tvPanelAdapter
            // Item animations are off on all three panel lists, so rows replaced by submit show at
            // once while focus is being moved around.
            itemAnimator = null
        }
        tvGroupAdapter = SideListAdapter(R.layout.item_tv_panel_side) { onTvGroupClick(it) }
        tvGroupList?.run {
            layoutManager = LinearLayoutManager(this@PlayerActivity)
            adapter = tvGroupAdapter
            itemAnimator = null
        }
        tvEpgAdapter = SideListAdapter(R.layout.item_tv_panel_side) { onTvEpgClick(it) }
        tvEpgList?.run {
            layoutManager = LinearLayoutManager(this@PlayerActivity)
            adapter = tvEpgAdapter
            itemAnimator = null
        }
        // Fills the clock at once, then starts the clock and EPG loops. onResume removes and
        // reposts both, so the chains started here are not doubled.
        updateClock()
        handler.post(clockRunnable)
        handler.post(epgRunnable)
    }

    /** 显示底栏并在 [BAR_HOLD_MS] 后自动淡出；面板展开时不显示。 */
    private fun showTvBarBriefly() {
        // Does nothing outside TV mode or while the panel is open, so the bar never covers the
        // panel.
        if (!tvMode || tvPanelOpen) return
        val v = tvBar ?: return
        handler.removeCallbacks(hideBarRunnable)
        // Any running fade is cancelled and alpha reset to 1, because hideTvBar fades the bar to 0
        // before hiding it.
        v.animate().cancel()
        v.alpha = 1f
        if (v.visibility != View.VISIBLE) v.isVisible = true
        // A pinned bar stays until unpinned; otherwise it hides after BAR_HOLD_MS, 5 seconds.
        if (!tvBarPinned) handler.postDelayed(hideBarRunnable, BAR_HOLD_MS)
    }

    /**
     * Fades the bar out over 220 ms, unless it is pinned, the panel is open or the bar is already
     * hidden.
     */
    private fun hideTvBar() {
        handler.removeCallbacks(hideBarRunnable)
        if (tvBarPinned) return
        val v = tvBar ?: return
        if (tvPanelOpen || !v.isVisible) return
        v.animate().cancel()
        // The end action re-checks panel, pin and alpha, so a show or pin that happened during the
        // fade is not undone.
        v.animate().alpha(0f).setDuration(220).withEndAction {
            if (!tvPanelOpen && !tvBarPinned && v.alpha < 0.1f) v.isVisible = false
        }.start()
    }

    /** 遥控「菜单」：固定 / 收起底部栏。 */
    private fun toggleTvBarPinned() {
        // Pinning shows the bar at full opacity, refreshes EPG, resolution and seek rows, and
        // focuses the first bar button so OK clicks it. Unpinning drops that focus and fades the
        // bar out.
        val v = tvBar ?: return
        tvBarPinned = !tvBarPinned
        handler.removeCallbacks(hideBarRunnable)
        v.animate().cancel()
        if (tvBarPinned) {
            v.alpha = 1f
            v.isVisible = true
            updateTvBarEpg()
            updateTvBarMeta()
            updateSeekUi()
            v.findViewById<View>(TV_BAR_BUTTONS[0])?.requestFocus()
        } else {
            clearTvBarButtonFocus()
            v.animate().alpha(0f).setDuration(220).withEndAction {
                if (!tvBarPinned && v.alpha < 0.1f) v.isVisible = false
            }.start()
        }
    }

    /**
     * Returns the index in TV_BAR_BUTTONS of the focused button, or -1 when none of them has
     * focus.
     */
    private fun focusedTvBarButtonIndex(): Int {
        val bar = tvBar ?: return -1
        return TV_BAR_BUTTONS.indexOfFirst { bar.findViewById<View>(it)?.hasFocus() == true }
    }

    /**
     * Moves focus round the bar buttons with wrap-around. With six buttons, focus on 0 and delta
     * -1 gives (0 - 1 + 6) % 6 = 5; with no focus, right starts at 0 and left starts at the last
     * button.
     */
    private fun moveTvBarButtonFocus(delta: Int) {
        val bar = tvBar ?: return
        val cur = focusedTvBarButtonIndex()
        val next = if (cur < 0) {
            if (delta > 0) 0 else TV_BAR_BUTTONS.lastIndex
        } else {
            (cur + delta + TV_BAR_BUTTONS.size) % TV_BAR_BUTTONS.size
        }
        bar.findViewById<View>(TV_BAR_BUTTONS[next])?.requestFocus()
    }

    /** 分组列表有焦点时上下键逐组切换；底栏已固定时左右键在底栏按钮间移动。 */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // While the group list has focus, up/down and channel keys are taken over before normal
        // focus search, so the list moves exactly one group per press and the channel list follows
        // it.
        if (
            tvMode && tvPanelOpen && tvPanelMode == PANEL_GROUPS &&
            tvGroupList?.hasFocus() == true &&
            (
                event.keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                    event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                    event.keyCode == KeyEvent.KEYCODE_CHANNEL_UP ||
                    event.keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN
                )
        ) {
            // Both key down and key up are consumed, but only the down event moves, so each press
            // counts once.
            if (event.action == KeyEvent.ACTION_DOWN) {
                moveTvGroupFocus(
                    when (event.keyCode) {
                        KeyEvent.KEYCODE_DPAD_UP,
                        KeyEvent.KEYCODE_CHANNEL_UP -> -1
                        else -> 1
                    },
                )
            }
            return true
        }
        // With the bar pinned and the panel closed, left/right are taken here and move between bar
        // buttons, so the focus system cannot leave the bar.
        if (
            tvMode && !tvPanelOpen && tvBarPinned &&
            (
                event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                    event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                )
        ) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                moveTvBarButtonFocus(if (event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) -1 else 1)
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Clicks the focused bar button and returns true; it returns false when none has focus, so the
     * OK key falls back to opening the panel.
     */
    private fun performFocusedTvBarButton(): Boolean {
        val bar = tvBar ?: return false
        val cur = focusedTvBarButtonIndex()
        if (cur < 0) return false
        bar.findViewById<View>(TV_BAR_BUTTONS[cur])?.performClick()
        return true
    }

    private fun clearTvBarButtonFocus() {
        val bar = tvBar ?: return
        TV_BAR_BUTTONS.forEach { bar.findViewById<View>(it)?.clearFocus() }
    }

    /**
     * Builds "HH:mm" and "yyyy/MM/dd weekday" from the local calendar. Calendar.MONTH is
     * zero-based, hence +1, and DAY_OF_WEEK runs from 1 for Sunday, so it maps to WEEK[0].
     */
    private fun updateClock() {
        if (!tvMode) return
        val cal = Calendar.getInstance()
        val t = String.format(Locale.CHINA, "%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
        // Writes a TextView only when its text changed, which keeps the once-a-second call cheap.
        if (barClock?.text?.toString() != t) barClock?.text = t
        val d = String.format(Locale.CHINA, "%04d/%02d/%02d %s",
            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
            WEEK[cal.get(Calendar.DAY_OF_WEEK) - 1])
        if (barDate?.text?.toString() != d) barDate?.text = d
    }

    /**
     * Shows the current programme's time and title for the playing channel, plus the first later
     * programme as "next".
     */
    private fun updateTvBarEpg() {
        if (!tvMode) return
        val channel = ChannelSession.current() ?: return
        val now = System.currentTimeMillis()
        val current = EpgStore.now(channel, now)
        // Without a current programme the time and next rows are hidden, and the title says
        // whether the guide is loaded but empty or still loading.
        if (current == null) {
            barEpgTime?.isVisible = false
            barEpgTitle?.text = if (EpgStore.isLoaded) "该频道暂无节目单" else "节目单加载中…"
            barNext?.isVisible = false
            return
        }
        barEpgTime?.isVisible = true
        barEpgTime?.text = "${EpgRepository.clock(current.start)}-${EpgRepository.clock(current.stop)}"
        barEpgTitle?.text = current.title
        // The next programme is the first one from lookup starting at or after the current
        // programme's stop.
        val next = EpgStore.lookup(channel).firstOrNull { it.start >= current.stop }
        if (next != null) {
            barNext?.isVisible = true
            barNext?.text = "接下来 ${EpgRepository.clock(next.start)}  ${next.title}"
        } else barNext?.isVisible = false
    }

    /**
     * Refreshes the resolution and the engine/decoder text on the bar, with "--" until both
     * dimensions are known.
     */
    private fun updateTvBarMeta() {
        if (!tvMode) return
        barRes?.text = if (videoWidth > 0 && videoHeight > 0) "${videoWidth}x${videoHeight}" else "--"
        barEngine?.text = "${engineTag} · ${getDecodeLabel()}"
    }

    /**
     * MPV is always labelled as software decoding; the other engines follow the hardwareDecode
     * setting.
     */
    private fun getDecodeLabel(): String =
        when {
            engineTag == "MPV" -> "软解"
            settings.hardwareDecode -> "硬解"
            else -> "软解"
        }

    /**
     * Opens or closes the right-hand panel and returns at once if it is already in the requested
     * state.
     */
    private fun toggleTvPanel(open: Boolean) {
        val p = tvPanel ?: return
        if (tvPanelOpen == open) return
        tvPanelOpen = open
        if (open) {
            // Opening cancels the bar and overlay timers and hides both, so only the panel is on
            // screen.
            handler.removeCallbacks(hideBarRunnable)
            handler.removeCallbacks(hideOverlayRunnable)
            tvBar?.animate()?.cancel()
            tvBar?.isVisible = false
            if (overlayVisible) setOverlayVisible(false)
            val cur = ChannelSession.current()
            // The panel always opens on the playing channel's group, in group mode. focus is false
            // there because focusCurrentInPanel runs after the lists are filled.
            tvPanelGroup = cur?.group ?: ""
            setPanelMode(PANEL_GROUPS, focus = false)
            fillTvGroups()
            fillTvPanel()
            p.isVisible = true
            p.animate().cancel()
            // Fades the panel in from transparent over 150 ms.
            p.alpha = 0f
            p.animate().alpha(1f).setDuration(150).start()
            focusCurrentInPanel()
        } else {
            // Closing clears focus from all three lists before hiding them, then briefly shows the
            // bar again.
            tvPanelList?.clearFocus()
            tvGroupList?.clearFocus()
            tvEpgList?.clearFocus()
            p.isVisible = false
            showTvBarBriefly()
        }
    }

    /**
     * Switching to EPG mode refills the programme list first, so focusCurrentEpg finds the rows it
     * is looking for.
     */
    private fun setPanelMode(mode: Int, focus: Boolean = true) {
        tvPanelMode = mode
        val groups = mode == PANEL_GROUPS
        tvGroupPanel?.isVisible = groups
        tvEpgPanel?.isVisible = !groups
        if (groups) {
            if (focus) focusCurrentInPanel()
            return
        }
        fillTvEpg()
        if (focus) focusCurrentEpg()
    }

    /**
     * Two nested posts let the list lay out the new rows before focus is requested on the first
     * one. Each step aborts if the panel has been closed or left EPG mode in the meantime.
     */
    private fun focusCurrentEpg() {
        val list = tvEpgList ?: return
        list.post {
            if (!tvPanelOpen || tvPanelMode != PANEL_EPG) return@post
            list.post {
                if (!tvPanelOpen || tvPanelMode != PANEL_EPG) return@post
                val vh = list.findViewHolderForAdapterPosition(0)
                (vh?.itemView ?: list).requestFocus()
            }
        }
    }

    /**
     * Lists the channels of tvPanelGroup, or the whole source if that group has none, with each
     * row's current programme title.
     */
    private fun fillTvPanel() {
        val adapter = tvPanelAdapter ?: return
        val cur = ChannelSession.current()
        val all = ChannelSession.source()
        if (tvPanelGroup.isBlank()) tvPanelGroup = cur?.group ?: ""
        val inGroup = all.filter { it.group == tvPanelGroup }
        tvPanelChannels = if (inGroup.isNotEmpty()) inGroup else all
        val now = System.currentTimeMillis()
        // Each row's number is its 1-based position in the full source, not in the filtered group,
        // so a channel keeps the same number in every group.
        val rows = tvPanelChannels.mapIndexed { pos, ch ->
            val program = EpgStore.now(ch, now)
            ChannelAdapter.Row.Item(
                ch,
                pos,
                false,
                program?.title,
                (all.indexOf(ch) + 1).toString(),
            )
        }
        adapter.submit(rows)
    }

    /**
     * Lists programmes for the playing channel, capped at 40 rows; the first row is flagged when
     * it is live at this moment.
     */
    private fun fillTvEpg() {
        val ch = ChannelSession.current() ?: return
        val now = System.currentTimeMillis()
        val programs = EpgStore.from(ch, now, 2).take(40)
        tvEpgPrograms = programs
        tvEpgTitle?.text = "节目单 · ${ch.name}"
        tvEpgAdapter?.submit(programs.mapIndexed { pos, p ->
            SideListAdapter.Row(
                p.title,
                "${EpgRepository.clock(p.start)}-${EpgRepository.clock(p.stop)}",
                null,
                pos == 0 && p.isLive(now),
                p.isLive(now),
            )
        })
        // With no programmes a single placeholder row replaces the list. tvEpgPrograms stays
        // empty, so clicking it does nothing.
        if (programs.isEmpty()) {
            tvEpgAdapter?.submit(
                listOf(SideListAdapter.Row("该频道暂无节目单", null, null, false, false)),
            )
        }
    }

    /**
     * Choosing a live programme just closes the panel to keep watching; any other programme shows
     * the no-replay toast.
     */
    private fun onTvEpgClick(position: Int) {
        val p = tvEpgPrograms.getOrNull(position) ?: return
        if (p.isLive(System.currentTimeMillis())) toggleTvPanel(false)
        else toast("该时段节目暂无回看")
    }

    /**
     * Counts channels per group, then sorts by count, largest first. Example: groups A, B, A, C,
     * B, A give A=3, B=2, C=1. Ties keep first-seen order, because the map keeps insertion order
     * and the sort is stable.
     */
    private fun fillTvGroups() {
        val adapter = tvGroupAdapter ?: return
        val cnt = LinkedHashMap<String, Int>()
        ChannelSession.source().forEach { cnt[it.group] = (cnt[it.group] ?: 0) + 1 }
        tvGroups = cnt.entries.sortedWith(FillTvGroupsComparator()).map { it.key to it.value }
        adapter.submit(
            tvGroups.map { (name, count) ->
                SideListAdapter.Row(
                    name,
                    null,
                    count.toString(),
                    name == tvPanelGroup,
                )
            },
        )
    }

    /** 焦点落到当前分组；不在屏内时先滚动到列表约三分之一处。 */
    private fun focusCurrentGroup() {
        // A group that is not found gives -1, which becomes position 0.
        val list = tvGroupList ?: return
        val target = tvGroups.indexOfFirst { it.first == tvPanelGroup }.coerceAtLeast(0)
        list.post {
            if (!tvPanelOpen || tvPanelMode != PANEL_GROUPS) return@post
            // An off-screen target is first scrolled to a third of the list height; the second
            // post then focuses it once laid out, falling back to the child at that index or the
            // list itself.
            if (list.findViewHolderForAdapterPosition(target) == null) {
                (list.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(
                    target, list.height / 3,
                )
            }
            list.post {
                if (!tvPanelOpen || tvPanelMode != PANEL_GROUPS) return@post
                val holder = list.findViewHolderForAdapterPosition(target)
                (holder?.itemView ?: list.getChildAt(target) ?: list).requestFocus()
            }
        }
    }

    /**
     * 分组列表上下移动：切到相邻分组，右侧频道随之更新。
     * 起点取列表当前焦点位置，无焦点时取当前选中分组；已在列表首/尾时不动。
     */
    private fun moveTvGroupFocus(delta: Int) {
        // Starts from the focused row's adapter position, or from the selected group when nothing
        // in the list has focus.
        if (tvGroups.isEmpty()) return
        val list = tvGroupList ?: return
        // 当前实际落点：焦点优先，其次当前选中分组
        val focused = list.findFocus()
        val cur = focused?.let { list.getChildViewHolder(it)?.bindingAdapterPosition }
            ?.takeIf { it >= 0 }
            ?: tvGroups.indexOfFirst { it.first == tvPanelGroup }.coerceAtLeast(0)
        // The step stops at the ends: with 5 groups, focus on 4 and delta +1 gives next = 4 = cur,
        // so nothing changes.
        val next = (cur + delta).coerceIn(0, tvGroups.lastIndex)
        if (next == cur) return
        // Only the channel list is refilled; the group rows are not resubmitted, so the selection
        // highlight is moved by hand on the item views below.
        tvPanelGroup = tvGroups[next].first
        fillTvPanel()
        // If the next row is already laid out it is selected and focused straight away; otherwise
        // it is scrolled to a third of the height and focused after one more layout pass.
        list.post {
            if (!tvPanelOpen || tvPanelMode != PANEL_GROUPS) return@post
            val holder = list.findViewHolderForAdapterPosition(next)
            val target = holder?.itemView
            if (target != null) {
                focused?.isSelected = false
                target.isSelected = true
                target.requestFocus()
                return@post
            }
            (list.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(
                next, list.height / 3,
            )
            list.post {
                if (!tvPanelOpen || tvPanelMode != PANEL_GROUPS) return@post
                val vh = list.findViewHolderForAdapterPosition(next)
                vh?.itemView?.let { v ->
                    focused?.isSelected = false
                    v.isSelected = true
                    v.requestFocus()
                }
            }
        }
    }

    /**
     * Clicking the group already shown only moves focus into the channel list. Another group
     * refills the channels and the group rows, so the highlight moves too, before focusing.
     */
    private fun onTvGroupClick(position: Int) {
        val g = tvGroups.getOrNull(position)?.first ?: return
        if (g == tvPanelGroup) {
            focusCurrentInPanel()
            return
        }
        tvPanelGroup = g
        fillTvPanel()
        fillTvGroups()
        focusCurrentInPanel()
    }

    private fun focusCurrentInPanel() {
        // Focuses the playing channel in the panel list, or row 0 if that channel is not in the
        // listed group.
        val list = tvPanelList ?: return
        val curKey = ChannelSession.current()?.key
        val target = tvPanelChannels.indexOfFirst { it.key == curKey }.takeIf { it >= 0 } ?: 0
        list.post {
            // Scrolls so the row before the target is at the top, so the target appears second:
            // target 7 puts row 6 at the top. The nested post then focuses the target after
            // layout.
            if (!tvPanelOpen) return@post
            (list.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(
                (target - 1).coerceAtLeast(0), 0,
            )
            list.post {
                if (!tvPanelOpen) return@post
                val vh = list.findViewHolderForAdapterPosition(target)
                (vh?.itemView ?: list.getChildAt(target) ?: list).requestFocus()
            }
        }
    }

    /**
     * Installs the panel's list as the session list, so later up/down zapping steps within the
     * chosen group, then plays the chosen position.
     */
    private fun onTvPanelClick(position: Int) {
        if (position !in tvPanelChannels.indices) return
        toggleTvPanel(false)
        ChannelSession.channels = tvPanelChannels
        ChannelSession.index = position
        fallbackTried = false
        playChannel(position)
    }

    // ======================================================================
    // 竖屏播放页：16:9 播放器 + 底部分组/频道/节目单列表。
    // ======================================================================

    private fun setupPortrait() {
        // 16:9 播放区：按屏宽定高
        (findViewById<View>(R.id.videoBox))?.let { box ->
            val w = resources.displayMetrics.widthPixels
            // The video box height is set to 9/16 of the screen width: 1080 px wide gives 607 px,
            // because integer division drops the .5.
            box.layoutParams = box.layoutParams.apply { height = w * 9 / 16 }
            videoBox = box
        }
        // The side list uses one adapter whose rows are rebuilt per tab; positions are read by
        // onSideRowClick according to tab.
        sideAdapter = SideListAdapter(R.layout.item_side_theme) { onSideRowClick(it) }
        sideList = findViewById<RecyclerView>(R.id.sideList)?.apply {
            layoutManager = LinearLayoutManager(this@PlayerActivity)
            adapter = sideAdapter
            itemAnimator = null
        }
        sideEmpty = findViewById(R.id.sideEmpty)
        // Only the group, channel and EPG tabs get click handlers; tabLines is looked up without
        // one.
        tabGroup = findViewById<TextView>(R.id.tabGroup)?.apply { setOnClickListener { selectTab(TAB_GROUPS) } }
        tabChannels = findViewById<TextView>(R.id.tabChannels)?.apply { setOnClickListener { selectTab(TAB_CHANNELS) } }
        tabEpg = findViewById<TextView>(R.id.tabEpg)?.apply { setOnClickListener { selectTab(TAB_EPG) } }
        tabLines = findViewById(R.id.tabLines)
        // The channel tab starts on the playing channel's group, and the guide is requested once
        // for the EPG rows and subtitles.
        sideGroup = ChannelSession.current()?.group ?: ""
        selectTab(TAB_CHANNELS)
        ensureEpg()
    }

    /**
     * Marks only the chosen tab as selected and rebuilds the list for it.
     */
    private fun selectTab(which: Int) {
        tab = which
        tabGroup?.isSelected = which == TAB_GROUPS
        tabChannels?.isSelected = which == TAB_CHANNELS
        tabEpg?.isSelected = which == TAB_EPG
        refreshSideList()
    }

    /**
     * Rebuilds the rows for the current tab from ChannelSession and EpgStore, then shows the empty
     * text when there are no rows.
     */
    private fun refreshSideList() {
        val adapter = sideAdapter ?: return
        val cur = ChannelSession.current()
        val now = System.currentTimeMillis()
        val rows = ArrayList<SideListAdapter.Row>()
        when (tab) {
            TAB_GROUPS -> {
                // Groups are ordered by channel count, largest first, with the current group
                // flagged and labelled.
                val cnt = LinkedHashMap<String, Int>()
                ChannelSession.source().forEach { cnt[it.group] = (cnt[it.group] ?: 0) + 1 }
                cnt.entries.sortedWith(RefreshSideListComparator()).forEach { (g, n) ->
                    rows += SideListAdapter.Row(
                        g,
                        if (g == sideGroup) "当前所在分组" else null,
                        "$n 个",
                        g == sideGroup,
                    )
                }
            }
            TAB_CHANNELS -> {
                // Channels of sideGroup, falling back to the whole source when that group has
                // none. Rows show the current programme's start time and title, or the group name
                // without a guide.
                sideChannels = ChannelSession.source().filter { it.group == sideGroup }
                    .ifEmpty { ChannelSession.source() }
                sideChannels.forEach { ch ->
                    val p = EpgStore.now(ch, now)
                    rows += SideListAdapter.Row(
                        ch.name,
                        p?.let { "${EpgRepository.clock(it.start)}  ${it.title}" } ?: ch.group,
                        null,
                        ch.key == cur?.key,
                        p != null,
                    )
                }
            }
            else -> {   // EPG
                // Programmes for the playing channel; each one live at this moment is flagged.
                sidePrograms = cur?.let { EpgStore.from(it, now, 3) } ?: emptyList()
                sidePrograms.forEach { p ->
                    rows += SideListAdapter.Row(
                        p.title,
                        null,
                        "${EpgRepository.clock(p.start)} - ${EpgRepository.clock(p.stop)}",
                        p.isLive(now),
                        p.isLive(now),
                    )
                }
            }
        }
        adapter.submit(rows)
        sideEmpty?.isVisible = rows.isEmpty()
        // The empty text is always set for the current tab, but only shown when the row list is
        // empty.
        sideEmpty?.text = when (tab) {
            TAB_GROUPS -> "没有分组"
            TAB_CHANNELS -> "没有频道"
            else -> "暂无节目单\n服务端 /playback.xml 里还没有这个频道的节目"
        }
        // 频道页：当前频道不在可见范围时滚动过去
        if (tab == TAB_CHANNELS) {
            // On the channel tab, the current channel is scrolled to a third of the list height if
            // it is not fully visible. The post waits for the submitted rows to be laid out.
            val target = sideChannels.indexOfFirst { it.key == cur?.key }
            if (target >= 0) sideList?.post {
                (sideList?.layoutManager as? LinearLayoutManager)?.let { lm ->
                    val first = lm.findFirstCompletelyVisibleItemPosition()
                    val last = lm.findLastCompletelyVisibleItemPosition()
                    if (target !in first..last) {
                        lm.scrollToPositionWithOffset(target, (sideList?.height ?: 0) / 3)
                    }
                }
            }
        }
    }

    private fun onSideRowClick(position: Int) {
        when (tab) {
            TAB_GROUPS -> {
                // Rebuilds the group order by descending count, relying on it to match the order
                // refreshSideList used for the rows, then switches to the channel tab for the
                // clicked group.
                val groups = ChannelSession.source()
                    .groupingBy { it.group }.eachCount()
                    .entries.sortedWith(SideRowClickComparator()).map { it.key }
                val g = groups.getOrNull(position) ?: return
                sideGroup = g
                selectTab(TAB_CHANNELS)
            }
            TAB_CHANNELS -> {
                if (position !in sideChannels.indices) return
                // As in the TV panel, the tab's list becomes the session list, so zapping stays
                // within this group.
                ChannelSession.channels = sideChannels
                ChannelSession.index = position
                fallbackTried = false
                playChannel(position)
            }
            else -> {
                // EPG：暂不支持回看，直接提示
                if (sidePrograms.isNotEmpty()) toast("当前只支持直播，节目回看需服务端支持")
            }
        }
    }

    /** 节目单未加载时按订阅地址后台加载一次，完成后刷新底栏和列表。 */
    private fun ensureEpg() {
        // One load attempt at a time; a failed load lets the next channel start try again.
        // epgTried is set before the URL check, so a blank source URL ends the attempts.
        if (epgTried || EpgStore.isLoaded) return
        epgTried = true
        val url = settings.sourceUrl
        if (url.isBlank()) return
        // Runs on lifecycleScope, so the load is cancelled when the activity is destroyed. A
        // failing load is swallowed, and the bar and list refresh either way.
        lifecycleScope.launch {
            val ok = runCatching { EpgRepository(this@PlayerActivity).ensureLoaded(url) }.getOrDefault(false)
            if (!ok) epgTried = false
            updateTvBarEpg()
            if (portraitUi && (tab == TAB_EPG || tab == TAB_CHANNELS)) refreshSideList()
        }
    }

    /**
     * Central entry for every channel change: retry, zap, panel, side list, engine switch, resume
     * and leaving cast. It finishes the activity if the session list has become empty.
     */
    fun playChannel(newIndex: Int) {
        if (ChannelSession.channels.isEmpty()) {
            finish()
            return
        }
        // Wraps any index into range, negatives included. With 5 channels, -1 gives ((-1 % 5) + 5)
        // % 5 = 4, and 5 gives 0.
        index = ((newIndex % ChannelSession.channels.size) + ChannelSession.channels.size) % ChannelSession.channels.size
        ChannelSession.index = index
        val ch = ChannelSession.channels[index]

        // 投屏中切台：只把新地址推给电视，本机不起内核
        val cast = castDevice
        // While casting, labels, status, settings and the side list are updated, and the URL is
        // sent to the device without building a local engine or arming the timeout.
        if (cast != null) {
            channelName.text = ch.name
            channelGroup.text = ch.group
            syncButtonLabels()
            fallbackTried = false
            errorText.isVisible = false
            // Both paths hide the error text; the cast path also hides the spinner, because no
            // local loading happens.
            loading.isGone = true
            updateStatus(ch.url)
            settings.lastChannelKey = ch.key
            if (portraitUi) {
                if (tab == TAB_CHANNELS && sideGroup.isEmpty()) sideGroup = ch.group
                refreshSideList()
            }
            lifecycleScope.launch {
                runCatching { playChannelOnCast(cast, ch) }
            }
            return
        }

        channelName.text = ch.name
        channelGroup.text = ch.group
        // The local path resets the video size so the old channel's resolution is not shown, and
        // shows the spinner that onPrepared or onError will hide.
        decoderBadge.text = engineTag
        syncButtonLabels()
        fallbackTried = false
        errorText.isVisible = false
        loading.isVisible = true
        videoWidth = 0
        videoHeight = 0
        updateStatus(ch.url)
        if (tvMode) {
            barName?.text = ch.name
            barLogo?.let { logo ->
                logo.isVisible = true
                // A missing or blank logo clears the image, so the previous channel's logo does
                // not stay.
                if (!ch.logo.isNullOrBlank()) {
                    ImageLoader.load(ch.logo, logo)
                } else logo.setImageDrawable(null)
            }
            updateTvBarMeta()
            updateTvBarEpg()
            showTvBarBriefly()
        }
        // Stores the channel's key in settings under lastChannelKey.
        settings.lastChannelKey = ch.key

        // The old engine is released before the new one is created, so two engines never play at
        // once.
        engine?.release()
        // If createEngine fails, engine stays null, no playback starts, and the timeout still
        // fires later with the switch-engine hint.
        engine = createEngine(engineTag)?.also { e ->
            e.listener = this
            e.setAspectMode(aspectMode)
            e.play(ch.url, ch.headers)
        }
        // 本条线路超时未出画面 → 给提示，由用户决定换内核 / 重试
        handler.removeCallbacks(timeoutRunnable)
        // Any earlier timeout is removed first, so only the latest channel start can trigger the
        // message.
        handler.postDelayed(timeoutRunnable, 20_000L)
        if (portraitUi) {
            if (tab == TAB_CHANNELS && sideGroup.isEmpty()) sideGroup = ch.group
            refreshSideList()
        }
        // Refreshes the seek rows and asks for the guide; ensureEpg does nothing while a load
        // runs or after one has succeeded.
        updateSeekUi()
        ensureEpg()
    }

    // ---------- 投屏 ----------

    private fun showCastDialog() {
        // Searches the local network for devices, then offers a device list with a disconnect
        // entry first while casting. Failure counts as no devices.
        toast("正在搜索局域网设备…")
        lifecycleScope.launch {
            val found = runCatching { CastManager.search(this@PlayerActivity) }.getOrDefault(emptyList())
            // Labels and actions are built in the same order, so the dialog's item index selects
            // the matching action.
            val labels = ArrayList<String>()
            val actions = ArrayList<() -> Unit>()
            if (castDevice != null) {
                labels += "⚠ 断开投屏（切回本机播放）"
                actions += StopCastAction(this@PlayerActivity)
            }
            found.forEach { device ->
                labels += device.name
                actions += StartCastAction(this@PlayerActivity, device)
            }
            // Shows a hint toast and no dialog when there is nothing to offer.
            if (labels.isEmpty()) {
                toast("未找到可投屏的设备\n请确认电视与手机在同一 Wi-Fi，且电视的 DLNA/投屏开关已打开")
                return@launch
            }
            AlertDialog.Builder(this@PlayerActivity)
                .setTitle(if (castDevice != null) "正在投屏，选择设备" else "投屏到设备")
                .setItems(labels.toTypedArray()) { _, which -> actions[which]() }
                .setNegativeButton("取消", null)
                .show()
        }
    }

    /**
     * Returns without effect when index is not in the session list. Otherwise it records the
     * device first, so later playChannel calls take the cast path.
     */
    fun startCast(device: CastManager.Device) {
        val ch = ChannelSession.channels.getOrNull(index) ?: return
        castDevice = device
        syncCastButton()
        // 把本机内核停掉，电视接管后只做节目切换
        handler.removeCallbacks(timeoutRunnable)
        // The local engine is stopped and the timeout removed, because the device plays the stream
        // from now on.
        engine?.release()
        engine = null
        errorText.isVisible = false
        loading.isGone = true
        updateStatus(ch.url)
        updateSeekUi()
        lifecycleScope.launch {
            runCatching { startCastAndPlay(device, ch) }
        }
    }

    /**
     * castDevice is cleared before the coroutine runs, so the playChannel at the end takes the
     * local path and starts an engine again.
     */
    fun stopCast() {
        val device = castDevice ?: return
        castDevice = null
        syncCastButton()
        lifecycleScope.launch {
            runCatching { CastManager.stop(device) }
            toast("已断开投屏")
            playChannel(index)   // 切回本机播当前频道
        }
    }

    /**
     * Tints the cast icon with the accent color while casting and the normal text color otherwise.
     */
    fun syncCastButton() {
        val btn = findViewById<ImageView>(R.id.btnCast) ?: return
        btn.setColorFilter(
            ContextCompat.getColor(
                this,
                if (castDevice != null) R.color.accent else R.color.text,
            ),
        )
    }

    /**
     * Shows only the chosen engine's view before building it. A constructor failure shows a toast
     * and returns null.
     */
    private fun createEngine(tag: String): IptvPlayer? {
        exoView.isVisible = tag == "EXO"
        ijkSurface.isVisible = tag == "IJK"
        mpvSurface.isVisible = tag == "MPV"
        return runCatching<IptvPlayer> {
            when (tag) {
                "IJK" -> IjkEngine(this, ijkSurface).apply {
                    setHardwareDecode(settings.hardwareDecode)
                }
                "MPV" -> MpvEngine(this, mpvSurface).apply {
                    setHardwareDecode(settings.hardwareDecode)
                }
                else -> ExoEngine(this, exoView)
            }
        }.onFailure { toast("$tag 内核初始化失败：${it.message}") }.getOrNull()
    }

    /**
     * Order is EXO, then IJK where usable or MPV, then MPV, then back to EXO; the choice is saved
     * to settings.
     */
    private fun cycleEngine() {
        val next = when (engineTag) {
            "EXO" -> if (ijkUsable()) "IJK" else "MPV"
            "IJK" -> "MPV"
            else -> "EXO"
        }
        if (next == "IJK" && !ijkUsable()) {
            toast("IJK 内核在 Android 12+ 上会闪退，已跳过")
            switchEngine("MPV", persist = true)
            return
        }
        switchEngine(next, persist = true)
    }

    /**
     * IJK is offered only below API level S, Android 12.
     */
    private fun ijkUsable() = Build.VERSION.SDK_INT < Build.VERSION_CODES.S

    /**
     * IJK on an unusable system becomes EXO. persist saves the choice; the automatic fallback in
     * onError passes false, so the user's setting is kept.
     */
    private fun switchEngine(tag: String, persist: Boolean) {
        val safeTag = if (tag == "IJK" && !ijkUsable()) "EXO" else tag
        if (safeTag != tag) toast("当前系统不支持 IJK 内核，已切到 EXO")
        engineTag = safeTag
        if (persist) settings.engine = engineTag
        // Releases and clears the engine, then restarts the current channel with the new tag.
        engine?.release()
        engine = null
        playChannel(index)
    }

    /**
     * Only an engine that reports false blocks the change. With a null engine the mode still flips
     * and is applied when playChannel builds the next one.
     */
    private fun toggleAspect() {
        if (engine?.supportsAspect() == false) {
            toast("当前内核不支持画面比例切换，可切到 EXO / MPV")
            return
        }
        aspectMode = if (aspectMode == IptvPlayer.ASPECT_FIT) IptvPlayer.ASPECT_CROP else IptvPlayer.ASPECT_FIT
        engine?.setAspectMode(aspectMode)
        syncButtonLabels()
        toast(if (aspectMode == IptvPlayer.ASPECT_CROP) "画面：填充裁剪" else "画面：等比适应")
    }

    /**
     * Steps relative to the current index; playChannel wraps past either end.
     */
    private fun zap(step: Int) {
        fallbackTried = false
        playChannel(index + step)
    }

    private fun updateStatus(url: String) {
        val res = if (videoWidth > 0 && videoHeight > 0) " · ${videoWidth}x$videoHeight" else ""
        statusLine?.text = url + res
    }

    /** 显示 / 隐藏控制层 [overlay]。 */
    private fun setOverlayVisible(visible: Boolean) {
        // Showing the overlay first closes the TV panel, so the two never overlap.
        val overlayView = overlay ?: return
        // 切换面板打开时要显示控制层 → 先收面板，避免和控制层叠着
        if (visible && tvPanelOpen) toggleTvPanel(false)
        overlayVisible = visible
        overlayView.isVisible = visible
        // Any pending hide is cancelled; a visible overlay then gets a new one.
        handler.removeCallbacks(hideOverlayRunnable)
        // TV 模式下控制层展开时收起频道指示条，收起时再显示
        if (tvMode) {
            // In TV mode the bar is hidden while the overlay shows and flashed again when it
            // hides.
            handler.removeCallbacks(hideBarRunnable)
            if (visible) {
                tvBar?.animate()?.cancel()
                tvBar?.isVisible = false
            } else {
                showTvBarBriefly()
            }
        }
        if (visible) {
            // 焦点给到第一个按钮，方便遥控器操作
            btnPrev.requestFocus()
            // Focus goes to the first overlay button for remote use. Auto-hide comes after 15 s on
            // a TV device and 6 s otherwise.
            handler.postDelayed(hideOverlayRunnable, if (TvUi.isTv(this)) 15_000L else 6_000L)
        }
        // The overlay seek row depends on overlayVisible, so it is refreshed with every change.
        updateSeekUi()
    }

    /**
     * On a TV device the overlay stays while something in it has focus and is checked again every
     * 5 seconds; otherwise it hides.
     */
    private fun hideOverlayIfIdle() {
        val overlayView = overlay ?: return
        if (TvUi.isTv(this) && overlayView.hasFocus()) {
            handler.postDelayed(hideOverlayRunnable, 5_000L)
            return
        }
        setOverlayVisible(false)
    }

    private fun showOverlayTemporarily() = setOverlayVisible(true)

    /**
     * First frame is ready: cancels the load timeout and hides the spinner and any error.
     */
    override fun onPrepared() {
        handler.removeCallbacks(timeoutRunnable)
        loading.isGone = true
        errorText.isVisible = false
        updateSeekUi()
    }

    /**
     * The first error from IJK or MPV shows a toast and restarts the channel on EXO without saving
     * it. Further errors, or any error on EXO, stay on screen.
     */
    override fun onError(message: String) {
        loading.isGone = true
        if (engineTag != "EXO" && !fallbackTried) {
            fallbackTried = true
            toast("$message，已自动回退到 EXO")
            switchEngine("EXO", persist = false)
            return
        }
        // In TV mode the bar is hidden so the error text shows; elsewhere the overlay opens so
        // retry and engine buttons are at hand.
        errorText.text = message
        errorText.isVisible = true
        // 错误提示由 errorText 展示，TV 模式下收起底栏露出来
        if (tvMode) hideTvBarForError() else showOverlayTemporarily()
    }

    /**
     * Unpins and hides the bar at once with no fade, so the error text underneath shows.
     */
    private fun hideTvBarForError() {
        tvBarPinned = false
        handler.removeCallbacks(hideBarRunnable)
        tvBar?.animate()?.cancel()
        tvBar?.isVisible = false
    }

    /**
     * Stores the size for status, bar and info dialog, and refreshes the panel lists while the
     * panel is open.
     */
    override fun onVideoSize(width: Int, height: Int) {
        videoWidth = width
        videoHeight = height
        ChannelSession.current()?.let { updateStatus(it.url) }
        updateTvBarMeta()
        // 面板打开时同步刷新面板里的列表
        if (tvMode && tvPanelOpen) {
            fillTvPanel()
            fillTvGroups()
            if (tvPanelMode == PANEL_EPG) fillTvEpg()
        }
    }

    /**
     * End of stream only hides the spinner; no next channel is started.
     */
    override fun onEnded() {
        loading.isGone = true
    }

    /**
     * Key handling order: back closes the panel, then the overlay; TV keys are handled while the
     * panel is closed; menu/info toggles the pin or the overlay; panel navigation follows;
     * portrait zapping comes last.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // 系统返回键：TV 面板优先收起，再收起播放器控制层
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back returns true here, so the activity only exits once neither panel nor overlay is
            // showing.
            if (tvPanelOpen) {
                toggleTvPanel(false)
                return true
            }
            if (!portraitUi && overlayVisible) {
                setOverlayVisible(false)
                return true
            }
        }
        if (tvMode) {
            when (keyCode) {
                // 确认：打开频道面板；底栏已固定时点当前焦点按钮
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER -> {
                    // OK with a pinned bar clicks the focused bar button. If no button is focused
                    // it falls through to open the panel.
                    if (!tvPanelOpen) {
                        if (tvBarPinned && performFocusedTvBarButton()) return true
                        toggleTvPanel(true)
                        return true
                    }
                }
                // 换台：上一台 / 下一台（面板已开时交给面板内列表滚动）
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> {
                    // Up/down zap only while the panel is closed; with the panel open they fall
                    // through to its list focus.
                    if (!tvPanelOpen) { zap(-1); return true }
                }
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                    if (!tvPanelOpen) { zap(1); return true }
                }
                // 左右键：面板关闭时快退 / 快进 10 秒；底栏已固定时在底栏按钮间移动
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // Left/right seek 10 seconds, or move between bar buttons when pinned.
                    if (!tvPanelOpen) {
                        if (tvBarPinned) moveTvBarButtonFocus(-1) else seekBy(-10_000L)
                        return true
                    }
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (!tvPanelOpen) {
                        if (tvBarPinned) moveTvBarButtonFocus(1) else seekBy(10_000L)
                        return true
                    }
                }
            }
        }
        // In TV mode menu/info closes an open panel and then toggles the pin; otherwise it toggles
        // the overlay. The key is always consumed.
        if (keyCode == KeyEvent.KEYCODE_MENU ||
            keyCode == KeyEvent.KEYCODE_INFO
        ) {
            if (tvMode) {
                if (tvPanelOpen) toggleTvPanel(false)
                toggleTvBarPinned()
            } else {
                setOverlayVisible(!overlayVisible)
            }
            return true
        }
        // 面板展开时：→ 从分组进频道列表，再进节目单；← 逐级返回
        if (tvPanelOpen) {
            // Right moves from groups into channels, then into the EPG view. Left returns from EPG
            // to groups and from channels to the group list; on the group list it is passed on.
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    when {
                        tvGroupList?.hasFocus() == true -> focusCurrentInPanel()
                        tvPanelMode != PANEL_EPG -> setPanelMode(PANEL_EPG, focus = true)
                    }
                    return true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> when {
                    tvPanelMode == PANEL_EPG -> {
                        setPanelMode(PANEL_GROUPS, focus = true)
                        return true
                    }
                    tvGroupList?.hasFocus() != true -> {
                        focusCurrentGroup()
                        return true
                    }
                    else -> return super.onKeyDown(keyCode, event)
                }
            }
            return super.onKeyDown(keyCode, event)
        }
        // Reached when tvMode is false, which is the portrait page: right, channel up and media
        // next go forward; left, channel down and media previous go back.
        when (keyCode) {
            // 换台：左右键 / 媒体上下曲键 / 换台键
            KeyEvent.KEYCODE_CHANNEL_UP,
            KeyEvent.KEYCODE_DPAD_RIGHT,
            KeyEvent.KEYCODE_MEDIA_NEXT -> {
                zap(1); return true
            }
            KeyEvent.KEYCODE_CHANNEL_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT,
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                zap(-1); return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Same order as the back key in onKeyDown: panel first, then the landscape overlay, and only
     * then the default back behaviour.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // 手势/系统返回：先关 TV 面板，再关控制层，最后才退出播放页。
        if (tvPanelOpen) {
            toggleTvPanel(false)
            return
        }
        if (!portraitUi && overlayVisible) setOverlayVisible(false) else super.onBackPressed()
    }

    /**
     * An engine released in onStop is rebuilt here for the current index. While casting,
     * playChannel takes the cast path instead.
     */
    override fun onResume() {
        super.onResume()
        if (engine == null && ChannelSession.channels.isNotEmpty()) playChannel(index)
        // Remove before post so returning to the foreground never starts a second self-reposting
        // loop.
        handler.removeCallbacks(seekRunnable)
        handler.post(seekRunnable)
        if (tvMode) {
            handler.removeCallbacks(clockRunnable)
            handler.post(clockRunnable)
            handler.removeCallbacks(epgRunnable)
            handler.post(epgRunnable)
        }
    }

    /**
     * Stops every timer and releases the engine, so nothing plays in the background. onResume
     * rebuilds the engine.
     */
    override fun onStop() {
        super.onStop()
        handler.removeCallbacks(hideOverlayRunnable)
        handler.removeCallbacks(hideBarRunnable)
        handler.removeCallbacks(clockRunnable)
        handler.removeCallbacks(epgRunnable)
        handler.removeCallbacks(timeoutRunnable)
        handler.removeCallbacks(seekRunnable)
        engine?.release()
        engine = null
    }

    /**
     * Clears anything still queued on the shared handler, including a pending recreate and the
     * info dialog tick.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }

    fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * PANEL_* values are for tvPanelMode and TAB_* values for tab; the two sets are never compared
     * with each other.
     */
    private companion object {
        val ENGINES = setOf("EXO", "IJK", "MPV")
        const val PANEL_GROUPS = 0
        const val PANEL_EPG = 1
        const val BAR_HOLD_MS = 5_000L
        const val TAB_GROUPS = 0
        const val TAB_CHANNELS = 1
        const val TAB_EPG = 2
        /**
         * Order of the bar buttons for left/right focus movement; index 0 gets focus when the bar
         * is pinned.
         */
        val TV_BAR_BUTTONS = intArrayOf(
            R.id.tvBtnPrev,
            R.id.tvBtnNext,
            R.id.tvBtnEngine,
            R.id.tvBtnAspect,
            R.id.tvBtnRetry,
            R.id.tvBtnBack,
        )
        /**
         * Indexed by Calendar.DAY_OF_WEEK - 1, so Sunday, value 1, is the first entry.
         */
        val WEEK = arrayOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")
    }
}
