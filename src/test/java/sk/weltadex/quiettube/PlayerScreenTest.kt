/*
 * Opens PlayerActivity under Robolectric through its own intent and lets the app's repository
 * resolve the stream. The test then acts as Android's media stack by setting a duration and firing
 * the VideoView's prepared callback with a MediaPlayer that records the speed it is given.
 * Assertions read VideoView fields (mUri, mHeaders) and BufferTimeline's preview through
 * reflection, and key presses go straight to the activity's onKeyDown. Preferences are committed
 * before open(), because the activity is built and set up inside it.
 */
package sk.weltadex.quiettube

import android.content.Context
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Looper
import android.view.KeyEvent
import android.widget.VideoView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import sk.weltadex.quiettube.StandIn.app
import sk.weltadex.quiettube.StandIn.views
import sk.weltadex.quiettube.StandIn.waitForText

/** The player, opened as MainActivity opens it; the test gives its VideoView what Android's media would. */
@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    /**
     * The same preferences file that Settings names, written synchronously with commit.
     */
    private val prefs = app.getSharedPreferences(Settings.PREFS, Context.MODE_PRIVATE)
    private var speed = 0f
    /**
     * Only setPlaybackParams is overridden, and it stores the requested speed in the speed field
     * for assertions.
     */
    private val media = object : MediaPlayer() {
        override fun setPlaybackParams(params: PlaybackParams) { speed = params.speed }
    }
    private lateinit var controller: ActivityController<PlayerActivity>
    /**
     * Both getters look things up again on each use because controller is only set in open(), and
     * video requires exactly one VideoView on screen.
     */
    private val root get() = controller.get().window.decorView
    private val video get() = views(root).filterIsInstance<VideoView>().single()

    private fun open(id: String, title: String = "") {
        controller = Robolectric.buildActivity(PlayerActivity::class.java, PlayerActivity.intent(app, Video(id, title))).setup()
    }

    /** Waits for the stream to reach the VideoView, then reports it prepared, as Android would. */
    private fun prepare(durationMs: Int = 2_875_000) {
        // Idles the main looper on every poll so that work posted after the stream resolves can
        // run, and stops once mUri has been set. The default duration of 2_875_000 ms is 47 min 55
        // s.
        StandIn.waitFor("the stream") { shadowOf(Looper.getMainLooper()).idle(); ReflectionHelpers.getField<Any?>(video, "mUri") != null }
        shadowOf(video).setDuration(durationMs)
        shadowOf(video).onPreparedListener.onPrepared(media)
    }

    /**
     * Calls onKeyDown directly, skipping focus and normal key dispatch.
     */
    private fun press(key: Int) = controller.get().onKeyDown(key, KeyEvent(KeyEvent.ACTION_DOWN, key))

    @Test
    fun playsTheChosenQualityAtTheChosenSpeedAndRecordsHistory() {
        prefs.edit().putString(Settings.QUALITY, "720").putString(Settings.SPEED, "1.5").commit()
        open("vlkyKarp07x")
        prepare()
        // The 720 quality setting shows up as itag/720 in the manifest path for this id.
        assertEquals("https://manifest.googlevideo.com/api/manifest/hls_playlist/id/vlkyKarp07x/itag/720/index.m3u8",
            ReflectionHelpers.getField<Any>(video, "mUri").toString())
        assertEquals(YouTubeRepository.PLAYER_USER_AGENT, ReflectionHelpers.getField<Map<String, String>>(video, "mHeaders")["User-Agent"])
        // open() passed an empty title, so this title can only come from the resolve step.
        waitForText(root) { it == "Vlky v Karpatoch" }
        assertTrue(video.isPlaying)
        // The 1.5 from preferences reaches the MediaPlayer through setPlaybackParams.
        assertEquals(1.5f, speed)
        assertEquals("vlkyKarp07x", app.history().first().id)
    }

    @Test
    fun withoutAutoplayItWaitsAndTheDpadSeeksPausesAndResumes() {
        prefs.edit().putBoolean(Settings.AUTOPLAY, false).commit()
        open("tatryLeto01", "Slovensko z neba: Vysoké Tatry v lete")
        prepare()
        assertFalse(video.isPlaying)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(video.isPlaying)
        video.seekTo(60_000)
        val timeline = views(root).filterIsInstance<BufferTimeline>().single()
        // Left then right brings the preview back to 60 s, and back then clears it.
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_BACK)
        assertNull(ReflectionHelpers.getField(timeline, "preview"))
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        // Two left steps from 60 s give 40 s, so each step is 10 s, and playback stays paused
        // while the preview is shown.
        assertEquals(40_000L, ReflectionHelpers.getField(timeline, "preview"))
        assertFalse(video.isPlaying)
        // Center commits the preview: it seeks to 40 s, resumes and clears the preview. The next
        // center pauses.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(40_000, video.currentPosition)
        assertTrue(video.isPlaying)
        assertNull(ReflectionHelpers.getField(timeline, "preview"))
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(video.isPlaying)
    }

    @Test
    fun signedInPlaybackReachesTheStandInsHistory() {
        StandIn.signIn()
        open("zeleznica08")
        prepare()
        // Five one-second steps of position and looper clock reach past the three seconds that the
        // first history batch waits for.
        for (second in 1..5) {
            video.seekTo(second * 1000)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        waitForText(root) { it == "YouTube prijal údaje sledovania" }
        // After the activity is destroyed, home opens with a shelf holding the video just watched.
        controller.pause().stop().destroy()
        val continued = app.repository.home().shelves.first()
        assertEquals("Pokračovať v sledovaní", continued.title)
        assertEquals("zeleznica08", continued.videos.first().id)
    }

    @Test
    fun anUnknownVideoShowsTheResolveMessage() {
        open("unknownId00")
        // The id is unknown to the resolver, so the player shows the resolve failure message.
        waitForText(root) { it.startsWith("YouTube teraz neposkytol prehrateľný stream.") }
    }

    @Test
    fun aSeekSelectionStaysWithinTheVideo() {
        // Stepping back 10 s from 5 s stops at 0, stepping forward from 95 s stops at 99_999 (one
        // ms short of the 100_000 duration), and a zero duration gives 0.
        assertEquals(0L, SeekSelection.begin(5_000, 100_000, true).step(-10_000, 100_000).positionMs)
        assertEquals(99_999L, SeekSelection.begin(95_000, 100_000, false).step(10_000, 100_000).positionMs)
        assertEquals(0L, SeekSelection.begin(5_000, 0, false).positionMs)
    }
}
