package com.norleza.tv

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Auto-actualizador por «instalación encima».
 *
 * Flujo: la app descarga el APK; Android lo instala como una ACTUALIZACIÓN de la app
 * instalada (misma firma) y se conserva la sesión y los perfiles.
 *
 * Qué ve el usuario:
 *  - Versión obligatoria (minVersionCode por encima de la instalada) → diálogo sin «Ahora no».
 *  - Versión nueva sin decisión previa → diálogo al ENTRAR.
 *  - Le dio a «Ahora no» o fue a conceder el permiso → solo un aviso discreto en el menú
 *    principal («Actualización disponible») que vuelve a abrir el diálogo.
 *  - Volvió del instalador y seguía en la versión vieja → se pospone un día (salvo obligatoria).
 */
object UpdateChecker {

    private const val VERSION_URL = "https://updates.faro.example/assets/app-version.json"
    private const val PREFS = "update_state"
    private const val KEY_OFFERED = "offered_code"     // código de la versión ofrecida
    private const val KEY_LAUNCH_TS = "launch_ts"      // cuándo se abrió el instalador
    private const val KEY_PENDING = "pending_install"  // le dimos a Instalar y aún no confirmado
    private const val KEY_SNOOZE = "snooze_until"      // «Ahora no» hasta este instante
    private const val KEY_ACCEPTED = "accepted"        // fue a conceder el permiso: solo se muestra el aviso del menú
    private const val KEY_APK_CODE = "apk_code"        // código cuya descarga (rager-update.apk) está en caché
    private const val KEY_L_NAME = "latest_name"        // datos de la última versión vista (para el aviso del menú)
    private const val KEY_L_URL = "latest_url"
    private const val KEY_L_NOTES = "latest_notes"
    private const val KEY_L_MIN = "latest_min"
    private const val DAY_MS = 24 * 60 * 60 * 1000L
    private const val APK_NAME = "rager-update.apk"

    /** Última versión obtenida en este proceso; la usa el aviso discreto del menú. */
    @Volatile internal var lastLatest: Latest? = null

    /** Comprueba UNA vez por arranque de proceso. Sin red/parseo raro, no estorba. */
    @Volatile private var checkedThisProcess = false

    fun check(activity: Activity) {
        if (checkedThisProcess) return
        checkedThisProcess = true

        val installed = installedVersionCode(activity)
        Bg.run {
            val latest = fetchLatest() ?: return@run
            lastLatest = latest
            Bg.ui {
                if (!alive(activity)) return@ui
                onLatest(activity, installed, latest)
            }
        }
    }

    private fun onLatest(activity: Activity, installed: Long, latest: Latest) {
        val ctx = activity.applicationContext
        // Ya está al día → limpiamos y no molestamos más en esta versión.
        if (latest.versionCode <= installed) {
            clearState(ctx)
            hideReminder(activity)
            return
        }

        // Versión distinta de la ofrecida: estado nuevo. Si es la misma, solo refrescamos
        // sus datos sin tocar snooze/accepted; reconcile() decide el resto.
        if (readState(ctx).offeredCode != latest.versionCode) {
            saveOffer(ctx, latest)
        } else {
            saveLatestFields(ctx, latest)
        }
        val st = reconcile(ctx, installed)
        val forced = latest.minVersionCode > installed

        when {
            // OBLIGATORIA: se pide al entrar, sin opción «Ahora no».
            forced -> prompt(activity, latest, forced = true)
            // Le dijeron que no: dejamos en paz hasta que venza el aplazamiento.
            System.currentTimeMillis() < st.snoozeUntil -> showReminder(activity)
            // Fue a Ajustes a conceder el permiso: NO volvemos a preguntar;
            // le ofrecemos el aviso discreto para que vaya cuando quiera.
            st.accepted -> showReminder(activity)
            // Primera vez o sin decisión previa → se lo recordamos al entrar.
            else -> prompt(activity, latest, forced = false)
        }
    }

    // ---------- estado persistente ----------

    private data class State(
        val offeredCode: Int = 0,
        val launchTs: Long = 0,
        val pending: Boolean = false,
        val snoozeUntil: Long = 0,
        val accepted: Boolean = false,
        val apkCode: Int = 0
    )

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun readState(ctx: Context): State {
        val p = prefs(ctx)
        return State(
            offeredCode = p.getInt(KEY_OFFERED, 0),
            launchTs = p.getLong(KEY_LAUNCH_TS, 0),
            pending = p.getBoolean(KEY_PENDING, false),
            snoozeUntil = p.getLong(KEY_SNOOZE, 0),
            accepted = p.getBoolean(KEY_ACCEPTED, false),
            apkCode = p.getInt(KEY_APK_CODE, 0)
        )
    }

