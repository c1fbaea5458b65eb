package amap.mua

object ValueUtils {
    /** True only for a Boolean true. */
    fun isTrue(value: Any?): Boolean = value == true
}
