package com.rc.ksb.bean

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BeanParseTest {

    @Test
    fun versionParsedFromTheBackendsData() {
        val json = """{"id":3,"version_id":12,"version_name":"1.2","version_desc":"fixes",
            "upload_url":"http://127.0.0.1/app.apk","created_at":"","updated_at":"","upgrade_at":""}"""
        val bean = Gson().fromJson(json, VersionBean::class.java)
        assertEquals(12, bean.version_id)
        assertEquals("http://127.0.0.1/app.apk", bean.upload_url)
    }
}
