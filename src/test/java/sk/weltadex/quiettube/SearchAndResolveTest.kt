package sk.weltadex.quiettube

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Search, the public home and stream resolve through the app's repository and the stand-in. */
@RunWith(RobolectricTestRunner::class)
class SearchAndResolveTest {
    private val repository = (RuntimeEnvironment.getApplication() as QuietTubeApp).repository

    @Test
    fun searchFindsTheCatalogsVideosWithEveryFieldAndCachesThem() {
        val videos = repository.search("slovensko")
        assertTrue(videos.size >= 5)
        videos.forEach { video ->
            listOf(video.id, video.title, video.channel, video.thumbnail, video.duration, video.views, video.age, video.channelId)
                .forEach { assertTrue("$video", it.isNotBlank()) }
            assertTrue(video.thumbnail.endsWith("hqdefault.jpg"))
        }
        assertSame(videos, repository.search(" slovensko "))
        assertEquals(emptyList<Video>(), repository.search("  "))
    }

    @Test
    fun publicHomeHasThreeTopicShelves() {
        val home = repository.publicHome()
        assertEquals(listOf("Objavovať: Slovenské videá", "Objavovať: Dokumenty", "Objavovať: Technológie"), home.shelves.map { it.title })
        assertTrue(home.shelves.all { it.videos.isNotEmpty() })
    }

    @Test
    fun resolveGivesTheHlsStreamWithThePlayersUserAgent() {
        val stream = repository.resolve("vlkyKarp07x")
        assertEquals("https://manifest.googlevideo.com/api/manifest/hls_variant/id/vlkyKarp07x/file/index.m3u8", stream.url)
        assertEquals("Vlky v Karpatoch", stream.title)
        assertEquals(YouTubeRepository.PLAYER_USER_AGENT, stream.headers["User-Agent"])
    }

    @Test
    fun resolveFailsOnUnknownAndInvalidIds() {
        try {
            repository.resolve("unknownId00")
            fail()
        } catch (error: IOException) {
            assertTrue(error.message!!.startsWith("YouTube teraz neposkytol prehrateľný stream."))
        }
        try {
            repository.resolve("bad")
            fail()
        } catch (error: IllegalArgumentException) {
            assertEquals("Neplatné ID videa.", error.message)
        }
    }
}
