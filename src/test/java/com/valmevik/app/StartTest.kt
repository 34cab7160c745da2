/*
 * Checks that building MainActivity under Robolectric, after Host.glue, gives the app package
 * com.valmevik.app and exactly one WebView whose last loaded URL is BuildConfig.WEB.
 */
package com.valmevik.app

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before fun host() = Host.glue()

    @Test fun appStartsAndLoadsThePage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(App.it.packageName == "com.valmevik.app")
        val web = Host.all(activity.window.decorView).filterIsInstance<WebView>().single()
        assertEquals(BuildConfig.WEB, shadowOf(web).lastLoadedUrl)
    }
}
