/*
 * Stand-in for a TV box's own adb daemon (adbd): no device is rebuilt here. It listens on loopback and
 * speaks as much of adb's protocol as adblib and InstallApkAdbTask use: CNXN (no authentication),
 * OPEN of "sync:" (SEND, DATA, DONE: each file it is sent is kept in memory) and of "shell:", where it
 * answers "pm install" as pm does and echoes the exit code when the command asks for "$?".
 * Run beside the app: see README.
 */
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipInputStream
import kotlin.concurrent.thread

class AdbDaemon(port: Int = 0) : Closeable {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val port get() = server.localPort

    /** Every file sent to the device, by its path there. */
    val files = ConcurrentHashMap<String, ByteArray>()

    fun start() = apply {
        thread(isDaemon = true) {
            while (!server.isClosed) try {
                val socket = server.accept()
                thread(isDaemon = true) { socket.use { serve(it) } }
            } catch (e: IOException) {
                // closed
            }
        }
    }

    override fun close() = server.close()

    private fun serve(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        val output = socket.getOutputStream()
        val syncs = HashMap<Int, ByteArrayOutputStream>() // open sync streams by our id: bytes not yet handled
        var nextId = 1
        try {
            while (true) {
                val header = ByteBuffer.wrap(ByteArray(24).also { input.readFully(it) }).order(ByteOrder.LITTLE_ENDIAN)
                val command = header.int
                val remoteId = header.int
                val localId = header.int
                val data = ByteArray(header.int).also { input.readFully(it) }
                when (command) {
                    CNXN -> send(output, CNXN, 0x01000000, 4096, "device::\u0000".toByteArray())
                    OPEN -> {
                        val id = nextId++
                        val service = String(data).trimEnd('\u0000')
                        Thread.sleep(20) // as adbd, which answers once the service has started
                        send(output, OKAY, id, remoteId)
                        if (service == "sync:") {
                            syncs[id] = ByteArrayOutputStream()
                        } else {
                            if (service.startsWith("shell:")) send(output, WRTE, id, remoteId, shell(service.removePrefix("shell:")).toByteArray())
                            send(output, CLSE, id, remoteId)
                        }
                    }
                    WRTE -> {
                        send(output, OKAY, localId, remoteId)
                        val received = syncs[localId] ?: continue
                        received.write(data)
                        sync(received)?.let { send(output, WRTE, localId, remoteId, it) }
                    }
                    CLSE -> if (syncs.remove(localId) != null) send(output, CLSE, localId, remoteId)
                }
            }
        } catch (e: IOException) {
            // the app has gone
        }
    }

    /** Handles the sync requests received so far; once a file is complete, keeps it and returns the reply. */
    private fun sync(received: ByteArrayOutputStream): ByteArray? {
        val request = ByteBuffer.wrap(received.toByteArray()).order(ByteOrder.LITTLE_ENDIAN)
        var path = ""
        val content = ByteArrayOutputStream()
        while (request.remaining() >= 8) {
            val id = String(ByteArray(4).also { request.get(it) })
            val length = request.int
            if (id == "DONE") {
                files[path] = content.toByteArray()
                println("adb: received $path, ${files[path]!!.size} bytes")
                received.reset()
                return "OKAY\u0000\u0000\u0000\u0000".toByteArray()
            }
            if (request.remaining() < length) return null
            val data = ByteArray(length).also { request.get(it) }
            if (id == "SEND") path = String(data).substringBeforeLast(',') else content.write(data)
        }
        return null
    }

    /** Answers "pm install [options] path" as pm does: the file must be an APK, a zip with a manifest. */
    private fun shell(command: String): String {
        val path = Regex("pm install (?:-\\w+ )*'?([^';]+)'?").find(command)?.groupValues?.get(1)
            ?: return "/system/bin/sh: $command: not supported by this stand-in\n" + if (command.contains("\$?")) "127\n" else ""
        val apk = files[path]?.let { bytes ->
            try {
                ZipInputStream(bytes.inputStream()).use { zip -> generateSequence { zip.nextEntry }.any { it.name == "AndroidManifest.xml" } }
            } catch (e: IOException) {
                false
            }
        } ?: false
        val (text, code) = if (apk) "Success" to 0 else "Failure [INSTALL_PARSE_FAILED_NOT_APK: Failed to parse $path]" to 1
        println("adb: pm install $path: $text")
        return "$text\n" + if (command.contains("\$?")) "$code\n" else ""
    }

    private fun send(output: OutputStream, command: Int, arg0: Int, arg1: Int, data: ByteArray = ByteArray(0)) {
        val message = ByteBuffer.allocate(24 + data.size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(command).putInt(arg0).putInt(arg1).putInt(data.size)
            .putInt(data.sumOf { it.toInt() and 0xff }).putInt(command.inv()).put(data)
        output.write(message.array())
        output.flush()
    }

    companion object {
        private fun id(name: String) = ByteBuffer.wrap(name.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).int
        private val CNXN = id("CNXN")
        private val OPEN = id("OPEN")
        private val OKAY = id("OKAY")
        private val WRTE = id("WRTE")
        private val CLSE = id("CLSE")
    }
}

/** Starts the stand-in on the port given (5555 when none) and keeps it running. */
fun main(args: Array<String>) {
    val daemon = AdbDaemon(args.firstOrNull()?.toInt() ?: 5555).start()
    println("adb daemon stand-in listening on 127.0.0.1:${daemon.port}")
    Thread.currentThread().join()
}
