package com.norleza.tv

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Pantalla de "Hablar con Albert": burbuja flotante + panel del asistente con
 * su propio chat. Atiende órdenes de canal («PONER_CANAL:»), de evento
 * («EVENTO:»), avisos de horario por evento («EVENTO_INFO:») y películas
 * («PONER_PELICULA:»).
 */
object AlbertPanel {

    private const val TAG = "rager_albert_panel"
    private const val BUBBLE_TAG = "rager_albert_bubble"

    private const val GREET = "Hola, soy Albert, el asistente de Rager. " +
        "Pregúntame por los planes, la app o tu cuenta… y si quieres, dime «pon» y un canal en vivo y te lo pongo aquí mismo: «pon ESPN Deportes», «quiero ver noticias de México»."

    private const val HINT =
        "También puedo ponerte un canal o un evento: dime «pon ESPN Deportes» o «ponme el juego del Real Madrid»."

    private const val NEW_CONV_MSG =
        "Cerré esta conversación por inactividad (5 minutos sin mensajes). Escríbeme de nuevo cuando quieras y empezamos otra."

    // Tiempo sin mensajes tras el cual se reinicia la conversación.
    private const val IDLE_MS = 5L * 60_000L

    class Instance(
        val activity: Activity, val inPlayer: Boolean, val root: View,
        val msgsScroll: ScrollView, val msgsBox: LinearLayout, val dock: LinearLayout,
        val note: TextView, val input: EditText, val sendBtn: Button,
        val closeSplit: () -> Unit
    ) {
        var busy = false
        var chipsBox: LinearLayout? = null
        var cardView: View? = null          // aviso de confirmación de evento (recuadro in-chat)
        var voteBox: LinearLayout? = null   // recuadro de votación (solo reproductor)
        var voteLabel: TextView? = null     // "Albert te puso: …"
    }

    var instance: Instance? = null
        private set

    private var greeted = false
    private var pendingCloseMsg = false
    private var pendingVodTurn = false

    /** ¿Está abierto el panel de Albert? */
    fun isOpen(): Boolean = instance != null

    private var cardDialog: Dialog? = null

    // Aviso de primer encendido por evento: acción diferida hasta que el
    // usuario acepta el aviso.
    private var pendingStart: (() -> Unit)? = null

    // Watchdog: cada 30 s revisa si la conversación lleva 5 min sin mensajes.
    private val idleHandler = Handler(Looper.getMainLooper())
    private val idleCheck = object : Runnable {
        override fun run() {
            val inst = instance
            // A reset needs a non-busy panel and a non-empty history. Because the check repeats
            // every 30 s, it fires between 5:00 and 5:30 after the last activity.
            if (inst != null && !inst.busy && AlbertStore.hist.isNotEmpty() &&
                System.currentTimeMillis() - AlbertStore.lastActivityMs >= IDLE_MS) {
                // A reset also drops any pending event notice, so its deferred start never runs.
                AlbertStore.resetConversation(); cancelEvCard(); renderMessages(inst)
                sysMsg(inst, NEW_CONV_MSG)
                greet(inst)
            }
            // The check reschedules itself whether or not it reset. Only close() removes it.
            idleHandler.postDelayed(this, 30_000L)
        }
    }

    /** Mensaje (voz de Albert) que se muestra en el display Y entra al historial
     *  (y por ende al contexto que se manda al modelo en el siguiente turno). */
    internal fun sayAsAlbert(text: String) {
        // Albert's lines go into the model context but do not touch lastActivityMs. Only user
        // turns and the greeting restart the idle clock.
        AlbertStore.hist += "assistant" to text
        addDisplay(instance, AlbertStore.Role.ALBERT, text)
    }

    /** Turno del usuario: ancla los botones vivos, entra al historial y al display. */
    internal fun userSay(text: String) {
        instance?.let { anchorChips(it) }
        AlbertStore.hist += "user" to text
        addDisplay(instance, AlbertStore.Role.USER, text)
        AlbertStore.touchActivity()
    }

    /** Convierte los botones vivos que están abajo en un mensaje de texto
     *  «Opciones que te di: A · B · C» y los quita. */
    private fun anchorChips(inst: Instance) {
        val box = inst.chipsBox ?: return
        // Buttons with blank text are left out. With no labels, the chips are removed without
        // adding a line.
        val labels = childrenRecursiveButtons(box).map { it.text.toString() }
            .filter { it.isNotBlank() }
        clearChips(inst)
        if (labels.isNotEmpty()) {
            addDisplay(inst, AlbertStore.Role.ALBERT,
                "Opciones que te di: " + labels.joinToString(" · "))
        }
    }

    /** Prefijos del protocolo de órdenes. */
    private val PROTOCOL_PREFIXES = listOf(
        "PONER_CANAL:", "EVENTO:", "EVENTO_INFO:", "PONER_PELICULA:")

    // Verbos de puesta al arrancar el mensaje.
    private val PUESTA_START = Regex(
        "^(pon|ponme|ponlo|ponla|ponle|pones|sintoniza|reproduce|pasame|pásame|" +
        "pasalo|pásalo|pasala|pásala|abre|ábreme|abreme|mete|mételo|metelo)"
    )

    // Burbuja flotante de Albert, una por Activity (esquina inferior derecha).
    fun attachBubble(activity: Activity) {
        val content = activity.findViewById<FrameLayout>(android.R.id.content) ?: return
        // One bubble per content view. Repeated calls do nothing.
        if (content.findViewWithTag<View>(BUBBLE_TAG) != null) return
        val b = AlbertBubbleView(activity)
        b.tag = BUBBLE_TAG
        b.isFocusable = true
        b.isClickable = true
        b.contentDescription = "Hablar con Albert, el asistente de Rager"
        b.setOnClickListener { show(activity) }
        val size = dp(activity, 58f).toInt()
        val lp = FrameLayout.LayoutParams(size, size, Gravity.END or Gravity.BOTTOM)
        val m = dp(activity, 18f).toInt()
        lp.setMargins(m, m, m, m)
        content.addView(b, lp)
    }

    /**
     * Abre el panel. `inPlayer` = se abrió desde el reproductor: se muestra el
     * recuadro de votación de la sesión de evento.
     *
     * En teléfono el panel flota a la derecha; en pantallas grandes la app se
     * reduce a la izquierda (2/3) y el panel ocupa la derecha (1/3).
     */
    fun show(activity: Activity, inPlayer: Boolean = false) {
        // Only one panel exists at a time. A second show() is ignored, even from another Activity,
        // until close() runs.
        if (instance != null) return
        val content = activity.findViewById<FrameLayout>(android.R.id.content) ?: return
        // El panel de chat no convive con Albert: se cierra ANTES de capturar prevFocus.
        ChatPanel.closeIfOpen()
        val prevFocus = activity.currentFocus
        val floating = UiScale.isHandset(activity)

        // Conversación inactiva 5 min: se reinicia y se avisa al mostrar.
        if (AlbertStore.hist.isNotEmpty() &&
            System.currentTimeMillis() - AlbertStore.lastActivityMs >= IDLE_MS) {
            AlbertStore.resetConversation()
            cancelEvCard()
            pendingCloseMsg = true
        }

        // Pre-carga de conteos de confirmaciones/rechazos.
        AlbertStore.fetchVoteCounts(0)

        // Host de la app y fila dividida (solo en pantallas grandes).
        val appHost = FrameLayout(activity)
        val splitRoot = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }

