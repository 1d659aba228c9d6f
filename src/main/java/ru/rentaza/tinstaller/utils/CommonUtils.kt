package ru.rentaza.tinstaller.utils

import java.io.File
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import ru.rentaza.tinstaller.app.App

object CommonUtils {
    /**
     * The app's RSA key pair for adb. It is made on the first call and kept in the app's files, so
     * the device is offered the same key every time.
     */
    @Synchronized
    fun getKeyPair(): KeyPair {
        val privateFile = File(App.context.filesDir, "adbkey")
        val publicFile = File(App.context.filesDir, "adbkey.pub")
        if (privateFile.exists() && publicFile.exists()) {
            val factory = KeyFactory.getInstance("RSA")
            return KeyPair(
                factory.generatePublic(X509EncodedKeySpec(publicFile.readBytes())),
                factory.generatePrivate(PKCS8EncodedKeySpec(privateFile.readBytes()))
            )
        }
        val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        privateFile.writeBytes(keyPair.private.encoded)
        publicFile.writeBytes(keyPair.public.encoded)
        return keyPair
    }
}
