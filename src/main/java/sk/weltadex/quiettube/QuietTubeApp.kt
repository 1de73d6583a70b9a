/*
 * Application object that builds the account, repository and update scheduler once at startup and
 * shares them, along with two fixed thread pools: four threads for general work and three for
 * images. It also keeps a watch history in the app's shared preferences as a JSON array string.
 * recordHistory reads the current list through history, moves the video to the front and writes
 * back at most 24 entries.
 */
package sk.weltadex.quiettube

import android.app.Application
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

internal class QuietTubeApp : Application() {
    val io: ExecutorService = Executors.newFixedThreadPool(4)
    val images: ExecutorService = Executors.newFixedThreadPool(3)
    /**
     * Assigned only in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var account: YouTubeAccount
        private set
    lateinit var repository: YouTubeRepository
        private set
    lateinit var updates: AppUpdates
        private set

    override fun onCreate() {
        super.onCreate()
        account = YouTubeAccount(this)
        // The account must exist before the repository is built, because the repository receives it
        // here.
        repository = YouTubeRepository(this).apply {
            account = this@QuietTubeApp.account
        }
        updates = AppUpdates(this)
        updates.schedule()
    }

    @Synchronized
    fun recordHistory(video: Video) {
        // Dropping any entry with the same id keeps each video once, so rewatching an older video
        // moves it to the front instead of adding a duplicate.
        val videos = history().filter { it.id != video.id }.toMutableList()
        videos.add(0, video)
        val json = JSONArray()
        // Only the newest 24 survive: with 24 stored and a new id, the oldest entry falls off.
        videos.take(24).forEach { item ->
            json.put(
                JSONObject()
                    .put("id", item.id)
                    .put("title", item.title)
                    .put("channel", item.channel)
                    .put("thumbnail", item.thumbnail)
                    .put("duration", item.duration)
                    .put("views", item.views)
                    .put("age", item.age),
            )
        }
        getSharedPreferences(Settings.PREFS, MODE_PRIVATE).edit().putString("history", json.toString()).apply()
    }

    @Synchronized
    fun history(): List<Video> = try {
        val raw = getSharedPreferences(Settings.PREFS, MODE_PRIVATE).getString("history", "[]")
        val array = JSONArray(raw)
        (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            // Fields other than id and title fall back to an empty string through optString.
            Video(
                item.getString("id"),
                item.getString("title"),
                item.optString("channel"),
                item.optString("thumbnail"),
                item.optString("duration"),
                item.optString("views"),
                item.optString("age"),
            )
        }
    } catch (e: Exception) {
        // Any parse failure, such as malformed JSON or an entry lacking id or title, discards the
        // whole list rather than skipping the bad entry.
        emptyList()
    }
}
