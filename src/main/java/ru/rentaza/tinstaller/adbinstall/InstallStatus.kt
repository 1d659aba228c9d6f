/*
 * Maps an integer result code to a status: 0 gives SUCCESS and any other value gives FAILURE.
 */
package ru.rentaza.tinstaller.adbinstall

enum class InstallStatus(val code: Int) {
    SUCCESS(0),
    FAILURE(-1);

    companion object {
        operator fun invoke(code: Int): InstallStatus = if (code == SUCCESS.code) SUCCESS else FAILURE
    }
}
