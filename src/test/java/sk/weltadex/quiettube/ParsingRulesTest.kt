/*
 * Checks, without Android or network, how RecommendationParser turns page JSON and HTML into
 * videos, shelves and continuation tokens. It also covers how YouTubeRepository.fillShelf pages
 * one shelf, how parseStream vets a stream address and how VideoIds reads an id out of typed text.
 * Each test builds its input inline and compares whole values, so any change in what a parser
 * keeps, drops or defaults shows up as an inequality. Failures are checked only by exception type,
 * so the messages of these IOExceptions are not pinned here.
 */
package sk.weltadex.quiettube

import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** The rules that search, home paging and resolve rest on. */
class ParsingRulesTest {
    /**
     * Passes only if block throws an IOException. fail() raises an AssertionError, which is not an
     * IOException, so it escapes the catch, as does any other exception type.
     */
    private fun failsWithIOException(block: () -> Unit) {
        try {
            block()
            fail()
        } catch (_: IOException) {
        }
    }

    @Test
    fun parserSkipsNonVideosAndFillsMissingFieldsWithEmpty() {
        // Five entries go in: a channel, a video with a title split into runs, a video without
        // videoId, a video without title, and a video nested inside a shelfRenderer with two
        // thumbnails.
        val data = JSONObject(
            """{"contents":[{"channelRenderer":{"channelId":"UC1","title":{"simpleText":"Kanál"}}},
            {"videoRenderer":{"videoId":"abcdefghijk","title":{"runs":[{"text":"Len "},{"text":"názov"}]}}},
            {"videoRenderer":{"title":{"simpleText":"Bez ID"}}},
            {"videoRenderer":{"videoId":"noTitle0000"}},
            {"shelfRenderer":{"content":{"videoRenderer":{"videoId":"nested00000","title":{"simpleText":"Vnorené"},
            "thumbnail":{"thumbnails":[{"url":"big","width":480,"height":360},{"url":"small","width":120,"height":90}]}}}}}]}""",
        )
        // Only two videos come out, so entries without an id or a title are dropped and the nested
        // one is still found. The runs join as "Len " + "názov" into one title. The nested video's
        // thumbnail is "big", the first and widest entry, and every other field stays at the Video
        // defaults.
        assertEquals(
            listOf(Video("abcdefghijk", "Len názov"), Video("nested00000", "Vnorené", thumbnail = "big")),
            RecommendationParser.parseSearch(data),
        )
    }

    @Test
    fun embeddedJsonIsTheObjectAfterTheMatch() {
        // The value of b itself contains "};", so cutting at the first "};" would break the JSON.
        // extractInitialData has to read one whole object, skipping braces inside strings, and
        // stop before ";var other".
        val html = "<script>var ytInitialData = {\"a\":{\"b\":\"};\"}};var other = {};</script>"
        assertEquals("};", RecommendationParser.extractInitialData(html).obj("a")!!.string("b"))
        // A page without the marker fails, and so does a marker followed by an array instead of an
        // object.
        failsWithIOException { RecommendationParser.extractInitialData("<html>nič</html>") }
        failsWithIOException { RecommendationParser.extractInitialData("var ytInitialData = [1, 2];") }
        // An object that is still open when the text ends fails too, here through extractEmbedded
        // with its own marker pattern.
        failsWithIOException { RecommendationParser.extractEmbedded("ytcfg.set({\"a\": ", Regex("ytcfg\\.set\\(")) }
    }

    @Test
    fun homeReadsVideoShortAndChannelShelvesAndContinuations() {
        // The page holds four shelf shapes (grid videos with their own continuation, a reel shelf,
        // grid channels and an empty list), plus a continuation for the whole page.
        val page = RecommendationParser.parseHome(JSONObject(
            """{"contents":{"sectionListRenderer":{"contents":[
            {"shelfRenderer":{"title":{"runs":[{"text":"Videá"}]},"content":{"horizontalListRenderer":{
              "items":[{"gridVideoRenderer":{"videoId":"abcdefghijk","title":{"simpleText":"A"},
                "shortBylineText":{"runs":[{"text":"K","navigationEndpoint":{"browseEndpoint":{"browseId":"UC1"}}}]}}}],
              "continuations":[{"nextContinuationData":{"continuation":"v2"}}]}}}},
            {"reelShelfRenderer":{"title":{"simpleText":"Shorts"},"items":[{"reelItemRenderer":{"videoId":"short000001","headline":{"simpleText":"S"}}}]}},
            {"shelfRenderer":{"title":{"simpleText":"Kanály"},"content":{"horizontalListRenderer":{"items":[{"gridChannelRenderer":{"channelId":"UC1","title":{"simpleText":"K"}}}]}}}},
            {"shelfRenderer":{"title":{"simpleText":"Prázdna"},"content":{"horizontalListRenderer":{"items":[]}}}}],
            "continuations":[{"nextContinuationData":{"continuation":"p2"}}]}}}""",
        ))
        assertEquals("p2", page.continuation)
        // The empty shelf is missing from the titles while the order of the others is kept, so
        // shelves with no items are dropped.
        assertEquals(listOf("Videá", "Shorts", "Kanály"), page.shelves.map { it.title })
        // The channel name comes from the shortBylineText run, and channelId comes from that run's
        // browseEndpoint.
        assertEquals(Video("abcdefghijk", "A", "K", channelId = "UC1"), page.shelves[0].videos.single())
        // The shelf's own token is read from its horizontalListRenderer, separately from the page
        // token checked above.
        assertEquals("v2", page.shelves[0].continuation)
        assertTrue(page.shelves[1].shorts)
        assertEquals(listOf(Channel("UC1", "K")), page.shelves[2].channels)
        // A continuation response with horizontalListContinuation becomes one shelf and no page
        // continuation, and its reel items still mark that shelf as shorts.
        val shelfPage = RecommendationParser.parseHome(JSONObject(
            """{"continuationContents":{"horizontalListContinuation":{"items":[{"reelItemRenderer":{"videoId":"short000002","headline":{"simpleText":"T"}}}]}}}""",
        ))
        assertNull(shelfPage.continuation)
        assertTrue(shelfPage.shelves.single().shorts)
        // A body with neither contents nor continuationContents is an error, not an empty page.
        failsWithIOException { RecommendationParser.parseHome(JSONObject("{}")) }
    }

