package ru.rentaza.tinstaller

import AdbDaemon
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import ru.rentaza.tinstaller.adbinstall.InstallApkAdbTask
import ru.rentaza.tinstaller.adbinstall.InstallCallback
import ru.rentaza.tinstaller.adbinstall.InstallStatus
import ru.rentaza.tinstaller.utils.Prefs

@RunWith(RobolectricTestRunner::class)
class InstallTest {
    private val served = Served()
    private val apk = ByteArrayOutputStream().also {
        ZipOutputStream(it).use { zip -> zip.putNextEntry(ZipEntry("AndroidManifest.xml")); zip.write(1) }
    }.toByteArray()

    @After
    fun stop() = served.close()

    private fun catalogue(vararg apps: Pair<String, String?>): String {
        served.files["/c.json"] = apps.joinToString(prefix = """{"apps": [""", postfix = "]}") { (url, mirror) ->
            """{"title": "$url", "ver": "1", "url": "${served.url(url)}", "mirror": ${mirror?.let { "\"${served.url(it)}\"" }}, "category": "c"}"""
        }.toByteArray()
        return served.url("/c.json")
    }

    private fun MainActivity.installAll() {
        findViewById<View>(R.id.btnSelectAll).performClick()
        idle()
        findViewById<View>(R.id.btnInstall).performClick()
        waitFor { !installing }
    }

    @Test
    fun downloadsAndHandsToTheSystemInstaller() {
        served.files["/a.apk"] = apk
        served.files["/mirror/b.apk"] = "b".toByteArray()
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "tvboxbg")
        // as on a device, Download lies in the external storage that the FileProvider serves
        ShadowEnvironment.setExternalStorageDirectory(folder.parentFile!!.parentFile!!.toPath())
        val main = startWithCatalogue(catalogue("/a.apk?v=1" to null, "/b.apk" to "/mirror/b.apk", "/c.apk" to null))
        started()
        main.installAll()

        assertArrayEquals(apk, File(folder, "a.apk").readBytes())
        assertArrayEquals("b".toByteArray(), File(folder, "b.apk").readBytes())
        assertEquals(listOf(101, 101, -2), main.apps().map { it.progress })
        val installs = started().filter { it.type == "application/vnd.android.package-archive" }
        assertEquals(setOf("a.apk", "b.apk"), installs.map { it.data!!.lastPathSegment }.toSet())
        installs.forEach {
            assertEquals("ru.rentaza.technozon.provider", it.data!!.authority)
            assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, it.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    @Test
    fun installsThroughTheAdbDaemonAtTheInstallationAddress() = AdbDaemon().start().use { daemon ->
        served.files["/a.apk"] = apk
        served.files["/notes.apk"] = "not an apk".toByteArray()
        val main = startWithCatalogue(catalogue("/a.apk" to null, "/notes.apk" to null))
        main.findViewById<View>(R.id.btnInstallationAddress).performClick()
        answer("127.0.0.1:${daemon.port}")
        main.findViewById<View>(R.id.btnInstallationMethod).performClick()
        press(DialogInterface.BUTTON_POSITIVE)
        val logs = { ShadowLog.getLogsForTag("MainActivity").map { it.msg } }
        for (round in 1..2) { // the "installing" dialog closes after a second install too
            main.installAll()
            waitFor { logs().count { it.startsWith("Success") || it.startsWith("Failure") } == 2 * round }
            val installing = ShadowDialog.getShownDialogs().last()
            assertTrue(views<TextView>(installing.window!!.decorView).any { it.text.toString() == main.getString(R.string.installing) })
            waitFor { !installing.isShowing }
        }
        assertEquals(2, logs().count { it == "Success" })
        assertEquals(2, logs().count { it.startsWith("Failure [INSTALL_PARSE_FAILED_NOT_APK") })
        assertArrayEquals(apk, daemon.files["/data/local/tmp/a.apk"])
        assertArrayEquals("not an apk".toByteArray(), daemon.files["/data/local/tmp/notes.apk"])
        assertEquals("adb", Prefs.method)
        assertNull(ShadowToast.getTextOfLatestToast())

        main.findViewById<View>(R.id.btnInstallationAddress).performClick()
        answer("127.0.0.1:abc")
        waitFor { ShadowToast.getTextOfLatestToast() == main.getString(R.string.cant_connect_using_adb) }
        assertEquals("default", Prefs.method)
    }

    @Test
    fun adbTaskReportsThePmExitCodeAndFailsWithoutADaemon() = AdbDaemon().start().use { daemon ->
        fun install(bytes: ByteArray): InstallStatus {
            val status = LinkedBlockingQueue<InstallStatus>()
            InstallApkAdbTask(File(app.filesDir, "x.apk").apply { writeBytes(bytes) }.path, object : InstallCallback {
                override fun onApkPreInstall() {}
                override fun onInstallLog(installLog: String) {}
                override fun onApkInstalled(installStatus: InstallStatus) = status.put(installStatus)
            }).start()
            return status.poll(30, TimeUnit.SECONDS)!!
        }
        Prefs.installationURL = "127.0.0.1:${daemon.port}"
        assertEquals(InstallStatus.SUCCESS, install(apk))
        assertEquals(InstallStatus.FAILURE, install("text".toByteArray()))
        Prefs.installationURL = "127.0.0.1:${ServerSocket(0).use { it.localPort }}"
        assertEquals(InstallStatus.FAILURE, install(apk))
    }

    @Test
    fun methodDialogFallsBackToDefaultWithoutADaemon() {
        val main = startWithCatalogue(catalogue())
        val port = ServerSocket(0).use { it.localPort } // nothing listens there now
        main.findViewById<View>(R.id.btnInstallationAddress).performClick()
        answer("127.0.0.1:$port")
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        ShadowToast.reset()

        main.findViewById<View>(R.id.btnInstallationMethod).performClick()
        press(DialogInterface.BUTTON_POSITIVE)
        waitFor { ShadowToast.getTextOfLatestToast() == main.getString(R.string.cant_connect_using_adb) }
        assertEquals("default", Prefs.method)

        started()
        main.findViewById<View>(R.id.btnInstallationMethod).performClick()
        press(DialogInterface.BUTTON_NEUTRAL)
        assertEquals(Settings.ACTION_SETTINGS, started().single().action)
        assertFalse(dialog().isShowing)
    }
}
