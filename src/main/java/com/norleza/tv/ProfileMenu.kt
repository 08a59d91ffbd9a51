/*
 * Builds a TV-style right-hand slide-in menu inside a full-screen Dialog, plus a separate account
 * card dialog. show() stacks a scrim and a panel holding a close button and a scrollable list of
 * items. Clicking an item only records its action in pendingAction and starts the slide-out. The
 * dialog's dismiss listener then hands focus back to the anchor and runs that action. changeUser
 * and endSession replace the whole task with a new activity and finish the current one. The only
 * state kept between calls is the cached menu typeface.
 */
package com.norleza.tv

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale


object ProfileMenu {

    /**
     * The colors are ARGB ints. toInt() is required because literals such as 0xFF030609 exceed
     * Int.MAX_VALUE and are typed as Long.
     */
    private const val SCRIM_COLOR = 0xC7000000.toInt()   // negro translúcido
    private const val PANEL_COLOR = 0xFF030609.toInt()
    private const val ITEM_COLOR = 0xFFF8F8FA.toInt()
    private const val DANGER_COLOR = 0xFFFF5252.toInt()

    /** Fábrica de fuentes (cacheada): carga una vez la tipografía del menú de assets/fonts. */
    @Volatile private var menuTypeface: Typeface? = null

    /**
     * Returns the cached typeface when present. Otherwise it loads the asset, falls back to bold
     * serif on any exception, and stores the result. Two concurrent first calls may each create
     * one; the last write is the one kept.
     */
    private fun menuFont(activity: Activity): Typeface {
        menuTypeface?.let { return it }
        val tf = try {
            Typeface.createFromAsset(activity.assets, "fonts/cinzel_black.ttf")
        } catch (e: Exception) {
            Typeface.create(Typeface.SERIF, Typeface.BOLD)
        }
        menuTypeface = tf
        return tf
    }

    /**
     * Menú lateral (panel derecho). Sale por la derecha;
     * el backdrop cierra con click o BACK.
     */
    fun show(activity: Activity, anchor: View) {
        val res = activity.resources
        val d = res.displayMetrics.density
        // Truncates to whole pixels. For example, at density 1.5 dp(10) gives 15 and dp(24) gives
        // 36.
        fun dp(v: Int) = (v * d).toInt()
        // The no-title feature has to be requested before setContentView, so it is set as soon as
        // the dialog is created.
        val dialog = Dialog(activity).apply { requestWindowFeature(Window.FEATURE_NO_TITLE) }

        val root = FrameLayout(activity)

        // Backdrop translúcido detrás del panel.
        val scrim = View(activity).apply {
            setBackgroundColor(SCRIM_COLOR)
            // Being clickable lets the scrim receive the click that closes the menu, set further
            // down.
            isClickable = true   // tragarse clicks (no pasan a la vista de abajo)
            isFocusable = false  // no entra al foco
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        root.addView(scrim)

        // Panel derecho: ancho fijo, alto completo, entra desde la derecha (slide-in).
        val panel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(PANEL_COLOR)
            }
            elevation = dp(24).toFloat()
            setPadding(dp(10), res.getDimensionPixelSize(R.dimen.menu_panel_pad_top), dp(10), 0)   // padding compartido
            // Width comes from a dimen resource and height fills the root. Gravity.END pins the
            // panel to the right edge of the FrameLayout.
            layoutParams = FrameLayout.LayoutParams(
                res.getDimensionPixelSize(R.dimen.menu_panel_w),
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.END
            )
        }
        root.addView(panel)

        // La acción elegida se ejecuta DESPUÉS de que el diálogo se cerró (onDismiss).
        var pendingAction: (() -> Unit)? = null

        // Guards close() so repeated BACK presses or clicks during the 180 ms slide-out start only
        // one animation. Nothing resets it, so each show() closes exactly once.
        var closing = false
        fun close() {
            if (closing) return
            closing = true
            // Translating by the panel's own width moves it fully off the right edge. The dialog
            // is dismissed only in the end action, after the slide finishes. The isShowing check
            // skips dismiss if the dialog is already gone.
            panel.animate().translationX(panel.width.toFloat()).setDuration(180)
                .setInterpolator(AccelerateInterpolator())
                .withEndAction { if (dialog.isShowing) dialog.dismiss() }
                .start()
            scrim.animate().alpha(0f).setDuration(180).start()
        }

