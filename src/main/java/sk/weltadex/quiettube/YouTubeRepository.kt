/*
 * Fetches YouTube search results, home shelves and playable HLS stream addresses over HTTP,
 * keeping a small in-memory search cache and a shared configuration that holds visitor data. Each
 * search page is scraped through RecommendationParser and also refreshes that configuration as a
 * side effect. resolve reuses the configuration for up to ten minutes when posting to the player
 * endpoint; on an IOException it drops it, reloads it from the watch page and retries once. Home
 * pages and shelf paging go through a signed-in account, otherwise home falls back to three
 * search-based shelves.
 */
package sk.weltadex.quiettube

import android.content.Context
import java.io.IOException
import java.net.URI
import java.util.Locale
import kotlin.time.Duration.Companion.minutes
import org.json.JSONObject

internal class YouTubeRepository(@Suppress("UNUSED_PARAMETER") context: Context) {

    @Volatile
    var account: YouTubeAccount? = null

    @Volatile
    private var configuration: Configuration? = null
    /**
     * Keyed by the trimmed query and guarded by synchronizing on the map itself; insertion order
     * makes keys.first() the oldest entry, which keeps the map at ten queries.
     */
    private val cache = LinkedHashMap<String, CachedSearch>()

    fun search(query: String): List<Video> {
        val normalized = query.trim()
        if (normalized.isEmpty()) return emptyList()
        // A hit counts only when the entry is younger than five minutes; stale entries stay in the
        // map until evicted or overwritten.
        synchronized(cache) { cache[normalized]?.takeIf { fresh(it.time, 5.minutes.inWholeMilliseconds) }?.let { return it.videos } }
        // The fetch runs outside the lock, so two threads may fetch the same query at once and the
        // later put wins.
        val html = Http.get("https://www.youtube.com/results?search_query=${Http.encode(normalized)}&sp=EgIQAQ%3D%3D&hl=sk&gl=SK")
        primeConfiguration(html)
        val videos = RecommendationParser.parseSearch(RecommendationParser.extractInitialData(html))
        synchronized(cache) {
            if (cache.size >= 10) cache.remove(cache.keys.first())
            cache[normalized] = CachedSearch(System.nanoTime(), videos)
        }
        return videos
    }

    fun publicHome(): HomePage {
        val topics = listOf("Slovenské videá" to "slovensko", "Dokumenty" to "dokumentárny film", "Technológie" to "technológie")
        // Topics that return no videos are dropped, but ids keep the original index, e.g. if the
        // second topic is empty the shelves are public-0 and public-2.
        val shelves = topics.mapIndexedNotNull { index, (title, query) ->
            search(query).take(7).takeIf { it.isNotEmpty() }?.let { Shelf("public-$index", "Objavovať: $title", it) }
        }
        return HomePage(shelves)
    }

    /**
     * Without a signed-in account the public search-based page is returned.
     */
    fun home(continuation: String? = null): HomePage = account?.takeIf { it.signedIn }?.home(continuation) ?: publicHome()

    /**
     * Without a signed-in account the shelf comes back unchanged.
     */
    fun fillShelf(shelf: Shelf): Shelf = account?.takeIf { it.signedIn }?.let { current -> fillShelf(shelf) { token -> current.home(token) } } ?: shelf

    fun resolve(videoId: String): ResolvedStream {
        require(VideoIds.valid(videoId)) { "Neplatné ID videa." }
        // A configuration older than ten minutes is ignored and a fresh one is read from the watch
        // page below.
        val cached = configuration?.takeIf { fresh(it.time, 10.minutes.inWholeMilliseconds) }
        if (cached != null) return try {
            requestHls(videoId, cached)
        } catch (error: IOException) {
            // An interrupted thread rethrows at once, so a cancelled request is not retried.
            if (Thread.currentThread().isInterrupted) throw error
            // Cleared before the retry so that, if the retry fails too, no failed configuration is
            // reused.
            configuration = null
            val fresh = readConfiguration(Http.get("https://www.youtube.com/watch?v=$videoId&hl=sk"))
            requestHls(videoId, fresh).also { configuration = fresh }
        }
        val fresh = readConfiguration(Http.get("https://www.youtube.com/watch?v=$videoId&hl=sk"))
        return requestHls(videoId, fresh).also { configuration = fresh }
    }

    private fun primeConfiguration(html: String) {
        // On failure the previous configuration stays in place.
        try { configuration = readConfiguration(html) } catch (_: IOException) {}
    }

    private fun readConfiguration(html: String): Configuration {
        val config = RecommendationParser.extractEmbedded(html, Regex("ytcfg\\.set\\s*\\(\\s*"))
        // The visitor may stay null, in which case playerHeaders leaves out the visitor header.
        val visitor = config.string("VISITOR_DATA")
            ?: config.obj("INNERTUBE_CONTEXT")?.obj("client")?.string("visitorData")
        return Configuration(System.nanoTime(), visitor)
    }

    private fun requestHls(videoId: String, config: Configuration): ResolvedStream =
        parseStream(Http.postJson(PLAYER_URL, playerRequest(videoId), playerHeaders(config.visitor)), videoId)

