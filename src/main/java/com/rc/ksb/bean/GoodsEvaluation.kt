/*
 * Read-only summary of a goods item's evaluations: counts of good, middle and bad ratings with a
 * good percentage, plus the list of individual evaluations, each nesting its author's user record.
 */
package com.rc.ksb.bean

data class GoodsEvaluation(
        val bad_num: Int,
        val evaluate_info: List<EvaluateInfo>,
        val evaluate_num: Int,
        val good_num: Int,
        val good_percent: Float,
        val middle_num: Int
) {
    /**
     * scores is a Float here but an Int in EvaluationEdit, and is_anonymous stays an Int flag
     * rather than a Boolean.
     */
    data class EvaluateInfo(
            val content: String,
            val created_at: String,
            val goods_id: Int,
            val id: Int,
            val is_anonymous: Int,
            val orderItem_id: Int,
            val order_id: Int,
            val scores: Float,
            val sg_id: Int,
            val store_id: Int,
            val updated_at: String,
            val user: User,
            val user_id: Int,
            val goods_name: String,
            val spec_name: String
    )

    data class User(
            val avatar: String,
            val id: Int,
            val nickname: String
    )
}
