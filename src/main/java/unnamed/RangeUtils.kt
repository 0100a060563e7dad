package unnamed

open class RangeUtils : RangeBase() {

    companion object {

        /**
         * Ensures that this value lies in the specified range [minimumValue]..[maximumValue].
         *
         * @return this value if it's in the range, or [minimumValue] if this value is less than [minimumValue], or [maximumValue] if this value is greater than [maximumValue].
         */
        @JvmStatic
        public fun coerceIn(value: Int, minimumValue: Int, maximumValue: Int): Int {
            // An inverted range throws IllegalArgumentException, and equal bounds return that
            // bound. Example: coerceIn(15, 0, 10) is 10 and coerceIn(-3, 0, 10) is 0.
            require(minimumValue <= maximumValue) { "Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue." }
            if (value < minimumValue) return minimumValue
            if (value > maximumValue) return maximumValue
            return value
        }

        @JvmStatic
        public fun Int.downTo(to: Int): IntProgression {
            // Counts down with step -1, both ends included: 5.downTo(2) yields 5, 4, 3, 2. It is
            // empty when to is greater than this.
            return IntProgression.fromClosedRange(this, to, -1)
        }

        @JvmStatic
        public infix fun Int.until(to: Int): IntRange {
            // to - 1 would overflow at Int.MIN_VALUE, so that case returns the empty range. For
            // example, 2 until 5 is 2..4.
            if (to <= Int.MIN_VALUE) return IntRange.EMPTY
            return this .. (to - 1)
        }

        /**
         * Returns the greater of the two specified values.
         */
        @JvmStatic
        public fun maxOf(a: Int, b: Int): Int = if (a >= b) a else b


        /**
         * Returns the greater of the two specified values.
         */
        @JvmStatic
        public fun maxOf(a: Long, b: Long): Long = if (a >= b) a else b



        /**
         * Returns the smaller of the two specified values.
         */
        @JvmStatic
        public fun minOf(a: Int, b: Int): Int = if (a <= b) a else b


        /**
         * Returns the smaller of the two specified values.
         */
        @JvmStatic
        public fun minOf(a: Long, b: Long): Long = if (a <= b) a else b
    }
}
