/*
 * Range of comparable values with both ends inclusive, empty whenever start exceeds endInclusive.
 */
package range

public interface ClosedRange<T: Comparable<T>> {
    public val start: T

    public val endInclusive: T
    fun contains(value: T): Boolean = value >= start && value <= endInclusive

    fun isEmpty(): Boolean = start > endInclusive
}