    private fun clearState(ctx: Context) {
        prefs(ctx).edit().clear().apply()
    }

    private fun latestFromPrefs(ctx: Context): Latest? {
        val st = readState(ctx)
        if (st.offeredCode <= 0) return null
        val p = prefs(ctx)
        val url = p.getString(KEY_L_URL, "") ?: ""
        if (url.isBlank()) return null
        return Latest(
            versionCode = st.offeredCode,
            versionName = p.getString(KEY_L_NAME, "") ?: "",
            apkUrl = url,
            notes = p.getString(KEY_L_NOTES, "") ?: "",
            minVersionCode = p.getInt(KEY_L_MIN, 0)
        )
    }

    private fun saveOffer(ctx: Context, latest: Latest) {
        // Nueva versión ofrecida: reseteamos el estado y olvidamos la descarga anterior.
        prefs(ctx).edit()
            .putInt(KEY_OFFERED, latest.versionCode)
            .putLong(KEY_LAUNCH_TS, 0)
            .putBoolean(KEY_PENDING, false)
            .putLong(KEY_SNOOZE, 0)
            .putBoolean(KEY_ACCEPTED, false)
            .putInt(KEY_APK_CODE, 0)
            .apply()
        saveLatestFields(ctx, latest)
    }

    /** Guarda los datos visibles de la última versión (para el aviso discreto y el menú). */
    private fun saveLatestFields(ctx: Context, latest: Latest) {
        prefs(ctx).edit()
            .putString(KEY_L_NAME, latest.versionName)
            .putString(KEY_L_URL, latest.apkUrl)
            .putString(KEY_L_NOTES, latest.notes)
            .putInt(KEY_L_MIN, latest.minVersionCode)
            .apply()
    }

    private fun forced(ctx: Context, installed: Long): Boolean {
        val minC = prefs(ctx).getInt(KEY_L_MIN, 0)
        return minC > installed && installed > 0
    }

    /**
     * Concilia el estado guardado con la versión instalada: si ya está al día lo limpia;
     * si volvió del instalador sin actualizar, quita el pendiente y pospone un día
     * (salvo si es obligatoria). Devuelve el estado resultante.
     */
    private fun reconcile(ctx: Context, installed: Long): State {
        var st = readState(ctx)
        if (st.offeredCode <= 0) return st

        if (installed >= st.offeredCode) {
            // Ya está instalada: limpiamos el estado.
            clearState(ctx)
            return State()
        }

        // Se abrió el instalador pero seguimos por debajo de la versión ofrecida.
        if (st.pending) {
            val e = prefs(ctx).edit()
                .putBoolean(KEY_PENDING, false)
            // No postergamos si es obligatoria (que vuelva a instalarla ya, no mañana).
            if (!forced(ctx, installed)) {
                e.putLong(KEY_SNOOZE, System.currentTimeMillis() + DAY_MS)
            }
            e.apply()
            st = readState(ctx)
        }
        return st
    }

    private fun postpone(ctx: Context) {
        prefs(ctx).edit()
            .putLong(KEY_SNOOZE, System.currentTimeMillis() + DAY_MS)
            .putBoolean(KEY_ACCEPTED, false)
            .apply()
    }

    // ---------- aviso discreto en el menú ----------

    /** Vuelve a evaluar al entrar al menú: muestra u oculta el aviso discreto. */
    fun refreshReminder(activity: Activity) {
        val installed = installedVersionCode(activity)
        val ctx = activity.applicationContext
        val st = reconcile(ctx, installed)
        val show = st.offeredCode > 0 && installed < st.offeredCode &&
                (System.currentTimeMillis() < st.snoozeUntil || st.accepted)
        val view = reminderView(activity) ?: return
        if (show) bindReminder(activity, view) else view.visibility = View.GONE
    }

    private fun reminderView(activity: Activity): TextView? =
        activity.findViewById(R.id.tvUpdateReminder)

    private fun bindReminder(activity: Activity, view: TextView) {
        view.visibility = View.VISIBLE
        view.setOnClickListener { onReminderClicked(activity) }
    }

    private fun showReminder(activity: Activity) {
        reminderView(activity)?.let { bindReminder(activity, it) }
    }

    private fun hideReminder(activity: Activity) {
        reminderView(activity)?.visibility = View.GONE
    }

