package util

/** Reads of loosely typed channel values: null when the value has another type. */
fun Any?.asInt(): Int? = (this as? Number)?.toInt()

fun Any?.asIntOrNull(): Int? = asInt()

fun Any?.asString(): String? = this as? String

/** True only for a Boolean true. */
fun Any?.asBoolean(): Boolean = this == true

fun Any?.asValueMap(): Map<*, *>? = this as? Map<*, *>
