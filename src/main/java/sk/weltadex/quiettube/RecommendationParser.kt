/*
 * Turns YouTube page HTML and JSON responses into the app's Video, Shelf and Channel models.
 * extractInitialData finds the JSON assigned to ytInitialData inside a page and parses it with a
 * JSONTokener. parseSearch and parseHome then walk that tree. Throughout, missing keys yield null
 * or empty strings and items lacking an id or title are dropped, while a page without the expected
 * structure raises an IOException.
 */
package sk.weltadex.quiettube

import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

fun JSONObject.obj(key: String): JSONObject? = optJSONObject(key)

/**
 * Non-string values and blank strings both count as absent, so callers can chain ?: fallbacks.
 */
fun JSONObject.string(key: String): String? = (opt(key) as? String)?.takeIf { it.isNotBlank() }

/**
 * JSONObject.NULL entries are kept here; objects() then drops them along with any other non-object
 * values.
 */
fun JSONArray.values(): List<Any?> = (0 until length()).map { get(it) }

fun JSONArray.objects(): List<JSONObject> = values().filterIsInstance<JSONObject>()

/** Reads YouTube's embedded page data, search results and browse pages into the app's models. */
internal object RecommendationParser {
    /** The JSON object that starts right after the first match of the regex. */
    fun extractEmbedded(html: String, regex: Regex): JSONObject {
        val match = regex.find(html) ?: throw IOException("Stránka YouTube neobsahuje očakávané údaje.")
        return try {
            // JSONTokener reads just one value and ignores the rest of the page after it; a
            // non-object value fails the cast and becomes the same IOException.
            JSONTokener(html.substring(match.range.last + 1)).nextValue() as JSONObject
        } catch (error: Exception) {
            throw IOException("Údaje stránky YouTube sa nepodarilo prečítať.")
        }
    }

    // Matches ytInitialData, an optional quote and closing bracket, then = with optional spaces,
    // so both ytInitialData = { and window["ytInitialData"] = { are found.
    fun extractInitialData(html: String): JSONObject = extractEmbedded(html, Regex("ytInitialData[\"']?]?\\s*=\\s*"))

    // Collects every videoRenderer anywhere in the response, in document order, skipping those
    // without an id or a title.
    fun parseSearch(data: JSONObject): List<Video> = renderers(data, "videoRenderer").mapNotNull(::video)

    /** Reads a browse page or a continuation page: of the section list or of one shelf. */
    fun parseHome(data: JSONObject): HomePage {
        // A continuation response is recognised by its continuationContents key. A shelf
        // continuation yields one untitled shelf, or no shelves if it holds no usable videos or
        // channels.
        val continued = data.obj("continuationContents")
        continued?.obj("horizontalListContinuation")?.let { list ->
            return HomePage(listOfNotNull(shelf("", list.optJSONArray("items"), continuation(list))))
        }
        // For a first browse page, falls back to the first sectionListRenderer found anywhere in
        // the tree.
        val section = continued?.obj("sectionListContinuation") ?: renderers(data, "sectionListRenderer").firstOrNull()
            ?: throw IOException("YouTube neposlal odporúčania.")
        // Only shelfRenderer and reelShelfRenderer items become shelves; other section items and
        // shelves with nothing usable are dropped.
        val shelves = section.optJSONArray("contents")?.objects().orEmpty().mapNotNull { item ->
            item.obj("shelfRenderer")?.let { renderer ->
                val list = renderer.obj("content")?.obj("horizontalListRenderer")
                shelf(text(renderer.obj("title")).orEmpty(), list?.optJSONArray("items"), continuation(list))
            } ?: item.obj("reelShelfRenderer")?.let { renderer ->
                shelf(text(renderer.obj("title")).orEmpty(), renderer.optJSONArray("items"), continuation(renderer))
            }
        }
        // The section's own continuation token, if any, lets the caller request the next batch of
        // shelves.
        return HomePage(shelves, continuation(section))
    }

    private fun shelf(title: String, items: JSONArray?, continuation: String?): Shelf? {
        val entries = items?.objects().orEmpty()
        // Each entry is read through the first of the three renderer keys it carries; entries with
        // none of them are skipped.
        val videos = entries.mapNotNull { it.obj("gridVideoRenderer") ?: it.obj("videoRenderer") ?: it.obj("reelItemRenderer") }.mapNotNull(::video)
        val channels = entries.mapNotNull { it.obj("gridChannelRenderer") }.mapNotNull { channel ->
            val id = channel.string("channelId") ?: return@mapNotNull null
            Channel(id, text(channel.obj("title")) ?: return@mapNotNull null, thumbnail(channel))
        }
        if (videos.isEmpty() && channels.isEmpty()) return null
        // The title doubles as the shelf id. The shelf is marked as shorts when any entry is a
        // reelItemRenderer.
        return Shelf(title, title, videos, entries.any { it.has("reelItemRenderer") }, continuation, channels)
    }

    private fun video(renderer: JSONObject): Video? {
        val id = renderer.string("videoId") ?: return null
        // headline is tried when title gives no text.
        val title = text(renderer.obj("title")) ?: text(renderer.obj("headline")) ?: return null
        val owner = renderer.obj("ownerText") ?: renderer.obj("shortBylineText")
        // The channel id comes from the browse endpoint of the owner's first run, and stays empty
        // when the owner has no runs.
        val channelId = owner?.optJSONArray("runs")?.objects()?.firstOrNull()
            ?.obj("navigationEndpoint")?.obj("browseEndpoint")?.string("browseId")
        return Video(
            id,
            title,
            text(owner).orEmpty(),
            thumbnail(renderer),
            text(renderer.obj("lengthText")).orEmpty(),
            text(renderer.obj("viewCountText")).orEmpty(),
            text(renderer.obj("publishedTimeText")).orEmpty(),
            channelId.orEmpty(),
        )
    }

    /** The largest of the renderer's thumbnails. */
    private fun thumbnail(renderer: JSONObject): String = renderer.obj("thumbnail")?.optJSONArray("thumbnails")?.objects()
        ?.maxByOrNull { it.optInt("width") * it.optInt("height") }?.string("url").orEmpty()

    // Prefers simpleText; otherwise joins all run texts, so runs "10" and " views" give "10
    // views". A blank result counts as missing.
    private fun text(value: JSONObject?): String? = value?.string("simpleText")
        ?: value?.optJSONArray("runs")?.objects()?.mapNotNull { it.string("text") }?.joinToString("")?.takeIf { it.isNotBlank() }

    // Takes the first nextContinuationData token in the continuations array, or null when there is
    // none.
    private fun continuation(value: JSONObject?): String? = value?.optJSONArray("continuations")?.objects()
        ?.firstNotNullOfOrNull { it.obj("nextContinuationData")?.string("continuation") }

    /** Every object held under the key, anywhere in the tree, in document order. */
    private fun renderers(value: Any?, key: String): List<JSONObject> = when (value) {
        is JSONObject -> value.keys().asSequence().toList().flatMap { name ->
            val child = value.opt(name)
            // Recursion stops at a match, so a renderer nested inside another with the same key is
            // not returned separately; non-object values under the key are searched through.
            if (name == key && child is JSONObject) listOf(child) else renderers(child, key)
        }
        is JSONArray -> value.values().flatMap { renderers(it, key) }
        else -> emptyList()
    }
}
