package com.norleza.tv

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class LoginActivity : AppCompatActivity() {

    private lateinit var etUser: EditText
    private lateinit var etPass: EditText
    private lateinit var btnTogglePass: ImageButton
    private lateinit var btnLogin: Button
    private lateinit var btnCreate: Button
    private lateinit var btnHelp: Button
    private lateinit var createPrompt: View
    private lateinit var progress: ProgressBar
    private lateinit var tvError: TextView
    private var passVisible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiScale.applyOrientation(this)
        // Ya hay sesión activa → directo a perfiles
        if (SessionStore.load(this) != null) {
            goProfiles(demo = false)
            return
        }
        setContentView(R.layout.activity_login)

        // Aplica la fuente de marca al título.
        findViewById<TextView>(R.id.tvBrand)?.let { BrandFont.applyTo(it) }

        etUser = findViewById(R.id.etUser)
        etPass = findViewById(R.id.etPass)
        btnTogglePass = findViewById(R.id.btnTogglePass)
        btnTogglePass.setOnClickListener { togglePassVisibility() }
        btnLogin = findViewById(R.id.btnLogin)
        btnCreate = findViewById(R.id.btnCreate)
        createPrompt = findViewById(R.id.createPrompt)
        btnHelp = findViewById(R.id.btnHelp)
        btnHelp.setOnClickListener { SupportContact.open(this) }
        progress = findViewById(R.id.progress)
        tvError = findViewById(R.id.tvError)
        // Avisa si hay una actualización disponible (informativo; no bloquea el login).
        UpdateChecker.check(this)

        // Movemos el foco al primer campo y, si al publicarse aún no hay foco,
        // lo volvemos a pedir.
        etUser.requestFocus()
        // This runs after the first layout pass. The uiAlive guard covers the screen finishing
        // before it runs.
        etUser.post {
            if (uiAlive() && currentFocus == null) etUser.requestFocus()
        }

        btnLogin.setOnClickListener { attemptLogin() }
        btnCreate.setOnClickListener { onCreateAccount() }

        // Returning true consumes the Done action so the keyboard does not also handle it.
        etPass.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) { attemptLogin(); true } else false
        }
    }

    override fun onResume() {
        super.onResume()
        // Refresca el recordatorio de actualización.
        UpdateChecker.refreshReminder(this)
    }

    /** Muestra/oculta la contraseña sin perder la posición del cursor. */
    private fun togglePassVisibility() {
        passVisible = !passVisible
        val sel = etPass.selectionStart
        val face = etPass.typeface
        etPass.inputType = if (passVisible)
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        else
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        // Changing the input type can replace the typeface, for example with monospace for
        // password variations. Restoring the saved one keeps the font from jumping on each toggle.
        etPass.typeface = face
        // selectionStart is -1 when there is no cursor. Otherwise the position is clamped to the
        // current text length before being restored.
        if (sel >= 0) etPass.setSelection(sel.coerceIn(0, etPass.text.length))
        btnTogglePass.setImageResource(if (passVisible) R.drawable.ic_eye_off else R.drawable.ic_eye)
        btnTogglePass.contentDescription = if (passVisible) "Ocultar contraseña" else "Mostrar contraseña"
    }

    /**
     * checkingLogin is set here on the UI thread and cleared inside every Bg.ui branch below. It
     * is cleared before the uiAlive check, so it resets even when the screen is closing.
     */
    private fun attemptLogin() {
        // Bloqueo anti doble-toque (IME Done + click Entrar dispararían el login
        // dos veces).
        if (checkingLogin) return
        // Only the email is trimmed. The password is sent exactly as typed, but an all-whitespace
        // password is still rejected below.
        val user = etUser.text.toString().trim()
        val pass = etPass.text.toString()
        if (user.isBlank() || pass.isBlank()) {
            showError("Escribe tu correo y contraseña.")
            return
        }
        checkingLogin = true
        setLoading(true)
        Bg.run {
            // 1) Autenticar con el back-end de cuentas.
            val outcome = AccountClient.login(user, pass)

            // 2) Si el back-end rechazó → bloquear aquí y mostrar su motivo.
            if (outcome is LoginOutcome.Rejected) {
                Bg.ui {
                    checkingLogin = false
                    if (!uiAlive()) return@ui
                    setLoading(false)
                    // The "BAD" code gets a fixed message. Any other code shows the back-end text,
                    // or a generic fallback when that text is blank.
                    val msg = when (outcome.code) {
                        "BAD" -> "Correo o contraseña incorrectos."
                        else -> outcome.message.ifBlank { "No se pudo iniciar sesión. Inténtalo de nuevo." }
                    }
                    showError(msg)
                }
                return@run
            }
            if (outcome == LoginOutcome.NetworkError) {
                Bg.ui {
                    checkingLogin = false
                    if (!uiAlive()) return@ui
                    setLoading(false)
                    showError("No se pudo conectar con el servidor. Revisa tu internet e inténtalo de nuevo.")
                }
                return@run
            }
            val ok = outcome as? LoginOutcome.Ok ?: return@run

            // 3) Sin servicio/línea vencida/sin línea → NO entra:
            //    aviso de suscripción + chat de ayuda.
            if (!ok.hasService || ok.lineState == "expired" || ok.lineState == "bad" || ok.lineState == "none") {
                Bg.ui {
                    checkingLogin = false
                    if (!uiAlive()) return@ui
                    setLoading(false)
                    showSubscriptionNotice()
                }
                return@run
            }

            // 4) Servicio válido: confirma la línea con el cliente Xtream.
            try {
                // authenticate() may throw. The catch below reports that as a connection error
                // rather than a subscription problem.
                val info = XtreamClient(ok.token).authenticate()
                // Rechaza si la autenticación falla o la línea está Banned/Expired.
                if (!info.authOk || info.status.equals("Banned", ignoreCase = true) ||
                    info.status.equals("Expired", ignoreCase = true)) {
                    Bg.ui {
                        checkingLogin = false
                        if (!uiAlive()) return@ui
                        setLoading(false)
                        showSubscriptionNotice()
                    }
                    return@run
                }

                // 5) Listo → guarda la sesión y entra a perfiles.
                SessionStore.save(this, ok.token, ok.email, ok.name)
                Bg.ui {
                    checkingLogin = false
                    if (uiAlive()) goProfiles(demo = false)
                }
            } catch (_: Exception) {
                // Sin internet / fallo de Xtream → muestra el error de conexión.
                Bg.ui {
                    checkingLogin = false
                    if (!uiAlive()) return@ui
                    setLoading(false)
                    showError("No se pudo conectar con el servidor. Revisa tu internet e inténtalo de nuevo.")
                }
            }
        }
    }

    /**
     * Aviso cuando la cuenta no tiene una suscripción activa; ofrece abrir el
     * chat de ayuda.
     */
    private fun showSubscriptionNotice() {
        // Builder.show() can fail on a closing Activity. The check and the catch keep the login
        // flow from crashing.
        if (!uiAlive()) return
        try {
            AlertDialog.Builder(this)
                .setTitle("Suscripción no activa")
                .setMessage("Tu cuenta no tiene una suscripción activa. Escríbenos por el " +
                    "chat de Ayuda y te la activamos enseguida.")
                .setPositiveButton("Abrir el chat") { _, _ -> SupportContact.open(this) }
                .setNegativeButton("Cerrar", null)
                .show()
        } catch (_: Exception) {
            // No se pudo construir el aviso (p. ej. Activity casi cerrada): no romper el login.
        }
    }

    private fun onCreateAccount() {
        // On TV the sign-up page is not opened. The instructions are shown instead, to be followed
        // on another device.
        if (SupportContact.isTelevision(this)) {
            // En TV muestra los datos para crear la cuenta desde el celular/PC.
            createPrompt.visibility = View.VISIBLE
        } else {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://tv-service.example/cuenta.html?crear=1")))
        }
    }

    private fun setLoading(loading: Boolean) {
        progress.visibility = if (loading) View.VISIBLE else View.GONE
        btnLogin.isEnabled = !loading
        btnCreate.isEnabled = !loading
        // Starting a new attempt hides the previous error message.
        if (loading) tvError.visibility = View.GONE
        // Al terminar de cargar (volver a habilitar), reclama el foco en el botón principal
        // si ninguna vista lo tiene.
        if (!loading && currentFocus == null) {
            btnLogin.requestFocus()
        }
    }

    private fun showError(msg: String) {
        tvError.text = msg
        tvError.visibility = View.VISIBLE
    }

    /** Abre la elección de perfil y cierra el login. */
    private fun goProfiles(demo: Boolean) {
        startActivity(ProfilesActivity.intent(this, demo))
        finish()
    }

    /** La pantalla sigue viva (no cerrada ni destruida)? Para no tocar la vista tras el login. */
    private fun uiAlive(): Boolean = !isFinishing && !isDestroyed

    /** Evita que un segundo intento de login se dispare mientras el primero está en curso. */
    @Volatile private var checkingLogin = false

    /** Mientras se valida el login, "atrás" se ignora. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // While a login is being validated, the back key is swallowed.
        if (checkingLogin) return
        super.onBackPressed()
    }
}
