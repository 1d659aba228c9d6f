/*
 * Receives install events: a notice before install, the final status, and log text.
 */
package ru.rentaza.tinstaller.adbinstall

interface InstallCallback {
    fun onApkPreInstall()
    fun onApkInstalled(installStatus: InstallStatus)
    fun onInstallLog(installLog: String)
}
