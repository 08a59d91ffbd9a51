package com.norleza.tv

    internal class EvOutcomeTuneOnAction(
        private val inst: AlbertPanel.Instance,
        private val fx: AlbertEvents.AlbFixture
    ) : () -> Unit {
        override fun invoke() {
            // Differs from the tune-off action only in passing true.
            AlbertPanel.tuneFixture(inst, fx, true, "")
        }
    }
