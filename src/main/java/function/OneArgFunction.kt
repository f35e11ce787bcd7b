package function

import com.cydalin.geo.core.network.bean.ResponseBean

/** A one-argument callback that Kotlin callers pass as a lambda: it gets the error's body. */
fun interface OneArgFunction {
    fun invoke(arg: ResponseBean<*>?): Any?
}
