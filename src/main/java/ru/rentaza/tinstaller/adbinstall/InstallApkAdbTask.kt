package ru.rentaza.tinstaller.adbinstall

import android.util.Base64
import com.tananaev.adblib.AdbConnection
import com.tananaev.adblib.AdbCrypto
import com.tananaev.adblib.AdbStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.concurrent.thread
import ru.rentaza.tinstaller.utils.CommonUtils
import ru.rentaza.tinstaller.utils.Prefs

/**
 * Installs one APK through the adb daemon at Prefs.installationURL: sends the file to the device,
 * runs "pm install" there and reports the command's output and exit code to callback.
 */
class InstallApkAdbTask(private val path: String, private val callback: InstallCallback) : Thread() {
    override fun run() {
        callback.onApkPreInstall()
        var status = InstallStatus.FAILURE
        try {
            val ipPort: List<String> = Prefs.installationURL.split(":")
            val port = if (ipPort.size > 1) ipPort[1].toInt() else 5555
            val connection = AdbConnection.create(Socket(ipPort[0], port), AdbCrypto.loadAdbKeyPair({
                Base64.encodeToString(it, Base64.NO_WRAP)
            }, CommonUtils.getKeyPair()))
            connection.use {
                it.connect()
                val remote = "/data/local/tmp/" + File(path).name
                push(it, File(path), remote)
                val lines = readAll(open(it, "shell:pm install -r '$remote'; echo \$?")).trim().lines()
                callback.onInstallLog(lines.dropLast(1).joinToString("\n"))
                status = InstallStatus(lines.last().trim().toIntOrNull() ?: InstallStatus.FAILURE.code)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onInstallLog(e.toString())
        }
        callback.onApkInstalled(status)
    }

    /** Sends file to remote through adb's sync service: SEND, DATA in 64 KiB pieces, DONE. */
    private fun push(connection: AdbConnection, file: File, remote: String) {
        val request = ByteArrayOutputStream()
        fun packet(id: String, arg: Int, data: ByteArray = ByteArray(0)) {
            request.write(id.toByteArray())
            request.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(arg).array())
            request.write(data)
        }
        val pathAndMode = "$remote,33188".toByteArray() // a regular file, rw-r--r--
        packet("SEND", pathAndMode.size, pathAndMode)
        val bytes = file.readBytes()
        for (i in bytes.indices step 65536)
            bytes.copyOfRange(i, minOf(i + 65536, bytes.size)).let { packet("DATA", it.size, it) }
        packet("DONE", (file.lastModified() / 1000).toInt())

        val stream = open(connection, "sync:")
        val all = request.toByteArray()
        for (i in all.indices step connection.maxData)
            stream.write(all.copyOfRange(i, minOf(i + connection.maxData, all.size)))
        val reply = String(stream.read(), 0, 4)
        stream.close()
        if (reply != "OKAY") throw IOException("sending $remote failed: $reply")
    }

    /**
     * adblib's open() starts waiting for the device's OKAY only after sending OPEN, so an answer that
     * comes at once is missed and it waits for ever. Each try gets a few seconds; a stuck one is
     * interrupted.
     */
    private fun open(connection: AdbConnection, destination: String): AdbStream {
        repeat(3) {
            val opening = FutureTask { connection.open(destination) }
            thread { opening.run() }
            try {
                return opening.get(3, TimeUnit.SECONDS)
            } catch (e: TimeoutException) {
                opening.cancel(true)
            }
        }
        throw IOException("$destination did not open")
    }

    /** Everything the stream gives until the device closes it. */
    private fun readAll(stream: AdbStream): String {
        val output = StringBuilder()
        try {
            while (true) output.append(String(stream.read()))
        } catch (e: IOException) {
            // "Stream closed": the command has ended
        }
        return output.toString()
    }
}