    /** Clic en el aviso del menú: vuelve a mostrar el diálogo de actualización. */
    private fun onReminderClicked(activity: Activity) {
        val installed = installedVersionCode(activity)
        lastLatest?.let {
            if (it.versionCode > installed) prompt(activity, it, forced = it.minVersionCode > installed)
            return
        }
        // Sin la última versión en memoria: la traemos de las preferencias y, si no hay, de la red.
        val cached = latestFromPrefs(activity.applicationContext)
        if (cached != null) {
            if (cached.versionCode > installed) prompt(activity, cached, forced = cached.minVersionCode > installed)
            return
        }
        Bg.run {
            val latest = fetchLatest() ?: return@run
            lastLatest = latest
            Bg.ui {
                val now = installedVersionCode(activity)
                if (alive(activity) && latest.versionCode > now) {
                    prompt(activity, latest, forced = latest.minVersionCode > now)
                }
            }
        }
    }

    // ---------- helpers de ciclo de vida ----------

    private fun alive(activity: Activity): Boolean =
        !activity.isFinishing && !activity.isDestroyed

    private fun dismissSafely(dlg: ProgressDialog) {
        try {
            if (dlg.isShowing) dlg.dismiss()
        } catch (_: Exception) {
        }
    }

    // ---------- red ----------

    internal data class Latest(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val notes: String,
        val minVersionCode: Int
    )

    private fun installedVersionCode(activity: Activity): Long {
        val pi = activity.packageManager.getPackageInfo(activity.packageName, 0)
        return if (Build.VERSION.SDK_INT >= 28) {
            pi.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            pi.versionCode.toLong()
        }
    }

    private fun fetchLatest(): Latest? {
        return try {
            val conn = URL(VERSION_URL).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            // Evita cachés intermedias para no quedarnos con una versión anterior.
            conn.setRequestProperty("Cache-Control", "no-cache")
            val text = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
            val j = JSONObject(text)
            Latest(
                versionCode = j.getInt("versionCode"),
                versionName = j.optString("versionName", ""),
                apkUrl = j.getString("apkUrl"),
                notes = j.optString("notes", ""),
                minVersionCode = j.optInt("minVersionCode", 0)
            )
        } catch (e: Exception) {
            null
        }
    }

    // ---------- UI ----------

    private fun prompt(activity: Activity, latest: Latest, forced: Boolean) {
        val msg = StringBuilder("Hay una versión nueva de Faro")
        if (latest.versionName.isNotEmpty()) msg.append(" (").append(latest.versionName).append(")")
        msg.append(".")
        if (latest.notes.isNotEmpty()) msg.append("\n\n").append(latest.notes)
        msg.append("\n\nSe instala encima de la actual: no pierdes tu sesión ni tus perfiles.")
        if (!forced) {
            msg.append("\n\nSi ahora no puedes, pulsa «Ahora no»: te lo recordamos mañana y queda el aviso «Actualización disponible» para cuando quieras.")
        }
        try {
            val builder = AlertDialog.Builder(activity)
                .setTitle("Actualización disponible")
                .setMessage(msg.toString())
                .setPositiveButton("Actualizar") { _, _ -> onAccept(activity, latest) }
                // Obligatoria: ni Atrás ni un toque fuera la cierran.
                .setCancelable(!forced)
            if (!forced) {
                builder.setNegativeButton("Ahora no") { _, _ ->
                    // Pospone un día y deja el aviso discreto disponible en el menú.
                    postpone(activity.applicationContext)
                    showReminder(activity)
                }
            }
            builder.show()
        } catch (_: Exception) {
        }
    }

    private fun onAccept(activity: Activity, latest: Latest) {
        // API 26+: sin el permiso para instalar paquetes, primero lo pedimos.
        if (Build.VERSION.SDK_INT >= 26 && !activity.packageManager.canRequestPackageInstalls()) {
            askPermission(activity, latest)
            return
        }

        val ctx = activity.applicationContext
        val st = readState(ctx)
        val cached = File(activity.cacheDir, APK_NAME)
        // Reutilizamos el APK de esta versión si ya está en caché.
        if (st.apkCode == latest.versionCode && cached.exists() && cached.length() > 1_000_000L) {
            install(activity, cached, latest)
            return
        }
        download(activity, latest)
    }

    /** Explica el permiso de instalar y lleva a Ajustes. Al volver, el aviso discreto
     *  del menú retoma la actualización. */
    private fun askPermission(activity: Activity, latest: Latest) {
        try {
            AlertDialog.Builder(activity)
                .setTitle("Permiso de una sola vez")
                .setMessage("Android pide permitir que Faro instale la actualización. En la pantalla siguiente activa «Permitir» y vuelve: después toca el aviso «Actualización disponible» y la descarga sigue.")
                .setPositiveButton("Ir a Ajustes") { _, _ ->
                    try {
                        activity.startActivity(
                            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${activity.packageName}"))
                        )
                        // Marcamos que aceptó para mostrar solo el aviso discreto.
                        prefs(activity.applicationContext)
                            .edit().putBoolean(KEY_ACCEPTED, true).apply()
                    } catch (_: Exception) {
                        showDownloaderFallback(activity)
                    }
                }
                .setNegativeButton("Ahora no") { _, _ ->
                    postpone(activity.applicationContext)
                    showReminder(activity)
                }
                .show()
        } catch (_: Exception) {
        }
    }

