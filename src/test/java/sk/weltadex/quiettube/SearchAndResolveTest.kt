/*
 * Calls the repository of the QuietTubeApp that Robolectric creates, with no activity, to check
 * that search returns fully filled videos and reuses its cached list, and that resolve refuses a
 * malformed id with its own message.
 */
package sk.weltadex.quiettube

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Search's results and cache, and resolve's check of the id, through the app's repository and the stand-in. */
@RunWith(RobolectricTestRunner::class)
class SearchAndResolveTest {
    private val repository = (RuntimeEnvironment.getApplication() as QuietTubeApp).repository

    @Test
    fun searchFindsTheCatalogsVideosWithEveryFieldAndCachesThem() {
        val videos = repository.search("slovensko")
        assertTrue(videos.size >= 5)
        // Every text field, including channelId, must be non-blank, and thumbnails must be the
        // hqdefault image.
        videos.forEach { video ->
            listOf(video.id, video.title, video.channel, video.thumbnail, video.duration, video.views, video.age, video.channelId)
                .forEach { assertTrue("$video", it.isNotBlank()) }
            assertTrue(video.thumbnail.endsWith("hqdefault.jpg"))
        }
        // The same instance comes back, not just an equal list: the query is trimmed before the
        // cache lookup, so " slovensko " finds the entry stored for "slovensko".
        assertSame(videos, repository.search(" slovensko "))
        // A blank query gives an empty list.
        assertEquals(emptyList<Video>(), repository.search("  "))
    }

    @Test
    fun resolveRefusesAnInvalidId() {
        try {
            // "bad" is not a valid id, and the error is an IllegalArgumentException, not an
            // IOException.
            repository.resolve("bad")
            fail()
        } catch (error: IllegalArgumentException) {
            assertEquals("Neplatné ID videa.", error.message)
        }
    }
}
