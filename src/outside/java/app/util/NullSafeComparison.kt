package app.util

object NullSafeComparison {
    // Nulls are ordered before any non-null value.
    fun <T: Comparable<*>> compareNullable(a: T?, b:T?) : Int {
        // The same reference, including both null, is equal before any null check.
        if (a === b) { return 0 }
        if (a == null) { return -1}
        if (b == null) { return 1}
        return (a as Comparable<Any>).compareTo(b)
    }

    // A single shared comparator instance serves every element type.
    fun <T: Comparable<T>> naturalOrder() : Comparator<T> {
        return NaturalOrdering.INSTANCE as Comparator<T>
    }
}
