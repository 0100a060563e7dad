/*
 * Holds one logistics entry as a content string and a time string.
 */
package com.rc.ksb.bean

data class LogisticsData(
  val content: String,
  val time: String
)
