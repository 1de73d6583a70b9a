/*
 * Shared preferences file name and the setting keys used with it.
 */
package sk.weltadex.quiettube

internal object Settings {
    const val PREFS = "quiettube_settings"
    const val QUALITY = "quality"
    const val SPEED = "speed"
    const val AUTOPLAY = "autoplay"
    const val SYNC_HISTORY = "sync_history"
}
