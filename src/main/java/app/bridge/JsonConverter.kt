/*
 * Recursively converts org.json containers into plain Kotlin lists and maps, so nested arrays
 * become List and nested objects become Map at every depth. toList and toMap are thin entry points
 * to the two recursive workers.
 */
package app.bridge

import org.json.JSONArray
import org.json.JSONObject

fun toList(array: JSONArray): List<Any> = listFromArray(array)

fun toMap(json: JSONObject): Map<String, Any?> = mapFromObject(json)

fun listFromArray(array: JSONArray): List<Any> {
    return mutableListOf<Any>().apply {
        for (i in 0 until array.length()) {
            val item = array.get(i)
            when (item) {
                is JSONArray -> add(listFromArray(item))
                is JSONObject -> add(mapFromObject(item))
                else -> add(item)
            }
        }
    }
}

fun mapFromObject(json: JSONObject): Map<String, Any?> {
    return HashMap<String, Any?>().apply {
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // opt gives null when a key has no mapping, hence the Any? values; JSONObject.NULL is
            // neither a JSONArray nor a JSONObject and is kept unchanged.
            val value = json.opt(key)
            put(
                key,
                when (value) {
                    is JSONArray -> listFromArray(value)
                    is JSONObject -> mapFromObject(value)
                    else -> value
                }
            )
        }
    }
}