        val root = PanelRoot(activity).apply {
            tag = TAG
            setBackgroundResource(R.drawable.bg_chat_panel)
            elevation = dp(activity, 16f)
        }
        // ── Columna del panel ──
        val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        root.addView(column, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // Header: título + botón ✕.
        val header = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dpOf(activity, 14f), dpOf(activity, 8f), dpOf(activity, 6f), dpOf(activity, 8f))
        }
        val titleCol = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        titleCol.addView(TextView(activity).apply {
            text = "Albert"; setTextColor(0xFFE53935.toInt())
            textSize = 18f; typeface = Typeface.DEFAULT_BOLD
        })
        titleCol.addView(TextView(activity).apply {
            text = "Asistente de Rager · Pídeme un canal o un evento en vivo"
            setTextColor(0xFFA3A3AD.toInt()); textSize = 12f
        })
        header.addView(titleCol, LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val closeBtn = TextView(activity).apply {
            text = "✕"; setTextColor(0xFFF8F8FA.toInt()); textSize = 18f
            gravity = Gravity.CENTER; isFocusable = true; isClickable = true
            contentDescription = "Cerrar a Albert"
            setPadding(dpOf(activity, 12f), dpOf(activity, 10f), dpOf(activity, 12f), dpOf(activity, 10f))
        }
        header.addView(closeBtn, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        column.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // ── Cuerpo scrollable ──
        val msgsScroll = ScrollView(activity).apply { isFillViewport = true }
        val msgsBox = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dpOf(activity, 12f), dpOf(activity, 12f), dpOf(activity, 12f), dpOf(activity, 8f))
        }
        msgsScroll.addView(msgsBox, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        column.addView(msgsScroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        // Dock DENTRO del flujo del chat (siempre el último hijo): el aviso de
        // evento, los botones y la votación salen bajo los mensajes.
        val dock = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        msgsBox.addView(dock, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // Nota bajo el chat (oculta por defecto).
        val note = TextView(activity).apply {
            visibility = View.GONE; setTextColor(0xFFFFB3B0.toInt()); setBackgroundColor(0xFF2A0F10.toInt())
            textSize = 12.5f; setPadding(dpOf(activity, 12f), dpOf(activity, 8f), dpOf(activity, 12f), dpOf(activity, 8f))
        }
        column.addView(note, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // Tip — anclado sobre el input.
        column.addView(TextView(activity).apply {
            text = HINT; setTextColor(0xFF7D7D88.toInt()); textSize = 12f
            setPadding(dpOf(activity, 14f), dpOf(activity, 6f), dpOf(activity, 14f), 0)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // ── Input row ──
        val form = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dpOf(activity, 12f), dpOf(activity, 10f), dpOf(activity, 12f), dpOf(activity, 10f))
        }
        val input = EditText(activity).apply {
            hint = "Escribe tu pregunta…"; setTextColor(0xFFF8F8FA.toInt()); setHintTextColor(0xFF7D7D88.toInt())
            textSize = 16f; setSingleLine(true)
            setBackgroundResource(R.drawable.bg_alb_chip)
            setPadding(dpOf(activity, 12f), dpOf(activity, 10f), dpOf(activity, 12f), dpOf(activity, 10f))
        }
        form.addView(input, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val sendBtn = Button(activity).apply {
            text = "Enviar"; setTextColor(Color.WHITE); setBackgroundColor(0xFFE53935.toInt())
            // onClick se re-asigna abajo a `submit()`.
            setOnClickListener { }
        }
        form.addView(sendBtn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            leftMargin = dpOf(activity, 8f)
        })
        column.addView(form, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // Al cerrar: quita el panel (o deshace el split) y devuelve el foco.
        val closeSplit: () -> Unit = ShowInstDismissAction(floating, content, root, splitRoot, appHost, prevFocus)
        val inst = Instance(activity, inPlayer, root, msgsScroll, msgsBox, dock, note, input, sendBtn, closeSplit)
        sendBtn.setOnClickListener { submit(inst) }
        input.setOnEditorActionListener { _, _, _ -> submit(inst); true }
        closeBtn.setOnClickListener { close() }
        root.onBack = ShowCloseAction

        if (floating) {
            // Teléfono: panel lateral flotante sobre la app.
            val screenW = activity.resources.displayMetrics.widthPixels
            // Example: with widthPixels 1080 at density 3, 400dp is 1200 px and 95% of the screen
            // is 1026 px, so the panel is 1026 px wide.
            val panelW = minOf(dpOf(activity, 400f), (screenW * 0.95f).toInt())
            content.addView(root, FrameLayout.LayoutParams(panelW, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END))
        } else {
            // Split: el host toma TODOS los hijos actuales del content (2/3 a la
            // izquierda) y el panel aparece a la derecha (1/3).
            while (content.childCount > 0) {
                val c = content.getChildAt(0); content.removeView(c); appHost.addView(c)
            }
            // With weights 2:1 on a 1920 px wide screen, the app gets 1280 px and the panel 640 px.
            splitRoot.addView(appHost, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2f))
            splitRoot.addView(root, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
            content.addView(splitRoot, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        instance = inst

        // displayLog outlives the panel, so reopening repaints the whole conversation, including
        // messages added while it was closed.
        renderMessages(inst)
        // Saludo, o aviso de cierre por inactividad seguido del saludo.
        if (pendingCloseMsg) {
            pendingCloseMsg = false
            sysMsg(inst, NEW_CONV_MSG); greet(inst)
        } else if (!greeted) greet(inst)
        // TV: si hay confirmación diferida, el aviso vuelve al flujo al abrir el panel.
        if (pendingStart != null && !UiScale.isHandset(activity)) buildCardIntoDock(inst)
        if (inPlayer) renderVote(inst)

        // Removing first ensures only one watchdog is ever queued, even across several open/close
        // cycles.
        idleHandler.removeCallbacks(idleCheck)
        idleHandler.postDelayed(idleCheck, 30_000L)

        // Foco al input, salvo en el reproductor.
        inst.root.post { if (!inPlayer) input.requestFocus() }
    }

    /** Cierra el panel, detiene el watchdog y restaura el layout. */
    fun close() {
        val inst = instance ?: return
        // instance is cleared before the layout is torn down. Any callback that checks instance
        // after this point treats the panel as closed.
        instance = null
        idleHandler.removeCallbacks(idleCheck)
        inst.closeSplit()
    }

    private fun dpOf(c: Context, v: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, c.resources.displayMetrics).toInt()

    private fun dp(ctx: Context, value: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, ctx.resources.displayMetrics)

    // ── Display helpers ──

    private fun bubbleView(ctx: Context, role: AlbertStore.Role, text: String): TextView {
        return TextView(ctx).apply {
            this.text = text
            textSize = 15f
            setPadding(dpOf(ctx, 13f), dpOf(ctx, 10f), dpOf(ctx, 13f), dpOf(ctx, 10f))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dpOf(ctx, 10f) }
            when (role) {
                AlbertStore.Role.USER -> {
                    (layoutParams as LinearLayout.LayoutParams).gravity = Gravity.END
                    setBackgroundResource(R.drawable.bg_alb_msg_u); setTextColor(0xFFF8F8FA.toInt())
                }
                AlbertStore.Role.ALBERT -> {
                    (layoutParams as LinearLayout.LayoutParams).gravity = Gravity.START
                    setBackgroundResource(R.drawable.bg_alb_msg_a); setTextColor(0xFFF8F8FA.toInt())
                }
                AlbertStore.Role.SYS -> {
                    (layoutParams as LinearLayout.LayoutParams).gravity = Gravity.CENTER_HORIZONTAL
                    setBackgroundResource(R.drawable.bg_alb_msg_sys); setTextColor(0xFFFFB3B0.toInt())
                    textSize = 13.5f
                    setGravity(Gravity.CENTER)
                }
            }
        }
    }

    /** Repinta todo el log de mensajes y vuelve a poner el dock al final. */
    internal fun renderMessages(inst: Instance) {
        val dock = inst.dock
        // The dock is detached and re-added last. It keeps its children (chips, event notice, vote
        // box) across the repaint.
        inst.msgsBox.removeView(dock)
        inst.msgsBox.removeAllViews()
        for (m in AlbertStore.displayLog) {
            inst.msgsBox.addView(bubbleView(inst.activity, m.role, m.text))
        }
        inst.msgsBox.addView(dock, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        scrollToBottom(inst)
    }

    internal fun scrollToBottom(inst: Instance) {
        inst.msgsScroll.post { inst.msgsScroll.fullScroll(View.FOCUS_DOWN) }
    }

    private fun addDisplay(inst: Instance?, role: AlbertStore.Role, text: String): TextView? {
        // The message is logged even when the panel is closed. It is then shown on the next
        // renderMessages. Returns null in that case.
        AlbertStore.displayLog += AlbertStore.Msg(role, text)
        if (inst == null) return null
        val v = bubbleView(inst.activity, role, text)
        // Inserting at the dock's index keeps the dock as the last child, below every message.
        inst.msgsBox.addView(v, inst.msgsBox.indexOfChild(inst.dock))
        scrollToBottom(inst)
        return v
    }

    private fun sysMsg(inst: Instance, text: String) { addDisplay(inst, AlbertStore.Role.SYS, text) }

    private fun greet(inst: Instance) {
        greeted = true
        addDisplay(inst, AlbertStore.Role.ALBERT, GREET)
        AlbertStore.hist += "assistant" to GREET
        AlbertStore.touchActivity()
    }

    internal fun showNote(inst: Instance, t: String) {
        inst.note.text = t
        inst.note.visibility = View.VISIBLE
    }

    internal fun hideNote(inst: Instance) {
        inst.note.visibility = View.GONE
        inst.note.text = ""
    }

    // ── Chips (opciones) ──

    /** Botones de opciones bajo el último mensaje; al tocar uno se deshabilitan todos. */
    private fun showChips(inst: Instance, labels: List<String>, onPick: (Int) -> Unit, keep: Boolean = false) {
        // Only one chip set exists at a time. Showing a new set removes the previous one,
        // including a set added just before, unless keep adds these chips to it.
        val kept = if (keep) inst.chipsBox else null
        if (kept == null) clearChips(inst)
        val box = kept ?: LinearLayout(inst.activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dpOf(inst.activity, 10f), 0, 0)
        }
        labels.forEachIndexed { i, label ->
            box.addView(Button(inst.activity).apply {
                text = label
                setTextColor(0xFFF8F8FA.toInt())
                textSize = 14f
                typeface = Typeface.DEFAULT_BOLD
                setBackgroundResource(R.drawable.bg_alb_chip)
                setPadding(dpOf(inst.activity, 14f), dpOf(inst.activity, 9f), dpOf(inst.activity, 14f), dpOf(inst.activity, 9f))
                setOnClickListener {
                    cancelEvCard()   // un botón nuevo cancela el aviso de evento pendiente
                    // Bloquear interacción tras click (una sola acción por chip set).
                    childrenRecursiveButtons(box).forEach { b -> b.isEnabled = false }
                    onPick(i)
                }
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dpOf(inst.activity, 8f) }
            })
        }
        if (kept == null) {
            inst.chipsBox = box
            inst.dock.addView(box, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        scrollToBottom(inst)
    }

    private fun childrenRecursiveButtons(v: View): List<Button> {
        val out = mutableListOf<Button>()
        if (v is Button) out += v
        if (v is ViewGroup) for (i in 0 until v.childCount) out += childrenRecursiveButtons(v.getChildAt(i))
        return out
    }

    private fun clearChips(inst: Instance) {
        inst.chipsBox?.let { inst.dock.removeView(it) }
        inst.chipsBox = null
    }

    // ── Aviso de evento: se muestra una vez por sesión, antes de abrir la
    // primera señal por evento, salvo que se haya pedido «No volver a mostrar».

    /** Tarjeta del aviso: la usan el Dialog (teléfono) y el recuadro in-chat (TV). */
    private fun buildCardView(ctx: Context, onOk: () -> Unit, onNever: () -> Unit): View {
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundResource(R.drawable.bg_ev_card)
            setPadding(dpOf(ctx, 16f), dpOf(ctx, 20f), dpOf(ctx, 16f), dpOf(ctx, 20f))
        }
        card.addView(TextView(ctx).apply {
            text = "Al abrir el video te aparecerán dos botones."
            setTextColor(0xFFF8F8FA.toInt()); textSize = 22f; typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        fun row(presiona: String, chipText: String, chipBg: Int, tail: String) {
            val box = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                setPadding(0, dpOf(ctx, 14f), 0, 0)
            }
            box.addView(TextView(ctx).apply { text = presiona; setTextColor(0xFFD8D8DE.toInt()); textSize = 18f; gravity = Gravity.CENTER })
            box.addView(TextView(ctx).apply {
                text = chipText; setTextColor(Color.WHITE); textSize = 17f; typeface = Typeface.DEFAULT_BOLD
                setBackgroundResource(chipBg)
                setPadding(dpOf(ctx, 20f), dpOf(ctx, 11f), dpOf(ctx, 20f), dpOf(ctx, 11f))
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dpOf(ctx, 8f); bottomMargin = dpOf(ctx, 8f)
            })
            box.addView(TextView(ctx).apply { text = tail; setTextColor(0xFFD8D8DE.toInt()); textSize = 18f; gravity = Gravity.CENTER })
            card.addView(box, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        row("Presiona", "Evento Correcto", R.drawable.bg_ev_yes, "si es el evento que pediste.")
        row("Presiona", "Evento Incorrecto", R.drawable.bg_ev_no, "si no lo es.")
        card.addView(TextView(ctx).apply {
            text = "Al presionar incorrecto saltará al siguiente canal que sea más probable que transmita ese evento."
            setTextColor(0xFFD8D8DE.toInt()); textSize = 18f; gravity = Gravity.CENTER
            setPadding(0, dpOf(ctx, 14f), 0, 0)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val btns = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, dpOf(ctx, 20f), 0, 0)
        }
        btns.addView(Button(ctx).apply {
            text = "Entendido"; setTextColor(Color.WHITE); textSize = 17f; typeface = Typeface.DEFAULT_BOLD
            setBackgroundResource(R.drawable.bg_ev_ok)
            setPadding(dpOf(ctx, 28f), dpOf(ctx, 12f), dpOf(ctx, 28f), dpOf(ctx, 12f))
            setOnClickListener { onOk() }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        btns.addView(TextView(ctx).apply {
            text = SpannableStringBuilder("No volver a mostrar").apply {
                setSpan(UnderlineSpan(), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            setTextColor(0xFFA3A3AD.toInt()); textSize = 14.5f; gravity = Gravity.CENTER
            isClickable = true; isFocusable = true; setPadding(dpOf(ctx, 6f), dpOf(ctx, 10f), dpOf(ctx, 6f), dpOf(ctx, 4f))
            setOnClickListener { onNever() }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        card.addView(btns, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return card
    }

    // Aviso de confirmación de evento. Teléfono: se cierra el panel y el aviso
    // es un Dialog. TV: el aviso entra al chat, bajo la respuesta.
    private fun showEvCard(activity: Activity, start: () -> Unit) {
        // pendingStart is set before either branch. On TV with the panel closed, the action waits
        // until show() rebuilds the notice.
        pendingStart = start
        if (!UiScale.isHandset(activity)) {
            instance?.let { buildCardIntoDock(it) }
            return
        }
        // On a phone the panel is closed before the Dialog appears, so the notice is shown over
        // the app.
        close()
        val dlg = Dialog(activity)
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val card = buildCardView(activity, onOk = EvCardDismissAction(dlg), onNever = EvCardNoAvisoAction(activity, dlg))
        dlg.setContentView(FrameLayout(activity).apply {
            setPadding(dpOf(activity, 24f), dpOf(activity, 24f), dpOf(activity, 24f), dpOf(activity, 24f))
            addView(card, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        })
        dlg.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dlg.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Cancelling (Back or touch outside) drops the deferred action. Only Entendido and «No
        // volver a mostrar» run it.
        dlg.setOnCancelListener { pendingStart = null }
        // The identity check stops an older dialog's dismissal from clearing a newer one.
        dlg.setOnDismissListener { if (cardDialog === dlg) cardDialog = null }
        cardDialog = dlg
        dlg.show()
    }

    /** TV: recuadro in-chat (se agrega bajo la última respuesta). */
    private fun buildCardIntoDock(inst: Instance) {
        removeCardFromDock(inst)
        val card = buildCardView(inst.activity,
            onOk = AlbCardAcceptAction,
            onNever = AlbCardNoAvisoAction(inst))
        inst.cardView = card
        inst.dock.addView(card, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dpOf(inst.activity, 10f) })
        scrollToBottom(inst)
    }
    private fun removeCardFromDock(inst: Instance) {
        inst.cardView?.let { inst.dock.removeView(it) }; inst.cardView = null
    }
    /** Aviso aceptado: quita la tarjeta o el Dialog y arranca la acción diferida. */
    internal fun acceptEvCard() {
        // pendingStart is taken and cleared before anything else. The action itself calls close(),
        // and it must not run twice.
        val start = pendingStart; pendingStart = null
        instance?.let { removeCardFromDock(it) }
        cardDialog?.let { if (it.isShowing) it.dismiss() }; cardDialog = null
        start?.invoke()
    }
    /** Descarta el aviso pendiente sin arrancar la acción diferida. */
    fun cancelEvCard() {
        pendingStart = null
        instance?.let { removeCardFromDock(it) }
        cardDialog?.let { if (it.isShowing) it.dismiss() }; cardDialog = null
    }

    // ── Recuadro de votación (solo en el reproductor). ──
    private fun renderVote(inst: Instance) {
        if (!inst.inPlayer) return
        val sess = AlbertStore.nowSession
        if (sess == null) {
            inst.voteBox?.let { inst.dock.removeView(it) }
            // With no armed session the vote box is removed. Otherwise it is built once and only
            // its label is updated.
            inst.voteBox = null; inst.voteLabel = null
            return
        }
        val ctx = inst.activity
        if (inst.voteBox == null) {
            val box = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_vote_box)
                setPadding(dpOf(ctx, 12f), dpOf(ctx, 12f), dpOf(ctx, 12f), dpOf(ctx, 12f))
            }
            val label = TextView(ctx).apply {
                setTextColor(0xFFF8F8FA.toInt()); textSize = 14f; gravity = Gravity.CENTER
            }
            box.addView(label, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                setPadding(0, dpOf(ctx, 9f), 0, 0)
            }
            row.addView(Button(ctx).apply {
                text = "Evento Correcto"; setTextColor(Color.WHITE); textSize = 15.5f
                typeface = Typeface.DEFAULT_BOLD; setBackgroundResource(R.drawable.bg_ev_yes)
                setPadding(dpOf(ctx, 18f), dpOf(ctx, 12f), dpOf(ctx, 18f), dpOf(ctx, 12f))
                setOnClickListener { albConfirm() }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            row.addView(Button(ctx).apply {
                text = "Evento Incorrecto"; setTextColor(Color.WHITE); textSize = 15.5f
                typeface = Typeface.DEFAULT_BOLD; setBackgroundResource(R.drawable.bg_ev_no)
                setPadding(dpOf(ctx, 18f), dpOf(ctx, 12f), dpOf(ctx, 18f), dpOf(ctx, 12f))
                setOnClickListener { albSkip() }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dpOf(ctx, 10f)
            })
            box.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            inst.voteBox = box
            inst.voteLabel = label
            inst.dock.addView(box, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dpOf(ctx, 10f) })
        }
        val cur = sess.current
        inst.voteLabel?.text = "Albert te puso: ${sess.label}" + if (cur != null) " · ${cur.name}" else ""
        scrollToBottom(inst)
    }
    /** Re-renderiza el recuadro de votación del panel. */
    private fun refreshVoteUi() { instance?.let { renderVote(it) } }

    /** La sesión de evento quedó sin armar: refresca el recuadro y avisa al reproductor. */
    fun onSessionDisarmed() {
        refreshVoteUi()
        AlbertPlayer.onSessionGone()
    }

    // ── Texto visible vs. órdenes del protocolo ──

    /** ¿El texto acumulado todavía puede ser una orden del protocolo (prefijo de
     *  un marcador, o arranca con él)? Vacío cuenta como protocolo. */
    internal fun isProtocolish(answer: String): Boolean {
        // Worked example: "PON" is a prefix of "PONER_CANAL:", so it counts as protocol. "EVENTO:
        // Real Madrid" starts with a marker, so it also counts. "Hola" is neither. Blank text
        // returns true, which keeps the placeholder up before the first token arrives.
        val a = answer.trimStart()
        if (a.isEmpty()) return true
        return PROTOCOL_PREFIXES.any { it.startsWith(a) || a.startsWith(it) }
    }

    private val ORDER_STARTS = listOf("\nPONER_CANAL:", "\nEVENTO:", "\nEVENTO_INFO:", "\nPONER_PELICULA:")

    /** Corta el texto en el primer marcador de orden y devuelve lo visible. */
    internal fun visiblePart(partial: String): String {
        var cut = -1
        for (s in ORDER_STARTS) { val i = partial.indexOf(s); if (i >= 0 && (cut < 0 || i < cut)) cut = i }
        return if (cut >= 0) partial.substring(0, cut).trimEnd() else partial
    }

    private fun stripOrderLines(text: String): String = text.lines()
        .filter { line ->
            val t = line.trimStart()
            !ORDER_STARTS.any { t.startsWith(it.trimStart()) } &&
                !t.startsWith("PONER_CANAL:") && !t.startsWith("EVENTO:") &&
                !t.startsWith("EVENTO_INFO:") && !t.startsWith("PONER_PELICULA:")
        }.joinToString("\n").trim()

    /** ¿El mensaje pide PONER algo? Verbos de puesta, «quiero ver»/«quiero mirar»,
     *  o una consulta de evento reconocible (equipo / competición / pelea / UFC). */
    private fun esPuesta(text: String): Boolean {
        val t = text.trim().lowercase()
        // The regex is anchored only at the start, with no word boundary after it. The regex sees
        // lowercase text, while evQueryInfo gets the original text.
        if (PUESTA_START.containsMatchIn(t)) return true
        if (t.contains("quiero ver") || t.contains("quiero mirar")) return true
        val qi = AlbertEvents.evQueryInfo(text)
        return qi.team != null || qi.comp != null || qi.pelea || qi.ufc
    }

    // ── Submit ──

    private fun submit(inst: Instance): Boolean {
        val text = inst.input.text?.toString()?.trim().orEmpty()
        // Returns false on empty input or while a turn is in flight. The editor listener still
        // reports the action as handled.
        if (text.isEmpty() || inst.busy) return false
        cancelEvCard()

        // Con una sesión de evento armada, las frases de confirmar/rechazar
        // equivalen a los botones «Evento Correcto/Incorrecto».
        if (AlbertStore.nowSession != null && AlbertEvents.isConfirmPhrase(text)) {
            inst.input.text?.clear(); userSay(text); albConfirm(); return true
        }
        if (AlbertStore.nowSession != null && AlbertEvents.isRejectionPhrase(text)) {
            inst.input.text?.clear(); userSay(text); albSkip(); return true
        }

        inst.busy = true
        inst.sendBtn.isEnabled = false
        inst.input.isEnabled = false
        hideNote(inst)

        // Turno de películas: pedido de peli, o aceptación dentro de un contexto VOD.
        val peliTurn = AlbertVod.esPeli(text)
        // A VOD turn is either a movie request or an acceptance while a VOD context is open. Any
        // other turn clears vodContext.
        val vodTurn = peliTurn || (AlbertStore.vodContext && AlbertVod.esAceptacion(text))
        AlbertStore.vodContext = vodTurn
        pendingVodTurn = vodTurn
        userSay(text)
        inst.input.text?.clear()
        AlbertStore.curMid = AlbertStore.newMsgId()
        // outIdx is read before the placeholder is added, so it is the placeholder's index in
        // displayLog. SubmitWorker keeps that entry and looks its index up again for
        // removeOutBubble and handleAnswer, since lines above it can be removed meanwhile.
        val outIdx = AlbertStore.displayLog.size
        val outView = addDisplay(inst, AlbertStore.Role.ALBERT, "")
        outView?.text = "Un momento…"

        val ctx = inst.activity
        val systemPrompt = AlbertStore.systemPrompt(ctx)
        // The copy is taken after userSay, so it includes this message. Later changes to hist do
        // not affect the request already in flight.
        val snapshotHist = ArrayList(AlbertStore.hist)
        val token = if (AppData.demoMode) "" else (SessionStore.load(ctx)?.token?.takeIf { it.isNotBlank() } ?: "")
        val convId = AlbertStore.convId
        val mid = AlbertStore.curMid
        // Movie turns are never sent as channel or event requests, even if they start with a
        // placing verb.
        val isPuesta = esPuesta(text) && !peliTurn
        val orderHandled = AtomicBoolean(false)

        // El turno entero (stream, orden temprana, un reintento y el mensaje de fallo) corre en
        // SubmitWorker.
        Bg.run(SubmitWorker(systemPrompt, snapshotHist, token, convId, mid, isPuesta, orderHandled,
            inst, text, AlbertStore.displayLog[outIdx], outView))
        return true
    }

    /** Quita la burbuja provisional (si sigue siendo de Albert) y repinta. */
    private fun removeOutBubble(inst: Instance, outIdx: Int, outView: TextView?) {
        // The log entry is removed only if it still exists and is still Albert's. Then the whole
        // view is repainted from the log.
        if (outIdx < AlbertStore.displayLog.size && AlbertStore.displayLog[outIdx].role == AlbertStore.Role.ALBERT) {
            AlbertStore.displayLog.removeAt(outIdx)
        }
        outView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        renderMessages(inst)
    }

    internal fun handleAnswer(inst: Instance, answer: String, userText: String, outIdx: Int, outView: TextView?) {
        // The regexes are not anchored, so a marker anywhere in the answer matches. The capture
        // holds the rest of that one line. When several markers are present, the if-chain decides
        // priority: EVENTO_INFO, then EVENTO, then PONER_PELICULA, then PONER_CANAL.
        val mEvInfo = Regex("EVENTO_INFO:\\s*(.+)").find(answer)
        val mEv = Regex("EVENTO:\\s*(.+)").find(answer)
        val mPeli = Regex("PONER_PELICULA:\\s*(.+)").find(answer)
        val mCanal = Regex("PONER_CANAL:\\s*(.+)").find(answer)
        if (mEvInfo != null) {
            removeOutBubble(inst, outIdx, outView)
            handleEventOrder(inst, mEvInfo.groupValues[1].trim(), userText, false, null) // solo informa, no sintoniza
        } else if (mEv != null) {
            removeOutBubble(inst, outIdx, outView)
            handleEventOrder(inst, mEv.groupValues[1].trim(), userText, true, null)
        } else if (mPeli != null) {
            // El modelo eligió una peli/serie.
            removeOutBubble(inst, outIdx, outView)
            handleMovieOrder(inst, mPeli.groupValues[1].trim())
        } else if (mCanal != null) {
            removeOutBubble(inst, outIdx, outView)
            // Turno de pelis: el PONER_CANAL se trata como título de película.
            if (pendingVodTurn) { handleMovieOrder(inst, mCanal.groupValues[1].trim()); return }
            // Consulta de evento → se busca como evento con el texto del USUARIO;
            // si no hay evento, se resuelve el canal que pidió el modelo.
            val qi = AlbertEvents.evQueryInfo(userText)
            val esConsulta = qi.team != null || qi.comp != null || qi.pelea || qi.ufc
            if (!esConsulta) { handlePlayOrder(inst, mCanal.groupValues[1].trim(), userText) }
            else {
                // The event is searched with the user's own words. onNone routes a no-event result
                // to the channel the model asked for, so the user never sees the "no event"
                // message in this path.
                handleEventOrder(inst, userText, userText, true, HandleAnswerAction(inst, mCanal, userText))
            }
        } else {
            // No marker was found, so the answer is plain text. Stray order lines are removed
            // before it is shown and stored. If nothing is left, the placeholder is replaced by a
            // fixed reply.
            val clean = stripOrderLines(answer)
            if (clean.isBlank()) {
                removeOutBubble(inst, outIdx, outView)
                sayAsAlbert("Eso todavía no lo puedo poner desde la app. Pídeme un canal, un evento o una película y te lo pongo enseguida.")
            } else {
                // The placeholder's log entry is rewritten in place so that a later renderMessages
                // shows the final text. The guard covers the log having shrunk below outIdx.
                if (outIdx < AlbertStore.displayLog.size) AlbertStore.displayLog[outIdx] = AlbertStore.Msg(AlbertStore.Role.ALBERT, clean)
                outView?.text = clean
                AlbertStore.hist += "assistant" to clean
                scrollToBottom(inst)
            }
        }
    }

    // ── Cambio de canal ──

    internal fun handlePlayOrder(inst: Instance, queryIn: String, userText: String?) {
        // Si el usuario pidió otro país, o un tema que el modelo no recogió,
        // se busca con el texto del usuario.
        var queryText = queryIn
        // The user's text wins when they named a different country, or a theme the model dropped.
        // Example: the user says "noticias de México" and the model sends "noticias", so the
        // search uses the user's text.
        if (userText != null) {
            val (uTheme, uCountry) = AlbertLogic.detectThemeCountry(userText)
            val (qTheme, qCountry) = AlbertLogic.detectThemeCountry(queryText)
            if ((uCountry != null && qCountry != uCountry) || (uTheme != null && qTheme == null)) queryText = userText
        }

        val master = AlbertLogic.masterSnapshot()
        // The channel list is not loaded yet. A placeholder is shown and resolution is retried
        // after loading. If the panel has closed by then, the request is dropped.
        if (master.isEmpty()) {
            val t = addDisplay(inst, AlbertStore.Role.ALBERT, "Un momento, estoy cargando los canales…")
            // This is the placeholder's entry, taken right after adding it; HandlePlayOrderCallback removes it.
            val typingMsg = AlbertStore.displayLog.last()
            AppData.ensureLiveCatalog(inst.activity,
                HandlePlayOrderCallback(typingMsg, t, queryText))
            return
        }
        resolvePlayOrder(inst, queryText)                 // ya hay lista → directo
    }

    internal fun resolvePlayOrder(inst: Instance, queryText: String) {
        val master = AlbertLogic.masterSnapshot()
        when (val r = AlbertLogic.resolveChannel(queryText, master)) {
            is AlbertLogic.ResolveResult.Tune -> tuneChannel(inst, r.ch)
            is AlbertLogic.ResolveResult.Options -> showOptions(inst, r.list, queryText)
            is AlbertLogic.ResolveResult.None -> vodFallbackOrChannelNone(inst, queryText)
        }
    }

    internal fun tuneChannel(inst: Instance, ch: AlbertLogic.AlbCh) {
        AlbertStore.disarmSession()
        // The line is logged before close(), so it appears when the panel is reopened.
        sayAsAlbert("Te puse «${ch.name}» (canal ${ch.number}). ¡A disfrutar!")
        val activity = inst.activity
        close()
        PlayerActivity.open(activity, ch.streamId)
    }

    private fun showOptions(inst: Instance, list: List<AlbertLogic.AlbCh>, queryText: String) {
        sayAsAlbert("Encontré varios canales para «$queryText». Toca el que quieres poner:")
        // Uses the live instance. If the panel closed in between, the message is logged but no
        // chips appear.
        val cur = instance ?: return
        showChips(cur, list.map { it.name }, ChannelOptionAction(list, cur))
    }

    // ── Películas / series (PONER_PELICULA) ──

    private fun handleMovieOrder(inst: Instance, queryText: String) {
        AlbertStore.disarmSession()
        if (AppData.vodMovies.isEmpty() && AppData.seriesAll.isEmpty()) {
            val t = addDisplay(inst, AlbertStore.Role.ALBERT, "Un momento, estoy buscando en las películas…")
            val typingMsg = AlbertStore.displayLog.last()
            AppData.ensureVodCatalog(inst.activity, HandleMovieOrderCallback(typingMsg, t, queryText))
            return
        }
        resolveMovieOrder(inst, queryText)
    }

    internal fun resolveMovieOrder(inst: Instance, queryText: String) {
        when (val r = AlbertVod.resolve(queryText, AppData.vodMovies, AppData.seriesAll)) {
            is AlbertVod.Result.Play -> tuneMovie(inst, r.movie)
            is AlbertVod.Result.Open -> openSeries(inst, r.series)
            is AlbertVod.Result.Options -> showVodOptions(inst, queryText, r.list)
            AlbertVod.Result.None -> sayAsAlbert("No encontré «$queryText» entre las películas y series del catálogo. Pídeme una recomendación («recomiéndame algo de terror», «una comedia para ver en familia») y te enseño las que sí tenemos.")
        }
    }

    internal fun tuneMovie(inst: Instance, movie: VodItem) {
        AlbertStore.disarmSession()
        AlbertStore.vodContext = false
        val activity = inst.activity
        if (AppData.demoMode) {
            sayAsAlbert("Te puse «${movie.name}». ¡A disfrutar!")
            close()
            // Demo mode plays from DemoData and needs no panel client.
            PlayerActivity.openTracked(activity, DemoData.demoPlayUrl(movie.streamId), movie.name, movie.toTracked())
            return
        }
        val client = AppData.panelClient(activity)
        // Without a client the panel stays open and nothing is played.
        if (client == null) {
            sayAsAlbert("No he podido abrir «${movie.name}» ahora mismo. Inténtalo de nuevo en un momento.")
            return
        }
        val url = client.vodStreamUrl(movie.streamId, movie.extension)
        sayAsAlbert("Te puse «${movie.name}». ¡A disfrutar!")
        close()
        PlayerActivity.openTracked(activity, url, movie.name, movie.toTracked())
    }

    internal fun openSeries(inst: Instance, series: SeriesItem) {
        AlbertStore.disarmSession()
        AlbertStore.vodContext = false
        sayAsAlbert("Te abrí «${series.name}»: elige el episodio que quieres ver.")
        val activity = inst.activity
        close()
        val intent = Intent(activity, SeriesDetailActivity::class.java).apply {
            putExtra("series_id", series.seriesId)
            putExtra("title", series.name)
            putExtra("cover", series.coverUrl)
            putExtra("year", series.year)
            putExtra("rating", series.rating)
        }
        activity.startActivity(intent)
    }

    internal fun showVodOptions(
        inst: Instance, queryText: String, list: List<AlbertVod.Entry>,
        intro: String = "Encontré varios títulos para «$queryText». Toca el que quieres ver:"
    ) {
        sayAsAlbert(intro)
        val cur = instance ?: return
        showChips(cur, list.map { it.name + if (it.isSeries) " · serie" else "" }, VodOptionSelect(list, cur))
    }

    // Sin canal: se carga el catálogo VOD y se intenta como película.
    private fun vodFallbackOrChannelNone(inst: Instance, queryText: String) {
        // No channel matched, so the request is retried as a title. VodFallback says so when
        // neither a channel nor a title is found, and only if the panel is still open.
        AppData.ensureVodCatalog(inst.activity, VodFallback(queryText))
    }

    // ── Eventos ──

    private fun handleEventOrder(
        inst: Instance, queryIn: String, userText: String?, wantTune: Boolean,
        onNone: (() -> Unit)?
    ) {
        // Si el usuario nombró otro equipo, una competición o una pelea que el
        // modelo no recogió, se busca con el texto del usuario.
        var queryText = queryIn
        // Same rule as for channels: the user's text replaces the query when they named another
        // team, or a competition or fight the model left out.
        if (userText != null) {
            val qi = AlbertEvents.evQueryInfo(queryText)
            val ui = AlbertEvents.evQueryInfo(userText)
            if ((ui.team != null && qi.team != ui.team) ||
                (ui.comp != null && qi.comp == null) ||
                ((ui.pelea || ui.ufc) && !qi.pelea && !qi.ufc)) {
                queryText = userText
            }
        }
        val typing = addDisplay(inst, AlbertStore.Role.ALBERT, "Revisando los eventos de hoy…")
        val typingMsg = AlbertStore.displayLog.last()

        if (AlbertLogic.masterSnapshot().isEmpty()) {
            // The proceed step runs even if the panel has closed, and its UI step checks instance.
            AppData.ensureLiveCatalog(inst.activity,
                HandleEventOrderCallback(typingMsg, typing, queryText, onNone, wantTune))
            return
        }
        handleEventOrderProceed(typingMsg, typing, queryText, onNone, wantTune)
    }

    /** Arma los eventos de hoy fuera del hilo de UI y busca en ellos (HandleEventProceedAction). */
    internal fun handleEventOrderProceed(
        typingMsg: AlbertStore.Msg, typing: TextView?, queryText: String,
        onNone: (() -> Unit)?, wantTune: Boolean
    ) {
        Bg.run {
            // Runs on the background thread before fixtures are built from the current time.
            AlbertStore.fetchVoteCounts(800L)
            val fixtures = AlbertEvents.buildFixtures(AlbertLogic.dailySnapshot(), System.currentTimeMillis())
            Bg.ui(HandleEventProceedAction(typingMsg, typing, fixtures, queryText, onNone, wantTune))
        }
    }

    internal fun handleEventResult(inst: Instance, res: AlbertEvents.EvResult, wantTune: Boolean) {
        when (res) {
            is AlbertEvents.EvResult.Match -> {
                val list = res.list
                if (list.size == 1) {
                    evOutcome(inst, list[0], wantTune, res.suggestions)
                    return
                }
                // With several matches and exactly one live, that one is tuned. The first "future"
                // match is mentioned in the same message. Otherwise the user picks from chips.
                val live = list.filter { it.state == "live" }
                if (wantTune && live.size == 1) {
                    val fx = live[0]
                    val fut = list.filter { it !== fx && it.state == "future" }
                    val note = if (fut.isNotEmpty()) {
                        " Y a las " + AlbertEvents.fmtTime(fut[0].startMs ?: 0L) +
                            ", hora del Pacífico de Estados Unidos viene el " + fut[0].label + "."
                    } else ""
                    tuneFixture(inst, fx, false, note)
                    return
                }
                sayAsAlbert("Hay varios eventos para eso hoy. Toca el que quieres ver:")
                showFixtureChips(inst, list, wantTune)
            }
            is AlbertEvents.EvResult.Alt -> {
                sayAsAlbert("Hoy no hay UFC en la cartelera de eventos. Lo que sí hay de pelea es boxeo:")
                showFixtureChips(inst, res.list, true)
            }
            is AlbertEvents.EvResult.None -> {
                // A team message takes precedence over a competition message.
                val info = res.info
                val team = info.team
                val comp = info.comp
                if (team != null) {
                    sayAsAlbert("Hoy no juega el " + AlbertEvents.teamLabel(team) + ": no está en los eventos del día.")
                } else if (comp != null) {
                    sayAsAlbert("Hoy no hay " + AlbertEvents.compLabel(comp) + " en los eventos del día.")
                } else {
                    sayAsAlbert("No encontré ese evento en la cartelera de hoy.")
                }
                if (res.suggestions.isNotEmpty()) {
                    sayAsAlbert("Lo más destacado de hoy:")
                    showFixtureChips(inst, res.suggestions, true)
                } else {
                    sayAsAlbert("Si quieres, dime un canal por su nombre (por ejemplo «pon ESPN Deportes») y te lo pongo.")
                }
            }
        }
    }

    internal fun evOutcome(
        inst: Instance, fx: AlbertEvents.AlbFixture, wantTune: Boolean,
        sugg: List<AlbertEvents.AlbFixture>?
    ) {
        // Any state other than "live" or "future" is treated as finished. A null startMs is
        // formatted as 0.
        when (fx.state) {
            "live" -> {
                if (wantTune) {
                    tuneFixture(inst, fx, false, "")
                    return
                }
                sayAsAlbert("El " + fx.label + compSuffix(fx) + " está jugando ahora mismo: lo está pasando " +
                    viaName(fx) + "." + othersText(fx))
                // showCarrierChip adds its chip to this one's set, so both are offered.
                showActionChip(inst, "Ponerlo ahora", EvOutcomeTuneLiveAction(inst, fx))
                // The carrier chip is skipped when its channel is the same stream as the first
                // ordered variant.
                showCarrierChip(inst, carrierOf(fx), orderedOf(inst, fx).firstOrNull()?.ch?.streamId?.toString(), keep = true)
            }
            "future" -> {
                sayAsAlbert("El " + fx.label + compSuffix(fx) + " es hoy a las " +
                    AlbertEvents.fmtTime(fx.startMs ?: 0L) +
                    ", hora del Pacífico de Estados Unidos y lo pasa " + viaName(fx) +
                    ". Todavía no empieza; si quieres, te abro el canal desde ya." + othersText(fx))
                showActionChip(inst, "Abrir el canal ahora", EvOutcomeTuneFutureAction(inst, fx))
                showCarrierChip(inst, carrierOf(fx), orderedOf(inst, fx).firstOrNull()?.ch?.streamId?.toString(), keep = true)
            }
            else -> {
                sayAsAlbert("El " + fx.label + " de hoy ya terminó (empezó a las " +
                    AlbertEvents.fmtTime(fx.startMs ?: 0L) + ", hora del Pacífico de Estados Unidos).")
                if (!sugg.isNullOrEmpty()) {
                    sayAsAlbert("Esto otro sigue hoy:")
                    // The finished event itself is left out, and at most 5 suggestions are shown.
                    showFixtureChips(inst, sugg.filter { it !== fx }.take(5), true)
                }
            }
        }
    }

    private fun compSuffix(fx: AlbertEvents.AlbFixture): String =
        if (fx.comp.isNotEmpty()) " (" + AlbertEvents.compLabel(fx.comp) + ")" else ""

    /** Primer carrier (cadena) no vacío entre las señales del evento. */
    private fun carrierOf(fx: AlbertEvents.AlbFixture): String =
        fx.variants.firstOrNull { it.carrier.isNotEmpty() }?.carrier ?: ""

    private fun orderedOf(inst: Instance, fx: AlbertEvents.AlbFixture): List<AlbertEvents.AlbVariant> =
        AlbertEvents.orderVariants(fx, AlbertStore.rejectedFor(inst.activity, fx.key),
            AlbertStore.rejCounts, AlbertStore.confCounts)

    private fun viaName(fx: AlbertEvents.AlbFixture): String {
        val inst = instance
        // The votes and rejections ordering is only used while the panel is open. Otherwise the
        // raw variant order is used.
        val v = (if (inst != null) orderedOf(inst, fx) else fx.variants).firstOrNull() ?: return ""
        return if (v.carrier.isNotEmpty()) v.carrier else "su canal de evento (canal " + v.ch.number + ")"
    }

    /**
     * Carriers of every variant after the first, in raw order and without duplicates, capped at 3.
     * Example: [ESPN, ESPN, Fox, TUDN, Sky] gives " También lo pasan: ESPN, Fox, TUDN."
     */
    private fun othersText(fx: AlbertEvents.AlbFixture): String {
        val seen = LinkedHashSet<String>()
        for (v in fx.variants.drop(1)) {
            if (v.carrier.isNotEmpty()) seen.add(v.carrier)
        }
        return if (seen.isNotEmpty()) " También lo pasan: " + seen.take(3).joinToString(", ") + "." else ""
    }

    private fun showFixtureChips(inst: Instance, list: List<AlbertEvents.AlbFixture>, wantTune: Boolean) {
        val labels = list.map { fx ->
            fx.label + when (fx.state) {
                "live" -> " · en vivo"
                "future" -> " · " + AlbertEvents.fmtTime(fx.startMs ?: 0L)
                else -> " · ya terminó"
            }
        }
        showChips(inst, labels, FixtureChipAction(list, wantTune))
    }

    private fun showActionChip(inst: Instance, label: String, fn: () -> Unit, keep: Boolean = false) {
        showChips(inst, listOf(label), ActionChipClickAction(label, fn), keep)
    }

    internal fun tuneFixture(inst: Instance, fx: AlbertEvents.AlbFixture, warn: Boolean, note: String) {
        cancelEvCard()
        val ordered = orderedOf(inst, fx)
        // With no variant, nothing is said and nothing opens.
        val v = ordered.firstOrNull() ?: return
        val via = if (v.carrier.isNotEmpty()) " por " + v.carrier else " (canal " + v.ch.number + ")"
        val tail = if (warn) {
            " Ojo: el evento empieza a las " + AlbertEvents.fmtTime(fx.startMs ?: 0L) +
                ", hora del Pacífico de Estados Unidos."
        } else " ¡A disfrutar!"
        val msg = "Te puse el " + fx.label + via + "." + tail
        sayAsAlbert(msg + note)
        // The session stores the variants in the same order as `ordered`, with index 0 for the
        // channel being opened.
        val session = AlbertStore.Session(fx.key, fx.label, fx.comp, fx.startMs, carrierOf(fx),
            ordered.map { AlbertStore.VariantRef(it.ch.streamId.toString(), it.ch.name, it.carrier) }, 0)
        val activity = inst.activity
        // Arming and opening are deferred. Until the notice is accepted, no session exists and no
        // player opens.
        val start: () -> Unit = TuneFixtureStart(session, activity, v)
        // El aviso sale una vez por sesión, salvo «No volver a mostrar».
        if (!AlbertStore.evCardShown && !AlbertStore.noAviso(activity)) {
            AlbertStore.evCardShown = true
            showEvCard(activity, start)
            return
        }
        start()
    }

    /** Canal normal (no de evento) de la cadena indicada. */
    private fun carrierChannel(carrier: String): AlbertLogic.AlbCh? {
        // Only non-event channels are candidates. An empty carrier or an empty catalog gives null.
        if (carrier.isEmpty()) return null
        val master = AlbertLogic.masterSnapshot()
        if (master.isEmpty()) return null
        val pool = master.filter { !it.event }
        return AlbertEvents.carrierPick(carrier, pool)
    }

    /** Ofrece el canal de la cadena como botón, salvo que sea la señal excluida. */
    private fun showCarrierChip(inst: Instance, carrier: String, excludeId: String?, keep: Boolean = false): Boolean {
        if (carrier.isEmpty()) return false
        val ch = carrierChannel(carrier) ?: return false
        if (excludeId != null && ch.streamId.toString() == excludeId) return false
        showActionChip(inst, "El canal de $carrier", CarrierChipAction(ch, carrier, inst), keep)
        return true
    }

    // ── Confirmar / rechazar señal de evento ──

    private fun voteContext(): Context? = instance?.activity ?: AlbertPlayer.hostActivity()

    private fun siteToken(ctx: Context): String =
        if (AppData.demoMode) "" else (SessionStore.load(ctx)?.token?.takeIf { it.isNotBlank() } ?: "")

    /** Confirmar la señal actual como buena (botón Evento Correcto, o decirlo). */
    fun albConfirm() {
        val sess = AlbertStore.nowSession ?: return
        val cur = sess.current ?: return
        val ctx = voteContext() ?: return
        // The vote is stored locally first. The server call follows in the background with an
        // empty token in demo mode or when there is no session token.
        AlbertStore.addConfirmation(ctx, sess.fxKey, cur.id)
        val token = siteToken(ctx)
        Bg.run(AlbConfirmAction(token, AlbertStore.convId, sess, cur))
        val label = sess.label
        val name = cur.name
        AlbertStore.disarmSession()
        sayAsAlbert("¡Perfecto! Confirmado por ti: «$name» sí está dando el $label. Queda marcado como el canal bueno de este evento para los demás: a quien lo pida hoy, se lo pondré primero.")
        // On TV the panel closes only when it was opened from the player. On a phone the player
        // layer is hidden instead.
        if (!UiScale.isHandset(ctx)) {
            if (instance?.inPlayer == true) close()
        } else {
            AlbertPlayer.hideLayer()
        }
        refreshVoteUi()
    }

    /** Rechazar la señal actual e ir a la que sigue (botón Evento Incorrecto, o
     *  decirlo). Al agotar la cola se ofrece el canal de la cadena u otros
     *  eventos en vivo. */
    fun albSkip() {
        val sess = AlbertStore.nowSession ?: return
        val ctx = voteContext() ?: return
        val cur = sess.current
        if (cur == null) {
            AlbertStore.disarmSession(); onSessionDisarmed(); return
        }
        AlbertStore.addRejection(ctx, sess.fxKey, cur.id)
        val token = siteToken(ctx)
        Bg.run(AlbSkipAction(token, AlbertStore.convId, sess, cur))
        AlbertStore.bumpRejCount(sess.fxKey, cur.id)
        val ids = sess.variants.map { it.id }
        // A negative result means every variant has been rejected.
        val ni = AlbertEvents.nextIdx(ids, AlbertStore.rejectedFor(ctx, sess.fxKey), sess.idx)
        if (ni >= 0) {
            sess.idx = ni
            val target = sess.variants[ni]
            // Saltar de señal en el reproductor.
            AlbertStore.playerSkipHandler?.invoke(target.id.toIntOrNull() ?: -1)
            sayAsAlbert("Te lo cambié a otra señal del mismo evento: «${target.name}». Si esta tampoco es el evento, dímelo y sigo con la siguiente.")
            refreshVoteUi(); AlbertPlayer.refreshLayer()
            return
        }
        // Cola agotada.
        val label = sess.label
        val carrier = sess.carrier
        // total counts every variant in the session, including ones rejected earlier.
        val total = sess.variants.size
        val lastId = cur.id
        AlbertStore.disarmSession(); onSessionDisarmed()
        sayAsAlbert("Ya probamos las $total señales de «$label» y en ninguna era este evento. Yo no puedo ver dentro del vídeo para comprobar qué pasa cada canal: solo puedo saltar de señal cuando me lo dices, como acabamos de hacer.")
        val inst = instance
        // The carrier chip excludes the last signal tried. If no chip is shown, up to 5 other live
        // events are offered.
        val chipShown = inst != null && showCarrierChip(inst, carrier, lastId)
        if (!chipShown) {
            val fixtures = AlbertEvents.buildFixtures(AlbertLogic.dailySnapshot(), System.currentTimeMillis())
            val sugg = AlbertEvents.evSuggestions(fixtures)
                .filter { it.key != sess.fxKey && it.state == "live" }
            if (sugg.isNotEmpty() && inst != null) {
                sayAsAlbert("Esto otro está en vivo ahora mismo:")
                showFixtureChips(inst, sugg.take(5), true)
            } else {
                sayAsAlbert("Si quieres, dime un canal por su nombre (por ejemplo «pon ESPN Deportes») y te lo pongo.")
            }
        }
    }

    /** Raíz del panel: intercepta Atrás (al soltar) para cerrar. */
    class PanelRoot(context: Context) : FrameLayout(context) {
        var onBack: (() -> Unit)? = null

        override fun dispatchKeyEvent(event: KeyEvent): Boolean {
            // Only the release of Back is consumed. Key events reach this view only while focus is
            // inside the panel.
            if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                onBack?.invoke()
                return true
            }
            return super.dispatchKeyEvent(event)
        }
    }
}
