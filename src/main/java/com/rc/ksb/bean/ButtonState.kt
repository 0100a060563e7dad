package com.rc.ksb.bean

/**
 * Validation state of a form: an optional error and whether the data is valid.
 */
data class ButtonState(
    val error: String? = null,
    val isDataValid: Boolean = false
)
