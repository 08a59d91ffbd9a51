package com.norleza.tv

    internal class EvOutcomeTuneLiveAction(
        private val inst: AlbertPanel.Instance,
        private val fx: AlbertEvents.AlbFixture
    ) : () -> Unit {
        override fun invoke() {
            // A live event: tunes with no start-time warning.
            AlbertPanel.tuneFixture(inst, fx, false, "")
        }
    }
