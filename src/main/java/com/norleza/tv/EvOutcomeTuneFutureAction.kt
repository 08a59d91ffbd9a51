package com.norleza.tv

    internal class EvOutcomeTuneFutureAction(
        private val inst: AlbertPanel.Instance,
        private val fx: AlbertEvents.AlbFixture
    ) : () -> Unit {
        override fun invoke() {
            // An event still to come: tunes and warns of its start time.
            AlbertPanel.tuneFixture(inst, fx, true, "")
        }
    }