    /**
     * Each id doubles as the title, so comparing videos comes down to comparing ids.
     */
    private fun videos(vararg ids: String) = ids.map { Video(it, it) }

    @Test
    fun fillShelfPagesToItsGoalWithoutDuplicatesOrRepeatedTokens() {
        val requested = ArrayList<String>()
        // The first page returns c again with d, e and f, and hands out t2 as the next token.
        val filled = YouTubeRepository.fillShelf(Shelf("s", "S", videos("a", "b", "c"), continuation = "t1")) { token ->
            requested += token
            HomePage(listOf(Shelf("x", "X", videos("c", "d", "e", "f"), continuation = "t2")))
        }
        // Tokens are requested in order. The second page again returns t2, the token just used, so
        // paging stops after two requests even though six videos is below the cap of seven shown
        // next.
        assertEquals(listOf("t1", "t2"), requested)
        // The repeated c is dropped, so a to f stay in their first-seen order.
        assertEquals(listOf("a", "b", "c", "d", "e", "f"), filled.videos.map { it.id })
        val capped = YouTubeRepository.fillShelf(Shelf("s", "S", videos("a", "b", "c", "d", "e"), continuation = "t1")) {
            HomePage(listOf(Shelf("x", "X", videos("f", "g", "h"), continuation = "t2")))
        }
        // Five own videos plus three new ones make eight, which is cut to seven, and the shelf
        // still carries t2.
        assertEquals(7, capped.videos.size)
        assertEquals("t2", capped.continuation)
        var calls = 0
        // A page that hands back t1, the token it was fetched with, ends paging after one call and
        // clears the continuation.
        val repeated = YouTubeRepository.fillShelf(Shelf("s", "S", videos("a"), continuation = "t1")) {
            calls++
            HomePage(listOf(Shelf("x", "X", videos("b"), continuation = "t1")))
        }
        assertEquals(1, calls)
        assertNull(repeated.continuation)
        // A failed page request is not rethrown, and the shelf keeps the videos it already had.
        val failed = YouTubeRepository.fillShelf(Shelf("s", "S", videos("a"), continuation = "t1")) { throw IOException("HTTP 500") }
        assertEquals(listOf("a"), failed.videos.map { it.id })
    }

    @Test
    fun parseStreamAcceptsOnlyHttpsOnGoogleVideo() {
        // A minimal player response with OK playability, matching videoDetails and only an HLS
        // manifest address, so the address is the only thing that varies.
        fun response(url: String) = JSONObject().put("playabilityStatus", JSONObject().put("status", "OK"))
            .put("videoDetails", JSONObject().put("videoId", "abcdefghijk").put("title", "T"))
            .put("streamingData", JSONObject().put("hlsManifestUrl", url))
        assertEquals("https://a.googlevideo.com/m", YouTubeRepository.parseStream(response("https://a.googlevideo.com/m"), "abcdefghijk").url)
        // Rejected in turn: plain http, a host that only starts with googlevideo.com, user info
        // before the host, and a host that ends in the name without a dot before it.
        listOf("http://a.googlevideo.com/m", "https://googlevideo.com.evil.sk/m", "https://u@a.googlevideo.com/m", "https://xgooglevideo.com/m")
            .forEach { url -> failsWithIOException { YouTubeRepository.parseStream(response(url), "abcdefghijk") } }
        // A good address is still refused when videoDetails names a different id from the one
        // asked for.
        failsWithIOException { YouTubeRepository.parseStream(response("https://a.googlevideo.com/m"), "otherVideo0") }
    }

    @Test
    fun videoIdsAcceptBareIdsAndYouTubeLinks() {
        // Accepted forms: a bare id with surrounding spaces, youtu.be with a query, watch with v
        // not the first parameter, and shorts and embed paths.
        listOf(
            "  abcdefghijk ", "https://youtu.be/abcdefghijk?t=3", "https://www.youtube.com/watch?list=x&v=abcdefghijk",
            "https://youtube.com/shorts/abcdefghijk", "https://www.youtube.com/embed/abcdefghijk",
        ).forEach { assertEquals(it, "abcdefghijk", VideoIds.from(it)) }
        // Rejected: an id that is too short, a v parameter only in the fragment, and the right
        // path on a host that is not YouTube. Each input is also the assertion message.
        listOf("abc", "https://www.youtube.com/watch?x=1#v=abcdefghijk", "https://example.com/abcdefghijk").forEach { assertNull(it, VideoIds.from(it)) }
    }
}
