package com.norleza.tv

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.MediaController
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity

/**
 * Reproductor a pantalla completa con el VideoView de Android y su MediaController.
 *
 *   · EN VIVO: el canal queda en "Recientes" y las teclas numéricas sintonizan por número de
 *     canal, como un control remoto. Albert puede cambiar la señal aquí mismo.
 *   · PELÍCULA / CAPÍTULO: reanuda donde se quedó y guarda posición y duración mientras se ve
 *     y al salir, para "Continuar en ..." y las barras de progreso.
 */
class PlayerActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_STREAM_ID = "stream_id"
        private const val EXTRA_URL = "url"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_SECTION = "section"
        private const val EXTRA_CONTENT_ID = "content_id"
        private const val EXTRA_RESUME_MS = "resume_ms"

        /** Canal en vivo elegido por el usuario: termina la sesión de evento de Albert. */
        fun open(activity: Activity, streamId: Int) {
            AlbertPlayer.onExternalPlay(streamId)
            openAlbert(activity, streamId)
        }

        /** Canal que eligió Albert para la sesión de evento armada; la sesión sigue. */
        fun openAlbert(activity: Activity, streamId: Int) {
            activity.startActivity(Intent(activity, PlayerActivity::class.java).putExtra(EXTRA_STREAM_ID, streamId))
        }

        /** Película o capítulo: sube a "Recientes" de su sección y se reanuda donde se quedó. */
        fun openTracked(activity: Activity, url: String, title: String, tracked: TrackedPlay) {
            val resumeMs = RecentStore.beginWatch(activity, tracked)
            activity.startActivity(
                Intent(activity, PlayerActivity::class.java)
                    .putExtra(EXTRA_URL, url).putExtra(EXTRA_TITLE, title)
                    .putExtra(EXTRA_SECTION, tracked.section).putExtra(EXTRA_CONTENT_ID, tracked.contentId)
                    .putExtra(EXTRA_RESUME_MS, resumeMs)
            )
        }
    }

    private lateinit var video: VideoView
    private lateinit var tvTitle: TextView
    private lateinit var tvNumber: TextView
    private lateinit var tvMessage: TextView
    private val handler = Handler(Looper.getMainLooper())

    /** Canal en vivo en pantalla; 0 = película/capítulo. */
    private var channelId = 0
    /** Sección de RecentStore de la película/capítulo; null en vivo. */
    private var section: String? = null
    private var contentId = ""
    /** Dónde seguir al (re)abrir el video. */
    private var resumeMs = 0
    /** Número de canal que se está tecleando. */
    private var digits = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiScale.applyOrientation(this)
        setContentView(R.layout.activity_player)
        video = findViewById(R.id.videoView)
        tvTitle = findViewById(R.id.tvTitle)
        tvNumber = findViewById(R.id.tvNumber)
        tvMessage = findViewById(R.id.tvMessage)

        // El título se muestra y se oculta junto con los controles; Albert acomoda su capa.
        video.setMediaController(object : MediaController(this) {
            override fun show(timeout: Int) {
                super.show(timeout)
                tvTitle.visibility = View.VISIBLE
                AlbertPlayer.onControllerVisibility(View.VISIBLE)
            }
            override fun hide() {
                super.hide()
                tvTitle.visibility = View.GONE
                AlbertPlayer.onControllerVisibility(View.GONE)
            }
            // With the controls showing, keys go to their own window: the digits still tune.
            override fun dispatchKeyEvent(event: KeyEvent): Boolean =
                (event.action == KeyEvent.ACTION_DOWN && numberKey(event.keyCode)) || super.dispatchKeyEvent(event)
        })
        video.setOnPreparedListener { mp ->
            videoFrame(mp.videoWidth, mp.videoHeight)
            mp.setOnVideoSizeChangedListener { _, w, h -> videoFrame(w, h) }
        }
        // Returning true keeps the system's "can't play" dialog away; the message stays on screen.
        video.setOnErrorListener { _, _, _ -> showMessage("No se pudo reproducir este contenido."); true }

        AlbertPlayer.attach(this)

        val url = intent.getStringExtra(EXTRA_URL)
        if (url == null) { playChannel(intent.getIntExtra(EXTRA_STREAM_ID, 0)); return }
        section = intent.getStringExtra(EXTRA_SECTION)
        contentId = intent.getStringExtra(EXTRA_CONTENT_ID).orEmpty()
        resumeMs = intent.getLongExtra(EXTRA_RESUME_MS, 0L).toInt()
        tvTitle.text = intent.getStringExtra(EXTRA_TITLE)
        video.setVideoURI(Uri.parse(url))
    }

    /** Albert salta a otra señal del mismo evento sin salir del reproductor. */
    fun albertPlayStream(streamId: Int) = playChannel(streamId)

    /** Pone un canal en vivo en este mismo reproductor. */
    private fun playChannel(streamId: Int) {
        val url = if (AppData.demoMode) AppData.demoStreamUrls[streamId]
        else AppData.panelClient(this)?.streamUrl(streamId)
        if (url == null) { showMessage("Sin conexión con el panel."); return }
        channelId = streamId
        // La conexión de precarga se suelta antes de abrir la del reproductor.
        Preloader.cancel()
        val ch = AppData.orderedChannels.firstOrNull { it.streamId == streamId }
        ch?.let { RecentStore.recordChannel(this, it) }
        tvTitle.text = ch?.let { "${it.number} · ${it.name}" }.orEmpty()
        tvMessage.visibility = View.GONE
        video.setVideoURI(Uri.parse(url))
        video.start()
    }

    private fun showMessage(text: String) {
        tvMessage.text = text
        tvMessage.visibility = View.VISIBLE
    }

    /** The whole screen is the view: Albert's layer sits over the black band around the video. */
    private fun videoFrame(videoW: Int, videoH: Int) {
        val root = video.parent as View
        AlbertPlayer.onVideoFrame(root.width, root.height, videoW, videoH, 1f)
    }

    // Teclas numéricas en vivo: se junta el número como en un control remoto y, tras una pausa
    // corta, se sintoniza el canal con ese número.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        numberKey(keyCode) || super.onKeyDown(keyCode, event)

    private fun numberKey(keyCode: Int): Boolean {
        if (channelId == 0 || keyCode !in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9) return false
        digits += keyCode - KeyEvent.KEYCODE_0
        tvNumber.text = digits
        tvNumber.visibility = View.VISIBLE
        handler.removeCallbacks(tuneDigits)
        handler.postDelayed(tuneDigits, 1500L)
        return true
    }

    private val tuneDigits = Runnable {
        val number = digits.toIntOrNull() ?: 0
        digits = ""
        tvNumber.visibility = View.GONE
        val ch = AppData.orderedChannels.firstOrNull { it.number == number }
        when {
            ch == null -> Toast.makeText(this, "No hay canal $number.", Toast.LENGTH_SHORT).show()
            ch.streamId != channelId -> {
                // Un canal elegido por el usuario termina la sesión de evento de Albert.
                AlbertPlayer.onExternalPlay(ch.streamId)
                playChannel(ch.streamId)
            }
        }
    }

    private val saver = object : Runnable {
        override fun run() { savePosition(); handler.postDelayed(this, 10_000L) }
    }

    /** Position 0 and duration -1 (nothing prepared yet) are ignored by RecentStore.savePosition. */
    private fun savePosition() {
        val sec = section ?: return
        val pos = video.currentPosition
        if (pos > 0) resumeMs = pos
        RecentStore.savePosition(this, sec, contentId, pos.toLong(), video.duration.toLong())
    }

    override fun onResume() {
        super.onResume()
        // VideoView keeps a seek asked for before it is prepared; after a stop it reopens the
        // stream from 0, so the saved position is asked for again.
        if (resumeMs > 0 && !video.isPlaying) video.seekTo(resumeMs)
        video.start()
        if (section != null) handler.postDelayed(saver, 10_000L)
    }

    override fun onPause() {
        handler.removeCallbacks(saver)
        savePosition()
        super.onPause()
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        AlbertPlayer.detach(this)
        super.onDestroy()
    }
}
