/*
 * Mutable holder for one evaluation being written: score, order item, text and anonymity flag
 * (default 0).
 */
package com.rc.ksb.bean

data class EvaluationEdit(
        var scores: Int,
        var orderItem_id: Int,
        var evaluate_content: String,
        var is_anonymous: Int = 0
)
