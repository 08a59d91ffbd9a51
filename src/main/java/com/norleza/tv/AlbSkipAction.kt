/*
 * Same as AlbConfirmAction, but the vote goes to the "/rechazos" path with the same captured
 * values.
 */
package com.norleza.tv

    internal class AlbSkipAction(
        private val token: String,
        private val conv: String,
        private val sess: AlbertStore.Session,
        private val cur: AlbertStore.VariantRef
    ) : () -> Unit {
        override fun invoke() {
            AlbertClient.reportVote("/rechazos", token, conv, sess, cur)
        }
    }
