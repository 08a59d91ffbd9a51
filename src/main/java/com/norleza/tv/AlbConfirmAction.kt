/*
 * Reports a vote to the "/confirmaciones" path, using the token, conv, session and variant
 * reference captured at construction.
 */
package com.norleza.tv

    internal class AlbConfirmAction(
        private val token: String,
        private val conv: String,
        private val sess: AlbertStore.Session,
        private val cur: AlbertStore.VariantRef
    ) : () -> Unit {
        override fun invoke() {
            AlbertClient.reportVote("/confirmaciones", token, conv, sess, cur)
        }
    }
