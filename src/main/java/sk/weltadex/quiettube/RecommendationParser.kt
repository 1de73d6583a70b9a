package sk.weltadex.quiettube

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.obj(key: String): JSONObject? = optJSONObject(key)

/**
 * Missing, non-string and blank values all become null.
 */
fun JSONObject.string(key: String): String? = (opt(key) as? String)?.takeIf { it.isNotBlank() }

fun JSONArray.values(): List<Any?> = (0 until length()).map { get(it) }

fun JSONArray.objects(): List<JSONObject> = values().filterIsInstance<JSONObject>()
