// Job 11: the saved theme is applied when the app starts and when Settings changes it.
package com.cyvidex.iptv

import android.view.View
import android.widget.RadioButton
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode
import com.cyvidex.iptv.data.AppSettings
import com.cyvidex.iptv.ui.SettingsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IptvAppTest {
    /**
     * The default night mode is static, process-wide state in AppCompatDelegate, so it is reset to
     * keep this test's "dark" or "light" out of later tests.
     */
    @After fun reset() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

    @Test fun themeAppliedAtStartAndOnChange() {
        AppSettings(AppHost.app).themeMode = "dark"
        // onCreate is called again after "dark" is saved, so the startup path must read the stored
        // value.
        AppHost.app.onCreate()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, getDefaultNightMode())
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertTrue(a.findViewById<RadioButton>(R.id.themeDark).isChecked)
        // One click on Light must both apply MODE_NIGHT_NO at once and persist "light", which a
        // fresh AppSettings then reads back.
        a.findViewById<View>(R.id.themeLight).performClick()
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, getDefaultNightMode())
        assertEquals("light", AppSettings(AppHost.app).themeMode)
    }
}
