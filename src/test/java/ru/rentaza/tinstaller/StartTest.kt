package ru.rentaza.tinstaller

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.rentaza.tinstaller.utils.CommonUtils
import ru.rentaza.tinstaller.utils.Prefs

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private fun licenceStarted() = started().any { it.component?.className == SplashActivity::class.java.name }

    @Test
    fun licenceComesFirstUntilAccepted() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val licence = started().first { it.component?.className == SplashActivity::class.java.name }
        val declined = Robolectric.buildActivity(SplashActivity::class.java, licence).setup().get()
        declined.findViewById<View>(R.id.btnDecline).performClick()
        assertTrue(declined.isFinishing)
        assertFalse(Prefs.isLicenseAgree)

        Robolectric.buildActivity(MainActivity::class.java).setup()
        val accepted = Robolectric.buildActivity(SplashActivity::class.java, licence).setup().get()
        assertTrue(licenceStarted())
        accepted.findViewById<View>(R.id.btnAccept).performClick()
        assertEquals(MainActivity::class.java.name, started().single().component?.className)

        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertFalse(licenceStarted())
    }

    @Test
    fun cancellingTheFirstAddressLeavesTheApp() {
        val main = startApp()
        press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(main.isFinishing)
        assertEquals("", Prefs.URL)
    }

    @Test
    fun settingsOutliveTheActivity() {
        Served().use { served ->
            served.files["/c.json"] = """{"apps": [], "links": []}""".toByteArray()
            startWithCatalogue(served.url("/c.json"))
            val key = CommonUtils.getKeyPair().public
            val shown = ShadowDialog.getShownDialogs().size

            Robolectric.buildActivity(MainActivity::class.java).setup()
            assertEquals("neither the address nor the method is asked again", shown, ShadowDialog.getShownDialogs().size)
            assertEquals(served.url("/c.json"), Prefs.getURL())
            assertEquals("default", Prefs.method)
            assertEquals(key, CommonUtils.getKeyPair().public)
        }
    }

    @Test
    fun grantedStorageThenAsksForInstallRights() {
        startApp()
        val settings = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:ru.rentaza.technozon"))
        assertTrue(started().any { it.filterEquals(settings) })

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertFalse(started().any { it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES })
    }
}
