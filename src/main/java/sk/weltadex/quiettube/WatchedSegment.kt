/*
 * Marks one watched time span from start to end.
 */
package sk.weltadex.quiettube

internal data class WatchedSegment(val start: Double, val end: Double)
