package function

/** A one-argument callback that Kotlin callers pass as a lambda. */
fun interface OneArgFunction {
    fun invoke(arg: Any?): Any?
}
