/*
 * Hands a matched play order on to AlbertPanel.handlePlayOrder along with the user's original
 * text.
 */
package com.norleza.tv

    internal class HandleAnswerAction(
        private val inst: AlbertPanel.Instance,
        private val mCanal: MatchResult,
        private val userText: String
    ) : () -> Unit {
        override fun invoke() {
            // The query is the first capture group of mCanal, trimmed, so the pattern must define
            // that group.
            AlbertPanel.handlePlayOrder(inst, mCanal.groupValues[1].trim(), userText)
        }
    }
