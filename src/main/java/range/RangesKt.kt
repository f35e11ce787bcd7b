/*
 * Clamping helpers for Int and Long values and infix builders for integer progressions.
 */
package range

public fun coerceAtLeast(value: Int, minimumValue: Int): Int {
    return if (value < minimumValue) minimumValue else value
}

internal fun coerceAtLeastLong(value: Long, minimumValue: Long): Long {
    return if (value < minimumValue) minimumValue else value
}

internal fun coerceAtMost(value: Int, maximumValue: Int): Int {
    return if (value > maximumValue) maximumValue else value
}

internal fun coerceAtMostLong(value: Long, maximumValue: Long): Long {
    return if (value > maximumValue) maximumValue else value
}

public fun coerceIn(value: Int, minimumValue: Int, maximumValue: Int): Int {
    // The range is checked before the value is looked at, so an inverted range throws for every
    // input.
    if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    if (value < minimumValue) return minimumValue
    if (value > maximumValue) return maximumValue
    return value
}

internal infix fun Int.downTo(to: Int): IntProgression = IntProgression.fromClosedRange(this, to, -1)

public infix fun IntProgression.step(step: Int): IntProgression {
    checkStepIsPositive(step > 0, step)
    // Keeps the receiver's direction: with a step of 3, an ascending progression gets 3 and a
    // descending one gets -3.
    return IntProgression.fromClosedRange(first, last, if (this.step > 0) step else -step)
}

public infix fun Int.until(to: Int): IntRange {
    // Stops to - 1 from overflowing at Int.MIN_VALUE. Otherwise 0 until 3 gives 0..2.
    if (to <= Int.MIN_VALUE) return IntRange.EMPTY
    return IntRange(this, to - 1)
}
