/*
 * The start command (see README): launches IptvApp and MainActivity from the launcher intent
 * under Robolectric, with the embedded server started by the app, or with -Dstart.source=URL
 * saved as the source dialog saves it. Prints the status line and the rows of the list, and
 * writes target/start.png; with -Dstart.play=NAME it then opens that channel in the player.
 */
package com.cyvidex.iptv

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.cyvidex.iptv.data.AppSettings
import com.cyvidex.iptv.ui.MainActivity
import com.cyvidex.iptv.ui.PlayerActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @After fun stop() = AppHost.stopServer()

    @Test fun start() {
        val app = AppHost.app
        val source = System.getProperty("start.source").orEmpty()
        val settings = AppSettings(app)
        if (source.isNotBlank()) {
            settings.embeddedServer = false
            settings.sourceUrl = source
            settings.configured = true
        } else AppHost.feedServer()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.channelList)
        val status = activity.findViewById<TextView>(R.id.statusText)
        val loaded = AppHost.loopUntil(java.lang.Long.getLong("start.timeout", 60_000)) {
            (list.adapter?.itemCount ?: 0) > 0 && status.text.contains("频道")
        }
        println("status: ${status.text}")
        rows(list).forEach { println("  $it") }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start.png")
        assertTrue("channels loaded", loaded)
        System.getProperty("start.play")?.takeIf { it.isNotBlank() }?.let { play(activity, list, it) }
    }

    /** Taps the row of channel [name], opens the player it starts and waits until EXO ends it or fails. */
    private fun play(activity: MainActivity, list: RecyclerView, name: String) {
        holders(list).first { name in texts(it.itemView) }.itemView.performClick()
        val player = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val error = player.findViewById<TextView>(R.id.errorText)
        val exo = { player.findViewById<PlayerView>(R.id.exoView).player }
        AppHost.loopUntil(java.lang.Long.getLong("start.timeout", 60_000)) {
            exo()?.playbackState == Player.STATE_ENDED || error.visibility == View.VISIBLE
        }
        println("play $name in ${player.findViewById<TextView>(R.id.btnEngine).text}: " +
            "${listOf("-", "idle", "buffering", "ready", "ended")[exo()?.playbackState ?: 0]}, ${exo()?.duration} ms, error ${exo()?.playerError ?: error.text.ifEmpty { "none" }}")
        assertTrue("played", exo()?.playbackState == Player.STATE_ENDED && error.visibility != View.VISIBLE)
    }

    /** The texts of each row the adapter gives the list. */
    private fun rows(list: RecyclerView): List<String> = holders(list).map { texts(it.itemView).joinToString("  ") }

    /** A bound holder for each row the adapter gives the list. */
    private fun holders(list: RecyclerView): List<RecyclerView.ViewHolder> {
        val adapter = list.adapter ?: return emptyList()
        return (0 until adapter.itemCount).map { i ->
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(i))
            @Suppress("UNCHECKED_CAST")
            (adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(holder, i)
            holder
        }
    }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
