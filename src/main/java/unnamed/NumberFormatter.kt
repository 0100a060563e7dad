package unnamed

import java.text.DecimalFormat

object NumberFormatter {

    /**
     * At most one decimal, no trailing zero: 98.5 -> "98.5", 100.0 -> "100".
     */
    @JvmStatic
    fun format(value: Float): String = DecimalFormat("0.#").format(value)

    /**
     * Rounded to the nearest whole number.
     */
    @JvmStatic
    fun round(value: Float): Int = Math.round(value)
}
