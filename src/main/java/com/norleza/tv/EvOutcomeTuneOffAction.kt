package com.norleza.tv

    internal class EvOutcomeTuneOffAction(
        private val inst: AlbertPanel.Instance,
        private val fx: AlbertEvents.AlbFixture
    ) : () -> Unit {
        override fun invoke() {
            // Same fixture outcome as the tune-on action, with the flag false.
            AlbertPanel.tuneFixture(inst, fx, false, "")
        }
    }
