/*
 * Adds a suppressed exception to a Throwable by calling Throwable's addSuppressed through
 * reflection, and returns a new b_2 as its c_2 strategy. The methods are looked up once, when the
 * nested companion is first initialized.
 */
package exceptions

import fe.b_2
import fe.c_2
import java.lang.reflect.Method
import pd.k_2

open class SuppressionHelper {

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // If no matching method was found, the ?. skips the call and nothing is added.
        SuppressMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun getStrategy(): c_2 {
        return b_2()
    }

    class SuppressMethods {
        companion object {
            val instance = SuppressMethods()
            val addSuppressedMethod: Method?
            val getSuppressedMethod: Method?

            // Throwable's suppression methods, looked up by reflection
            init {
                val methods = Throwable::class.java.methods
                addSuppressedMethod =
                    methods.firstOrNull { it.name == "addSuppressed" && k_2.P(it.parameterTypes) == Throwable::class.java }
                getSuppressedMethod =
                    methods.firstOrNull { it.name == "getSuppressed" }
            }
        }
    }
}
