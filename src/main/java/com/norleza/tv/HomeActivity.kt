package com.norleza.tv

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/** Menú principal tras elegir perfil: TV en vivo, películas, series y países. */
class HomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiScale.applyOrientation(this)
        setContentView(R.layout.activity_home)
        BrandHeader.bind(this)
        AlbertPanel.attachBubble(this)

        val btnLive = findViewById<Button>(R.id.btnLive)
        btnLive.setOnClickListener { startActivity(Intent(this, MainActivity::class.java)) }
        findViewById<Button>(R.id.btnMovies).setOnClickListener { startActivity(Intent(this, VodActivity::class.java)) }
        findViewById<Button>(R.id.btnSeries).setOnClickListener { startActivity(Intent(this, SeriesActivity::class.java)) }
        findViewById<Button>(R.id.btnCountries).setOnClickListener {
            // Países lee el catálogo en vivo sin cargarlo: se carga antes de abrirlo.
            AppData.ensureLiveCatalog(this) { ok ->
                if (isFinishing) return@ensureLiveCatalog
                if (ok) startActivity(Intent(this, CountriesActivity::class.java))
                else Toast.makeText(this, "No se pudo cargar la lista de canales. Revisa tu internet e inténtalo de nuevo.", Toast.LENGTH_LONG).show()
            }
        }
        btnLive.requestFocus()
        // Avisa si hay una actualización disponible.
        UpdateChecker.check(this)

        // Entrada tras elegir perfil: la marca se escribe una vez sobre la pantalla.
        if (savedInstanceState == null && intent.getBooleanExtra("enter_anim", false)) {
            val root = findViewById<FrameLayout>(android.R.id.content)
            val anim = WriteAnimView(this).apply { setBackgroundColor(Color.BLACK) }
            root.addView(anim, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            anim.start { root.removeView(anim) }
        }
    }

    override fun onResume() {
        super.onResume()
        UpdateChecker.refreshReminder(this)
    }
}
