package com.norleza.tv

    internal class CarrierChipAction(
        private val ch: AlbertLogic.AlbCh,
        private val carrier: String,
        private val inst: AlbertPanel.Instance
    ) : () -> Unit {
        override fun invoke() {
            // The session is disarmed and the panel notified before any channel switch.
            AlbertStore.disarmSession()
            AlbertPanel.onSessionDisarmed()
            val handler = AlbertStore.playerSkipHandler
            // Needs both the in-player flag and a registered skip handler. Otherwise a new player
            // is opened.
            if (AlbertPanel.instance?.inPlayer == true && handler != null) {
                // Already in the player: switch channel through its skip handler
                handler(ch.streamId)
                AlbertPanel.sayAsAlbert("Te puse el canal de $carrier: «${ch.name}» (canal ${ch.number}). Es el canal fijo de quien transmite el evento.")
                if (!UiScale.isHandset(inst.activity)) AlbertPanel.close()  // handsets keep the panel open
            } else {
                // Outside the player: close the panel, then open the player on the channel
                val activity = inst.activity
                AlbertPanel.sayAsAlbert("Te puse el canal de $carrier: «${ch.name}» (canal ${ch.number}). Es el canal fijo de quien transmite el evento.")
                AlbertPanel.close()
                PlayerActivity.open(activity, ch.streamId)
            }
        }
    }
