package ru.rentaza.tinstaller

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import ru.rentaza.tinstaller.utils.Prefs

/** The licence agreement: accepting records it and opens the main screen, declining closes the app. */
class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        findViewById<Button>(R.id.btnAccept).setOnClickListener {
            Prefs.setLicenseAgree()
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
        findViewById<Button>(R.id.btnDecline).setOnClickListener { finish() }
    }
}
