/*
 * Shows a catalogue of apps, grouped by category into ViewPager pages, and downloads and installs
 * the selected APKs through either the system installer or an ADB connection.
 * ContentHandler.loadContent hands content to callbacks. fillContent turns it into the shared
 * categories list and a new CategoryPagerAdapter, which reads that list by position. install()
 * downloads on a pool of five threads, writes each app's progress field and refreshes the pager
 * through the throttled updateListView. ADB installs report back through the InstallCallback
 * methods, which count finished installs and close the progress dialog when the count is reached.
 */
package ru.rentaza.tinstaller

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.tananaev.adblib.AdbConnection
import com.tananaev.adblib.AdbCrypto
import java.io.File
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import ru.rentaza.tinstaller.adbinstall.InstallApkAdbTask
import ru.rentaza.tinstaller.adbinstall.InstallCallback
import ru.rentaza.tinstaller.adbinstall.InstallStatus
import ru.rentaza.tinstaller.content.Content
import ru.rentaza.tinstaller.content.ContentHandler
import ru.rentaza.tinstaller.utils.ApkInstaller
import ru.rentaza.tinstaller.utils.CommonUtils
import ru.rentaza.tinstaller.utils.Download
import ru.rentaza.tinstaller.utils.Prefs
import ru.rentaza.tinstaller.utils.doAsync
import ru.rentaza.tinstaller.utils.onUI

class MainActivity : AppCompatActivity(), InstallCallback {
    companion object {
        /**
         * Page titles shared by fillContent and CategoryPagerAdapter, which reads them by
         * position. It lives in the companion because the nested adapter class has no outer
         * instance. Index 0 is always "Всички", and index 1 is "Полезные ссылки" only when links
         * exist.
         */
        var categories = emptyList<String>()
    }

    private var pagerAdapter: CategoryPagerAdapter? = null

    private val TAG = "MainActivity"

    private var dialog: Dialog? = null

    /**
     * Time in milliseconds of the last refresh posted by updateListView, used for its 250 ms
     * throttle.
     */
    var lastUpdate = 0L

    /**
     * Keeps onResume, which runs again each time the activity comes back, from opening a second
     * URL dialog while one is still open.
     */
    private var urlDialog = false

    /**
     * True while a batch runs, so a second tap on install returns early. The worker thread clears
     * it after the latch opens.
     */
    internal var installing = false

    /**
     * Incremented on the main thread by onApkInstalled and compared with countMustBeInstalled, the
     * number of files downloaded in this batch. Both are reset at the start of each install.
     */
    private var countInstalled = 0
    internal var countMustBeInstalled = 0

    /**
     * Collects distinct app categories in a set, sorts them, then inserts the fixed pages in
     * front. With apps in TV, Games, TV and one link, the result is [Всички, Полезные ссылки,
     * Games, TV]; with no links it is [Всички, Games, TV]. The list is assigned before the adapter
     * is built because getCount reads it.
     */
    internal fun fillContent(content: Content) {
        val categories = mutableSetOf<String>()
        for (a in content.apps ?: emptyList())
            categories.add(a.category)
        val list = categories.toList().sorted().toMutableList()
        list.add(0, "Всички")
        if ((content.links?.size ?: 0) > 0)
            list.add(1, "Полезные ссылки")
        MainActivity.categories = list
        //Обновление списка
        val parent = findViewById<ViewPager>(R.id.vpCategories)
        // A new adapter is built for each content, and getItemId ties page ids to it.
        pagerAdapter = CategoryPagerAdapter(supportFragmentManager, content)
        parent.adapter = pagerAdapter
    }

