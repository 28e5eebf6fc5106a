/*
 * Opens each WeChat callback activity with an intent addressed to the app package, then checks
 * that it uses the translucent theme, finishes at once and answers RESULT_CANCELED.
 */
package com.zalvolio.pingdou.wxapi

import android.app.Activity
import android.content.Intent
import com.zalvolio.pingdou.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WXCallbackActivityTest {
    /**
     * setup() drives the activity through create, start and resume, so anything it does on
     * creation, such as finishing, is already visible to the asserts.
     */
    private fun <T : Activity> openAsWeChat(cls: Class<T>): T {
        val intent = Intent().setClassName("com.zalvolio.pingdou", cls.name).putExtra("_wxapi_command_type", 1)
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        assertEquals(R.style.DCloudTranslucentTheme, activity.themeResId)
        assertTrue(activity.isFinishing)
        return activity
    }

    @Test
    fun entryActivityOpensOnWeChatsIntentAndFinishes() {
        val activity = openAsWeChat(WXEntryActivity::class.java)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun payActivityAnswersUnpaid() {
        val activity = openAsWeChat(WXPayEntryActivity::class.java)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
