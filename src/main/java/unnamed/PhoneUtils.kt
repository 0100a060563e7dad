package unnamed

object PhoneUtils {

    /**
     * Hides the middle four digits: 13812345678 -> 138****5678.
     */
    @JvmStatic
    fun maskPhone(phone: String): String =
        if (phone.length >= 7) phone.replaceRange(3, 7, "****") else phone
}
