/*
 * Reaches Throwable.addSuppressed through reflection, so callers keep working where it is absent,
 * and returns a new FallbackThreadLocalRandom on each call; both methods are open for overriding.
 */
package app.util2

import java.lang.reflect.Method
import kotlin.random.FallbackThreadLocalRandom
import kotlin.random.Random

open class ThrowableHelper {
    /**
     * 如果运行环境支持，将[exception]添加到[cause]的被抑制异常中。
     */
    open fun addSuppressedSafely(cause: Throwable, exception: Throwable) {
        // ThrowableMethods is initialized on first use, so the method scan runs once; a null
        // method makes this call a no-op.
        ThrowableMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    private object ThrowableMethods {
        val addSuppressedMethod: Method?
        val getSuppressedMethod: Method?

        init {
            val throwableMethods = Throwable::class.java.methods
            addSuppressedMethod =
                throwableMethods.firstOrNull { it.name == "addSuppressed" && it.getParameterTypes().single() == Throwable::class.java }
            getSuppressedMethod =
                throwableMethods.firstOrNull { it.name == "getSuppressed" }
        }
    }

    open fun getRandom(): Random = FallbackThreadLocalRandom()
}