        // Cerrar (esquina superior derecha).
        // Encima del contenido scrolleable -> siempre visible, fuera del scroll -> atajo sin bajar.
        val closeBtn = TextView(activity).apply {
            text = "✕"
            setTextColor(ITEM_COLOR)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.menu_close_text))
            gravity = Gravity.CENTER
            background = ContextCompat.getDrawable(activity, R.drawable.bg_menu_item)
            isFocusable = true
            isClickable = true
            setPadding(dp(12), dp(8), dp(12), dp(8)) // bloque de foco/clic más amplio
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.END }
            // Closes without setting pendingAction, so no action runs afterwards.
            setOnClickListener { close() }
        }
        panel.addView(closeBtn)

        // Items en un ScrollView -> si no cabe en TV, DESLIZA (no queda recortado).
        val itemsScroll = ScrollView(activity).apply {
            isFocusable = false
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER   // sin glow de rebote
            // Sin recortar dentro del padding, para no cortar el borde del foco.
            clipToPadding = false
            // A height of 0 with weight 1 makes the scroll view take whatever height is left below
            // the close button.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f  // toma el espacio restante
            )
        }
        // itemsCol empieza pegado al top del scroll; padding inferior deja espacio para la última fila.
        val itemsCol = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 0, 0, dp(28))
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        itemsScroll.addView(itemsCol)
        panel.addView(itemsScroll)

        // Builds the row without adding it, so the caller controls where it goes. The click stores
        // onClick and then closes. The action therefore runs from onDismiss, after the dialog
        // window has been removed.
        fun navItem(label: String, danger: Boolean = false, onClick: () -> Unit) =
            TextView(activity).apply {
                text = label
                setTextColor(if (danger) DANGER_COLOR else ITEM_COLOR)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.menu_item_text))
                typeface = menuFont(activity)   // fuente del menú (assets/fonts), con valor de respaldo
                background = ContextCompat.getDrawable(activity, R.drawable.bg_menu_item)
                isFocusable = true
                isClickable = true
                gravity = Gravity.CENTER_VERTICAL
                val pad = res.getDimensionPixelSize(R.dimen.menu_item_pad_v) // padding vertical compartido
                setPadding(dp(18), pad, dp(18), pad)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )
                setOnClickListener { pendingAction = onClick; close() }
            }

        // Appends to itemsCol, so the order of the item calls below is the on-screen and D-pad
        // order.
        fun item(label: String, danger: Boolean = false, onClick: () -> Unit) {
            itemsCol.addView(navItem(label, danger, onClick))
        }

        // PRIMER foco: Cambiar de usuario.
        val firstItem = navItem("Cambiar de usuario") { changeUser(activity) }
        itemsCol.addView(firstItem)
        // Conecta arriba/abajo: ✕ <-> primer item.
        closeBtn.id = View.generateViewId()
        firstItem.id = View.generateViewId()
        firstItem.nextFocusUpId = closeBtn.id
        closeBtn.nextFocusDownId = firstItem.id

        item("Favoritos") {
            activity.startActivity(Intent(activity, FavoritesActivity::class.java))
        }
        item("Mi cuenta") { showAccount(activity) }
        item("Mis chats") {
            SupportContact.openHistory(activity)
        }
        item("Contactar a soporte") {
            SupportContact.open(activity)
        }
        // danger = true draws the label in DANGER_COLOR instead of ITEM_COLOR.
        item("Cerrar sesión", danger = true) { endSession(activity) }

        scrim.setOnClickListener { close() }   // click en sombra -> cerrar
        dialog.setContentView(root)
        // Not cancelable, so the system does not dismiss instantly without the animation. The key
        // listener consumes every BACK event, down and up alike, but closes only on ACTION_DOWN,
        // so one press triggers one close.
        dialog.setCancelable(false)           // BACK lo maneja el key listener (cierra con slide-out)
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_DOWN) close()
                true
            } else false
        }
        dialog.setOnDismissListener {
            // Posted so the focus request happens after the dialog window is gone. The pending
            // action runs right after, and may replace the screen anyway.
            anchor.post { anchor.requestFocus() }   // al cerrar, devolver el foco al botón que abrió el menú
            pendingAction?.invoke()                  // ejecutar la acción elegida
        }
        dialog.show()
        // Makes the window full-screen, transparent and undimmed, so the scrim view is the only
        // darkening layer.
        dialog.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            attributes = attributes.apply { dimAmount = 0f } // el scrim propio pinta el negro
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }

        // Slide-in desde la derecha + foco en el primer item (post para tener width medido).
        panel.post {
            panel.translationX = panel.width.toFloat()
            scrim.alpha = 0f
            panel.animate().translationX(0f).setDuration(230)
                .setInterpolator(DecelerateInterpolator()).start()
            scrim.animate().alpha(1f).setDuration(230).start()
            firstItem.requestFocus()
        }
    }

    /**
     * Clearing the task replaces the whole back stack with the profiles screen. The stored session
     * is not touched.
     */
    private fun changeUser(activity: Activity) {
        // Vuelve a la lista de usuarios. La sesión se mantiene.
        val i = ProfilesActivity.intent(activity, AppData.demoMode)
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        activity.startActivity(i)
        activity.finish()
    }

    private fun showAccount(activity: Activity) {
        val u = AppData.userInfo
        val session = SessionStore.load(activity)
        // The else branch covers the Elvis too. A null session, a null name or a blank name all
        // show "—", and demo mode always shows "Modo demo". Email follows the same rule.
        val name = if (AppData.demoMode) "Modo demo" else session?.name?.takeIf { it.isNotBlank() } ?: "—"
        val email = if (AppData.demoMode) "—" else session?.email?.takeIf { it.isNotBlank() } ?: "—"
        val expSec = u?.expDateEpochSec
        // Demo mode wins over a stored expiry. Otherwise seconds are multiplied by 1000 because
        // Date takes milliseconds, and formatted with Spanish month names.
        val expiry = when {
            AppData.demoMode -> "Sin vencimiento (demo)"
            expSec != null -> SimpleDateFormat(
                "d 'de' MMMM 'de' yyyy", Locale("es")
            ).format(Date(expSec * 1000))
            else -> "Sin vencimiento"
        }
        // A connection limit of zero or less, or missing user info, is shown as "—".
        val maxConn = when {
            AppData.demoMode -> "—"
            u != null && u.maxConnections > 0 -> u.maxConnections.toString()
            else -> "—"
        }

        val res = activity.resources
        val d = res.displayMetrics.density
        fun dp(v: Int) = (v * d).toInt()
        val dialog = Dialog(activity).apply { requestWindowFeature(Window.FEATURE_NO_TITLE) }

        val dark = 0xFF0D0D12.toInt() // fondo oscuro del card
        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(16).toFloat()
                setColor(dark)
                setStroke(dp(1), 0xFF40404B.toInt())
            }
            setPadding(dp(24), dp(20), dp(24), dp(20))
        }

        // Encabezado + línea roja de marca
        card.addView(TextView(activity).apply {
            text = "Mi cuenta"
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        })
        card.addView(View(activity).apply {
            setBackgroundColor(ContextCompat.getColor(activity, R.color.brand_red))
            layoutParams = LinearLayout.LayoutParams(dp(40), dp(3)).apply {
                topMargin = dp(8); bottomMargin = dp(18)
            }
        })

        // Adds a small grey label above a bold value. last drops the 14 dp gap under the final
        // value, so the card's own padding sets the bottom spacing.
        fun row(label: String, value: String, last: Boolean = false) {
            card.addView(TextView(activity).apply {
                text = label
                setTextColor(0xFF9A9AA5.toInt())
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            })
            card.addView(TextView(activity).apply {
                text = value
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                setPadding(0, dp(2), 0, if (last) 0 else dp(14))
            })
        }
        row("Nombre", name)
        row("Correo", email)
        row("Vencimiento de la cuenta", expiry)
        row("Conexiones disponibles", maxConn, last = true)

        // Botones abajo: Cerrar (outline) + Renovar (rojo).
        fun btn(label: String, bgRes: Int, bold: Boolean, onClick: () -> Unit) = TextView(activity).apply {
            text = label
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            if (bold) typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            gravity = Gravity.CENTER
            background = ContextCompat.getDrawable(activity, bgRes)
            isFocusable = true; isClickable = true
            setPadding(dp(20), dp(11), dp(20), dp(11))
            setOnClickListener { onClick() }
        }
        val btnClose = btn("Cerrar", R.drawable.bg_btn_outline, false) { dialog.dismiss() }
        // Dismisses the card first, then opens the same support contact as the menu's "Contactar a
        // soporte" item.
        val btnRenew = btn("Renovar suscripción", R.drawable.bg_btn_search, true) {
            dialog.dismiss()
            contactSupport(activity) // renovar = contactar a soporte
        }

        val btns = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            setPadding(0, dp(20), 0, 0)
            addView(btnClose)
            addView(btnRenew, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginStart = dp(12) })
        }
        card.addView(btns)

        dialog.setContentView(card)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) // el bg redondeado del card
        dialog.show()
        // Set after show() with a capped width. At density 2, a 1920 px screen gives min(920,
        // 1824) = 920 px, while an 800 px screen gives min(920, 704) = 704 px, keeping 24 dp on
        // each side.
        dialog.window?.setLayout(
            minOf(dp(460), res.displayMetrics.widthPixels - dp(48)), ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Posted so the button is laid out and attached before it takes focus.
        card.post { btnRenew.requestFocus() } // D-pad parte del botón de acción
    }

    private fun contactSupport(activity: Activity) {
        SupportContact.open(activity)
    }

    /** Cierra sesión y vuelve al login. */
    fun endSession(activity: Activity) {
        // Stored session data and numbering are cleared only outside demo mode. AppData.clear runs
        // in both cases before the task is replaced by the login screen.
        if (!AppData.demoMode) {
            SessionStore.clear(activity)
            NumberingStore.reset(activity)
        }
        AppData.clear()
        val i = Intent(activity, LoginActivity::class.java)
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        activity.startActivity(i)
        activity.finish()
    }
}