    override fun onResume() {
        super.onResume()
        // With no saved URL, the URL dialog asks for one. Confirming saves it, reloads content
        // and, on first run, offers the install method. Cancelling closes the activity.
        if (Prefs.getURL().isBlank()) {
            if (urlDialog == false) {
                urlDialog = true
                UrlDialog().show(
                    this@MainActivity,
                    Prefs.getURL(),
                    { url ->
                        urlDialog = false
                        Prefs.setURL(url)
                        // The cache is cleared before the load so that the load starts after the
                        // new URL is stored.
                        ContentHandler.clearContent()
                        ContentHandler.loadContent(this@MainActivity) { content ->
                            fillContent(content)
                        }
                        //Показываем диалог выбора установки
                        if (Prefs.isFirstRun) {
                            Prefs.setFirstRun()
                            InstallationMethodDialog().show(this@MainActivity)
                        }
                    },
                    {
                        finish() //выходим из программы
                    })
            }
        } else {
            ContentHandler.loadContent(this) { content ->
                fillContent(content)
            }
            //Показываем диалог выбора установки
            if (Prefs.isFirstRun) {
                Prefs.setFirstRun()
                InstallationMethodDialog().show(this)
                // Returns so the method check below does not open a second method dialog.
                return
            }
        }
        //Метод установки не выбран - показываем диалог выбора
        if (!Prefs.isFirstRun && Prefs.method.isBlank())
            InstallationMethodDialog().show(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        //Если лицензия не подтверждена, то запускаем лицензионное соглашение
        if (!Prefs.isLicenseAgree) {
            // The splash screen is started with a cleared task, but this activity still runs the
            // rest of its setup below.
            val i = Intent(this, SplashActivity::class.java)
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(i)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        checkPermission()
        findViewById<Button>(R.id.btnGoYouTube).setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse("https://www.youtube.com/user/ExampleChannel")
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(i)
        }

        // Selecting or clearing every app also resets progress to -1, so a later install downloads
        // each file again instead of reusing it. Passing false bypasses the refresh throttle.
        findViewById<Button>(R.id.btnSelectAll).setOnClickListener {
            ContentHandler.loadContent(this) { content ->
                for (a in content.apps ?: emptyList()) {
                    a.select = true
                    a.progress = -1
                }
                updateListView(false)
            }
        }
        findViewById<Button>(R.id.btnDeselect).setOnClickListener {
            ContentHandler.loadContent(this) { content ->
                for (a in content.apps ?: emptyList()) {
                    a.select = false
                    a.progress = -1
                }
                updateListView(false)
            }
        }
        findViewById<Button>(R.id.btnInstall)?.setOnClickListener {
            install()
        }
        findViewById<Button>(R.id.btnInstallationMethod)?.setOnClickListener {
            InstallationMethodDialog().show(
                this@MainActivity
            )
        }
        findViewById<Button>(R.id.btnEnterUrl)?.setOnClickListener {
            UrlDialog().show(
                this@MainActivity,
                Prefs.getURL(),
                { url ->
                    Prefs.setURL(url)
                    ContentHandler.clearContent()
                    ContentHandler.loadContent(this@MainActivity) { content ->
                        fillContent(content)
                    }

                },
                {
                    //nothing
                })

        }
        findViewById<Button>(R.id.btnInstallationAddress)?.setOnClickListener {
            UrlDialog().show(
                this@MainActivity,
                Prefs.installationURL,
                { url ->
                    Prefs.installationURL = url
                    // Tests the new address off the main thread with one ADB connect, and the
                    // connection is closed by use. "host:6000" gives port 6000; "host" alone falls
                    // back to 5555.
                    doAsync {
                        try {
                            val ipPort = Prefs.installationURL.split(":")
                            val port = if (ipPort.size > 1) ipPort[1].toInt() else 5555
                            AdbConnection.create(
                                Socket(ipPort[0], port),
                                AdbCrypto.loadAdbKeyPair(
                                    {
                                        // adblib gets the public key as Base64 without line
                                        // breaks.
                                        Base64.encodeToString(
                                            it,
                                            Base64.NO_WRAP
                                        )
                                    },
                                    CommonUtils.getKeyPair()
                                )
                            ).use { it.connect() }
                        } catch (e: Exception) {
                            // If the connection fails, installs go back to the default installer
                            // and a toast reports it.
                            Prefs.method = "default"
                            Log.d("InstallationMethodDialo", "catch")
                            e.printStackTrace()
                            onUI {
                                Toast.makeText(
                                    this@MainActivity.applicationContext,
                                    R.string.cant_connect_using_adb,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    }
                },
                {
                    //nothing
                })

        }

        // Built once. onApkPreInstall shows it and onApkInstalled dismisses it.
        dialog = InstallDialog().getDialogProgressBar(this).create()
    }


    /**
     * Posts to the main looper so it can be called from worker threads. enableUI does the same.
     */
    private fun disableUI() {
        Handler(Looper.getMainLooper()).post {
            findViewById<Button>(R.id.btnInstall)?.isEnabled = false
            findViewById<Button>(R.id.btnSelectAll)?.isEnabled = false
            findViewById<Button>(R.id.btnDeselect)?.isEnabled = false
            findViewById<RecyclerView>(R.id.rvAppList)?.isEnabled = false
        }
    }

    internal fun enableUI() {
        Handler(Looper.getMainLooper()).post {
            findViewById<Button>(R.id.btnInstall)?.isEnabled = true
            findViewById<Button>(R.id.btnSelectAll)?.isEnabled = true
            findViewById<Button>(R.id.btnDeselect)?.isEnabled = true
            findViewById<RecyclerView>(R.id.rvAppList)?.isEnabled = true
        }
    }

    private fun install() {
        // The UI is disabled before the running-batch check. A rejected second tap leaves the
        // buttons off until the running batch calls enableUI.
        disableUI()
        synchronized(installing) {
            if (installing) return
            installing = true
        }
        countMustBeInstalled = 0
        countInstalled = 0
        ContentHandler.loadContent(this) { content ->
            thread {
                // At most five selected apps download at once, into the public Downloads folder
                // under tvboxbg.
                val tp = Executors.newFixedThreadPool(5)
                val dlPath = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path, "tvboxbg"
                )
                if (!dlPath.exists())
                    dlPath.mkdir()

                // The latch counts every app, not only the selected ones. Unselected apps count
                // down at once in the loop. With 4 apps and 2 selected, 2 counts drop immediately
                // and 2 drop when their tasks end.
                val latch = CountDownLatch(content.apps?.size ?: 0)
                for (a in content.apps ?: emptyList()) {
                    if (a.select) {
                        tp.submit {
                            try {
                                val fileName = Download.getFileNameFromURL(a.url)
                                val dlFile = File(dlPath, fileName)
                                // Progress 101 marks a file already downloaded in an earlier
                                // batch, so the download is skipped and that file is installed
                                // again.
                                if (a.progress != 101)
                                    Download.download(a, dlFile) {
                                        a.progress = it
                                        updateListView()
                                    }
                                a.progress = 101
                                // Here this is the activity, so worker threads increment the
                                // counter under the activity's lock.
                                synchronized(this) { countMustBeInstalled++ }

                                //Устанавливаем в зависимости от метода
                                if (Prefs.method == "default") {
                                    // The default installer clears the selection when it reports
                                    // success. The ADB task reports through this activity's
                                    // callbacks.
                                    if (ApkInstaller.installApplication(this, dlFile.path))
                                        a.select = false
                                } else if (Prefs.method == "adb") {
                                    InstallApkAdbTask(dlFile.path, this).start()
                                }
                                updateListView(false)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                // -2 marks a failed download or install. The latch is still
                                // counted down below, so one failure does not block await.
                                a.progress = -2
                            }
                            latch.countDown()
                            a.select = false
                        }
                    } else
                        latch.countDown()
                }
                // shutdown lets the submitted tasks finish. await blocks only this background
                // thread until every app has counted down.
                tp.shutdown()
                latch.await()
                updateListView(false)
                installing = false
                enableUI()
            }
        }
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE through Dexter. When it is granted, or when a rationale is
     * due, Android 8.0 and later opens the unknown-sources setting if this app may not install
     * packages. A denial does nothing.
     */
    private fun checkPermission() {
        //Запрашиваем разрешение на доступ к записи и установке
        Dexter.withActivity(this)
            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (!packageManager.canRequestPackageInstalls()) {
                            startActivity(
                                Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:ru.rentaza.technozon")
                                )
                            )
                        }
                    }
                }

                override fun onPermissionDenied(response: PermissionDeniedResponse) {
                }

                override fun onPermissionRationaleShouldBeShown(
                    permission: PermissionRequest?,
                    token: PermissionToken?
                ) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (!packageManager.canRequestPackageInstalls()) {
                            startActivity(
                                Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:ru.rentaza.technozon")
                                )
                            )
                        }
                    }
                }


            }).check()
    }

    /**
     * With timeout true, a call within 250 ms of the last refresh is dropped: if the last refresh
     * was at 1000 ms, a call at 1200 returns and a call at 1250 proceeds. The check and the new
     * timestamp happen under one lock, so two download threads cannot both pass. Passing false
     * always refreshes.
     */
    internal fun updateListView(timeout: Boolean = true) {
        synchronized(this) {
            if (timeout && (System.currentTimeMillis() - lastUpdate) < 250L)
                return
            lastUpdate = System.currentTimeMillis()
        }
        // Download threads call this, so the adapter is only touched on the main looper.
        Handler(Looper.getMainLooper()).post {
            pagerAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * May be called from an install thread. The dialog is shown on the main looper, and only if it
     * is not already showing.
     */
    override fun onApkPreInstall() {
        Log.d(TAG, "onApkPreInstall")
        Handler(Looper.getMainLooper()).post {
            dialog?.let {
                if (it.isShowing == false)
                    it.show()
            }
        }
    }

    /**
     * Counts every result, whatever its status. With 3 files downloaded, the third callback closes
     * the dialog.
     */
    override fun onApkInstalled(installStatus: InstallStatus) {
        Handler(Looper.getMainLooper()).post {
            countInstalled++
            if (countMustBeInstalled == countInstalled) {
                dialog?.dismiss()
            }
        }
    }

    override fun onInstallLog(installLog: String) {
        Log.d(TAG, installLog)
    }

    /**
     * One page per entry in categories. "Всички" shows all apps and "Полезные ссылки" shows the
     * links; a missing list for either gives an empty Fragment. Any other title shows the apps
     * whose category equals it.
     */
    private class CategoryPagerAdapter(fm: FragmentManager, val content: Content) :
        FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getItem(position: Int): Fragment {
            if (categories[position] == "Всички") {
                if (content.apps == null)
                    return Fragment()
                return PagerAppFragment.newInstance(content.apps!!)
            } else if (categories[position] == "Полезные ссылки") {
                if (content.links == null)
                    return Fragment()
                return PagerLinksFragment.newInstance(content.links!!)
            } else
                return PagerAppFragment.newInstance(content.apps?.filter { it.category == categories[position] }
                    ?: emptyList())
        }

        // Tags the pages by their content too, so a new catalogue does not get the last one's fragments back
        override fun getItemId(position: Int): Long = (System.identityHashCode(content).toLong() shl 16) + position

        override fun getItemPosition(`object`: Any): Int {
            // Every page counts as changed, so notifyDataSetChanged makes the pager remove and
            // re-add all pages, and progress changes reach the lists this way.
            return PagerAdapter.POSITION_NONE
        }

        override fun getPageTitle(position: Int): CharSequence? = categories[position]

        override fun getCount(): Int = categories.size
    }
}
