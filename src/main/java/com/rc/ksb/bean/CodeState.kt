/*
 * Pairs optional text with a validity flag, defaulting to no text and valid.
 */
package com.rc.ksb.bean

data class CodeState(val text: String? = null, val isValid: Boolean = true)