    /** Descarga el APK con barra de progreso, valida tamaño y lo deja en caché. */
    private fun download(activity: Activity, latest: Latest) {
        val progress = ProgressDialog(activity).apply {
            setMessage("Descargando la actualización…")
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            max = 100
            setCancelable(false)
        }
        progress.show()
        Bg.run {
            try {
                val conn = (URL(latest.apkUrl).openConnection() as HttpURLConnection).apply {
                    instanceFollowRedirects = true
                    connectTimeout = 15000
                    readTimeout = 60000
                }
                val total = conn.contentLengthLong
                val tmp = File(activity.cacheDir, "$APK_NAME.tmp")
                try { conn.inputStream.use { input ->
                    FileOutputStream(tmp).use { out ->
                        val buf = ByteArray(65536)
                        var done = 0L
                        var read: Int
                        while (input.read(buf).also { read = it } > 0) {
                            out.write(buf, 0, read)
                            done += read
                            if (total > 0) {
                                val pct = (done * 100 / total).toInt()
                                Bg.ui {
                                    if (alive(activity) && progress.isShowing) {
                                        try { progress.progress = pct } catch (_: Exception) {}
                                    }
                                }
                            }
                        }
                    }
                } } finally { conn.disconnect() }

                // Validación: tiene que ser un APK real de tamaño razonable (no un HTML de error).
                if (!tmp.exists() || tmp.length() < 1_000_000L) throw Exception("descarga incompleta")

                val dest = File(activity.cacheDir, APK_NAME)
                if (dest.exists()) dest.delete()
                if (!tmp.renameTo(dest)) {
                    tmp.copyTo(dest, true)
                    tmp.delete()
                }
                // Anotamos qué versión quedó en caché para reutilizarla sin volver a descargar.
                prefs(activity.applicationContext)
                    .edit().putInt(KEY_APK_CODE, latest.versionCode).apply()

                Bg.ui {
                    dismissSafely(progress)
                    if (alive(activity)) installOrAskPermission(activity, dest, latest)
                }
            } catch (e: Exception) {
                Bg.ui {
                    dismissSafely(progress)
                    if (alive(activity)) {
                        Toast.makeText(activity,
                            "No se pudo descargar la actualización. Inténtalo más tarde.",
                            Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /** Instala el APK descargado o, si falta el permiso, lo pide. */
    private fun installOrAskPermission(activity: Activity, file: File, latest: Latest) {
        if (Build.VERSION.SDK_INT >= 26 && !activity.packageManager.canRequestPackageInstalls()) {
            askPermission(activity, latest)
            return
        }
        install(activity, file, latest)
    }

    /** Si no se puede abrir el ajuste del permiso, explica cómo actualizar con Downloader. */
    private fun showDownloaderFallback(activity: Activity) {
        val msg = "Tu TV no deja abrir ese ajuste. Para actualizar Faro, abre la app Downloader e introduce el código 3890011: descarga la versión nueva y se instala encima de la actual, sin perder tu sesión."
        try {
            AlertDialog.Builder(activity)
                .setTitle("Actualiza con Downloader")
                .setMessage(msg)
                .setPositiveButton("Entendido", null)
                .show()
        } catch (_: Exception) {
            try {
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
            } catch (_: Exception) {
            }
        }
    }

    private fun install(activity: Activity, file: File, latest: Latest) {
        val ctx = activity.applicationContext
        // Marcamos la instalación como pendiente (con la versión y el instante) para
        // conciliar el estado al volver.
        prefs(ctx).edit()
            .putInt(KEY_OFFERED, latest.versionCode)
            .putLong(KEY_LAUNCH_TS, System.currentTimeMillis())
            .putBoolean(KEY_PENDING, true)
            .putBoolean(KEY_ACCEPTED, false)
            .apply()
        // Refrescamos también los datos visibles de la versión.
        saveLatestFields(ctx, latest)

        try {
            val uri = FileProvider.getUriForFile(
                activity, "${activity.packageName}.fileprovider", file
            )
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
        } catch (e: Exception) {
            // No se pudo abrir el instalador: deshacemos el marcado y avisamos.
            prefs(activity.applicationContext).edit().putBoolean(KEY_PENDING, false).apply()
            try {
                Toast.makeText(activity,
                    "No se pudo abrir el instalador. Descarga la app de nuevo desde faro.example.",
                    Toast.LENGTH_LONG).show()
            } catch (_: Exception) {
            }
        }
    }
}
