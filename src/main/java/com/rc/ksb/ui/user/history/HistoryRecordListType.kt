/*
 * Captures `List<HistoryRecord>` at runtime for Gson's generic list parsing.
 */
package com.rc.ksb.ui.user.history

import com.google.gson.reflect.TypeToken
import com.rc.ksb.bean.HistoryRecord

internal class HistoryRecordListType : TypeToken<List<HistoryRecord>>()
