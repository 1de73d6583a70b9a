package sk.weltadex.quiettube

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import java.net.URI

/** Plays one video: the stream, the timeline with seeking, the local history and watch sync. */
internal class PlayerActivity : Activity() {
    private val app get() = application as QuietTubeApp
    private val prefs by lazy { getSharedPreferences(Settings.PREFS, MODE_PRIVATE) }
    private val rate get() = prefs.getString(Settings.SPEED, "1.0")!!.toFloat()
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            sample()
            handler.postDelayed(this, 1000)
        }
    }
    private lateinit var video: Video
    private lateinit var player: VideoView
    private lateinit var title: TextView
    private lateinit var timeline: BufferTimeline
    private lateinit var status: TextView
    private var media: MediaPlayer? = null
    private var sync: WatchHistorySync? = null
    private var selection: SeekSelection? = null
    private var recorded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        video = intent.run {
            Video(getStringExtra("id")!!, getStringExtra("title").orEmpty(), getStringExtra("channel").orEmpty(), getStringExtra("thumbnail").orEmpty(),
                getStringExtra("duration").orEmpty(), getStringExtra("views").orEmpty(), getStringExtra("age").orEmpty())
        }
        player = VideoView(this)
        title = text(video.title, 24f)
        timeline = BufferTimeline(this)
        status = text("Načítavam…", 16f)
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(player, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(32, 16, 32, 16)
                setBackgroundColor(0xAA000000.toInt())
                addView(title)
                addView(timeline, LinearLayout.LayoutParams(MATCH_PARENT, 48))
                addView(status)
            }, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
        })
        player.setOnPreparedListener { prepared ->
            media = prepared
            status.text = ""
            if (prefs.getBoolean(Settings.AUTOPLAY, true)) play() else status.text = "Stlač OK a video sa spustí."
        }
        player.setOnCompletionListener { sample(flush = true, ended = true) }
        player.setOnErrorListener { _, _, _ -> status.text = "Video sa nepodarilo prehrať."; true }
        app.io.execute {
            try {
                val stream = app.repository.resolve(video.id)
                val url = variant(stream)
                runOnUiThread {
                    if (video.title.isEmpty()) video = video.copy(title = stream.title)
                    title.text = video.title
                    player.setVideoURI(Uri.parse(url), stream.headers)
                }
            } catch (error: Exception) {
                runOnUiThread { status.text = error.message ?: "Video sa nepodarilo načítať." }
            }
        }
    }

    /** The master playlist with QUALITY auto, else its highest variant at or below that height. */
    private fun variant(stream: ResolvedStream): String {
        val limit = prefs.getString(Settings.QUALITY, "auto")!!.toIntOrNull() ?: return stream.url
        return Http.get(stream.url, stream.headers).lines().zipWithNext().mapNotNull { (info, uri) ->
            if (!info.startsWith("#EXT-X-STREAM-INF")) return@mapNotNull null
            val height = Regex("RESOLUTION=\\d+x(\\d+)").find(info)?.groupValues?.get(1)?.toInt() ?: return@mapNotNull null
            (height to URI(stream.url).resolve(uri.trim()).toString()).takeIf { height <= limit }
        }.maxByOrNull { it.first }?.second ?: stream.url
    }

    override fun onStart() {
        super.onStart()
        sync = WatchHistorySync(app.account, video.id) { message -> runOnUiThread { status.text = message } }
        handler.post(tick)
    }

    override fun onStop() {
        handler.removeCallbacks(tick)
        sample(flush = true)
        sync?.close()
        sync = null
        player.pause()
        super.onStop()
    }

    private fun play() {
        media?.playbackParams = PlaybackParams().setSpeed(rate)
        player.start()
        if (!recorded) {
            recorded = true
            app.recordHistory(video)
        }
    }

    /** Refreshes the timeline and feeds watch sync with the playback's state. */
    private fun sample(flush: Boolean = false, ended: Boolean = false) {
        if (media == null) return
        showTimeline()
        sync?.sample(player.currentPosition / 1000.0, player.duration / 1000.0, player.isPlaying, rate.toDouble(), SystemClock.elapsedRealtime() / 1000.0, flush, ended)
    }

    private fun showTimeline() {
        val duration = player.duration.toLong()
        timeline.update(player.currentPosition.toLong(), duration * player.bufferPercentage / 100, duration, selection?.positionMs)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (media == null) return super.onKeyDown(keyCode, event)
        val chosen = selection
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                val duration = player.duration.toLong()
                val current = chosen ?: SeekSelection.begin(player.currentPosition.toLong(), duration, player.isPlaying).also { player.pause() }
                selection = current.step(if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) -10_000 else 10_000, duration)
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                selection = null
                if (chosen != null) {
                    player.seekTo(chosen.positionMs.toInt())
                    sync?.discontinuity()
                    if (chosen.resumeAfter) play()
                } else if (player.isPlaying) player.pause() else play()
            }
            KeyEvent.KEYCODE_BACK -> {
                if (chosen == null) return super.onKeyDown(keyCode, event)
                selection = null
                if (chosen.resumeAfter) play()
            }
            else -> return super.onKeyDown(keyCode, event)
        }
        showTimeline()
        return true
    }

    companion object {
        fun intent(context: Context, video: Video): Intent = Intent(context, PlayerActivity::class.java)
            .putExtra("id", video.id).putExtra("title", video.title).putExtra("channel", video.channel)
            .putExtra("thumbnail", video.thumbnail).putExtra("duration", video.duration)
            .putExtra("views", video.views).putExtra("age", video.age)
    }
}
