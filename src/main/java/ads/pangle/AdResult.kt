/*
 * Holds one ad request's outcome: success flag, optional payload, error code and message.
 */
package ads.pangle

data class AdResult<T>(
    val success: Boolean,
    val data: T? = null,
    val errorCode: Int = 0,
    val errorMessage: String? = null
)