    // True when the entry created at the given nanoTime is younger than the lifetime.
    private fun fresh(time: Long, lifetimeMilliseconds: Long): Boolean {
        // Age in milliseconds from nanoTime; e.g. an entry made four minutes ago with a
        // five-minute lifetime has age 240000, inside 0 until 300000, so it is fresh, while a
        // negative age counts as stale.
        val age = (System.nanoTime() - time) / 1_000_000L
        return age in 0 until lifetimeMilliseconds
    }

    private data class CachedSearch(val time: Long, val videos: List<Video>)
    private data class Configuration(val time: Long, val visitor: String?)

    companion object {
        const val PLAYER_URL = "https://www.youtube.com/youtubei/v1/player?prettyPrint=false"
        const val PLAYER_USER_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 15_7_3) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/26.0 Safari/605.1.15"

        internal fun fillShelf(shelf: Shelf, fetch: (String) -> HomePage): Shelf {
            if (shelf.videos.isEmpty()) return shelf
            // Shorts shelves are filled to twenty videos, other shelves to seven.
            val goal = if (shelf.shorts) 20 else 7
            val collected = LinkedHashMap<String, Video>()
            shelf.videos.forEach { collected[it.id] = it }
            val continuations = HashSet<String>()
            var next = shelf.continuation
            var requests = 0
            // Stops at the goal, at the end of paging, after two requests, or when add returns
            // false for an already requested continuation.
            while (collected.size < goal && next != null && requests < 2 && continuations.add(next)) {
                if (Thread.currentThread().isInterrupted) throw IOException("Požiadavka bola zrušená.")
                requests++
                val continuation = next
                val page = try {
                    fetch(continuation)
                } catch (error: IOException) {
                    if (Thread.currentThread().isInterrupted) throw error
                    // A plain network failure ends paging and keeps the videos collected so far.
                    break
                }
                // Prefers a shelf of the same kind on the fetched page, else takes its first
                // shelf.
                val matching = page.shelves.firstOrNull { it.shorts == shelf.shorts }
                    ?: page.shelves.firstOrNull()
                matching?.videos?.forEach { collected.putIfAbsent(it.id, it) }
                // A missing shelf continuation falls back to the page-level one.
                next = matching?.continuation ?: page.continuation
                // A continuation that was already requested ends the paging.
                if (next != null && next in continuations) next = null
            }
            // E.g. three videos with goal seven: two pages adding five new ids give eight, trimmed
            // to seven, and the last continuation is kept so later calls can resume.
            return shelf.copy(videos = collected.values.take(goal), continuation = next)
        }

        internal fun playerRequest(videoId: String): JSONObject {
            require(VideoIds.valid(videoId))
            val client = JSONObject()
                .put("clientName", "VISIONOS")
                .put("clientVersion", "1.02")
                .put("deviceMake", "Apple")
                .put("deviceModel", "RealityDevice17,1")
                .put("osName", "visionOS")
                .put("osVersion", "26.5.23O471")
            return JSONObject()
                .put("context", JSONObject().put("client", client))
                .put("videoId", videoId)
                .put("playbackContext", JSONObject().put("contentPlaybackContext", JSONObject().put("html5Preference", "HTML5_PREF_WANTS")))
                .put("contentCheckOk", true)
                .put("racyCheckOk", true)
        }

        internal fun playerHeaders(visitor: String?): Map<String, String> = buildMap {
            put("User-Agent", PLAYER_USER_AGENT)
            put("X-Youtube-Client-Version", "1.02")
            put("X-Youtube-Client-Name", "101")
            put("Origin", "https://www.youtube.com")
            put("Accept-Language", "en-US,en")
            visitor?.takeIf { it.isNotBlank() }?.let { put("X-Goog-Visitor-Id", it) }
        }

        internal fun parseStream(response: JSONObject, videoId: String): ResolvedStream {
            val playable = response.obj("playabilityStatus")?.string("status") == "OK"
            val details = response.obj("videoDetails")
            val hls = response.obj("streamingData")?.string("hlsManifestUrl")
            // A malformed manifest address becomes null and then fails the check below.
            val parsedUrl = runCatching { hls?.let(::URI) }.getOrNull()
            val host = parsedUrl?.host.orEmpty().lowercase(Locale.ROOT)
            // Only accept an HTTPS manifest for the requested video hosted on googlevideo.com.
            val validStream = playable && details?.string("videoId") == videoId &&
                parsedUrl?.scheme == "https" && parsedUrl.userInfo == null &&
                (host == "googlevideo.com" || host.endsWith(".googlevideo.com"))
            if (!validStream) throw IOException("YouTube teraz neposkytol prehrateľný stream. Video môže byť obmedzené alebo služba zmenila prehrávanie.")
            // parsedUrl is non-null here because validStream required its scheme to be https; the
            // same user agent is returned alongside the stream.
            return ResolvedStream(parsedUrl!!.toString(), details?.string("title").orEmpty(), mapOf("User-Agent" to PLAYER_USER_AGENT))
        }
    }
}
