package ru.rentaza.tinstaller

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.rentaza.tinstaller.content.App
import ru.rentaza.tinstaller.content.ContentHandler

/** An HTTP server on loopback for the tests: each path gives its bytes, any other path 404. */
class Served : Closeable {
    val files = ConcurrentHashMap<String, ByteArray>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val body = files[exchange.requestURI.path]
            if (body == null) exchange.sendResponseHeaders(404, -1) else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}

val app get() = RuntimeEnvironment.getApplication()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until what holds, for at most thirty seconds. */
fun waitFor(what: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!what()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        idle()
    }
}

/** The started activities since the last call, oldest first. */
fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed()

/** The app's start with the storage permission granted, up to the main screen behind the licence screen. */
fun startApp(): MainActivity {
    ContentHandler.clearContent()
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    Robolectric.buildActivity(MainActivity::class.java).setup()
    val licence = started().first { it.component?.className == SplashActivity::class.java.name }
    Robolectric.buildActivity(SplashActivity::class.java, licence).setup().get()
        .findViewById<View>(R.id.btnAccept).performClick()
    val main = started().single { it.component?.className == MainActivity::class.java.name }
    return Robolectric.buildActivity(MainActivity::class.java, main).setup().get()
}

/** The app's start on a fresh install, with the catalogue at url entered and the method "default" chosen. */
fun startWithCatalogue(url: String): MainActivity = startApp().also {
    answer(url)
    press(DialogInterface.BUTTON_NEGATIVE)
    waitFor { it.findViewById<ViewPager>(R.id.vpCategories).adapter != null }
}

fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

fun press(button: Int) {
    dialog().getButton(button).performClick()
    idle()
}

/** Types text into the dialog's field and presses OK. */
fun answer(text: String) {
    views<EditText>(dialog().window!!.decorView).single().setText(text)
    press(DialogInterface.BUTTON_POSITIVE)
}

fun allViews(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { allViews(view.getChildAt(it)) } else emptyList()

inline fun <reified T : View> views(view: View) = allViews(view).filterIsInstance<T>()

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

/** The catalogue's apps as the app holds them. */
fun MainActivity.apps(): List<App> {
    lateinit var apps: List<App>
    ContentHandler.loadContent(this) { apps = it.apps!! }
    idle()
    return apps
}

/** The rows that tab shows. */
fun MainActivity.rows(tab: Int): List<View> {
    val pager = findViewById<ViewPager>(R.id.vpCategories)
    pager.currentItem = tab
    idle()
    val list = supportFragmentManager.fragments.single { it.isResumed }.view as RecyclerView
    return (0 until list.childCount).map { list.getChildAt(it) }
}
