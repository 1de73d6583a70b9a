/*
 * Recognizes an 11-character video ID, given directly or inside a supported link.
 */
package sk.weltadex.quiettube

object VideoIds {
    fun valid(id: String): Boolean = id.matches(Regex("[A-Za-z0-9_-]{11}"))

    fun from(input: String): String? {
        val value = input.trim()
        if (valid(value)) return value
        // Handles youtu.be, watch (v= anywhere before #), shorts and embed links; otherwise
        // returns null.
        return Regex("""(?:youtu\.be/|youtube\.com/(?:watch\?[^#]*v=|shorts/|embed/))([A-Za-z0-9_-]{11})""")
            .find(value)?.groupValues?.get(1)
    }
}
