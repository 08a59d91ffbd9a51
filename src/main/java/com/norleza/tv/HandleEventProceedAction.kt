/*
 * Runs once the event fixtures are loaded: it clears the typing indicator, then searches the
 * fixtures for the query text and passes the result on.
 */
package com.norleza.tv

import android.view.ViewGroup
import android.widget.TextView

    internal class HandleEventProceedAction(
        private val typingMsg: AlbertStore.Msg,
        private val typing: TextView?,
        private val fixtures: List<AlbertEvents.AlbFixture>,
        private val queryText: String,
        private val onNone: (() -> Unit)?,
        private val wantTune: Boolean
    ) : () -> Unit {
        override fun invoke() {
            // Removes the typing entry by identity, wherever it now sits in the log; if it is
            // already gone, nothing changes.
            AlbertStore.displayLog.removeAll { it === typingMsg }
            (typing?.parent as? ViewGroup)?.removeView(typing)
            // The indicator is cleared even when no panel instance exists; only the reply is
            // skipped.
            val cur = AlbertPanel.instance ?: return
            if (fixtures.isEmpty()) {
                AlbertPanel.sayAsAlbert("Hoy no encuentro eventos en la cartelera del día.")
                return
            }
            val res = AlbertEvents.evSearch(queryText, fixtures)
            // A None result goes to onNone when one is given; otherwise every result, None
            // included, goes to handleEventResult.
            if (res is AlbertEvents.EvResult.None && onNone != null) onNone()
            else AlbertPanel.handleEventResult(cur, res, wantTune)
        }
    }
