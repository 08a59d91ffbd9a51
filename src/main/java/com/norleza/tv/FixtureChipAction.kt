/*
 * Turns a chosen fixture index into an event outcome, passing wantTune through and null as the
 * last argument.
 */
package com.norleza.tv

    internal class FixtureChipAction(
        private val list: List<AlbertEvents.AlbFixture>,
        private val wantTune: Boolean
    ) : (Int) -> Unit {
        override fun invoke(idx: Int) {
            val fx = list[idx]
            AlbertPanel.userSay(fx.label)
            // Without a current panel instance, the click stops after the echo.
            val cur = AlbertPanel.instance ?: return
            AlbertPanel.evOutcome(cur, fx, wantTune, null)
        }
    }
