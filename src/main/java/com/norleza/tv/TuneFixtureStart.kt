/*
 * Arms the session and closes the panel before opening Albert in the player with v.ch.streamId.
 */
package com.norleza.tv

import android.app.Activity

internal class TuneFixtureStart(private val session: AlbertStore.Session, private val activity: Activity, private val v: AlbertEvents.AlbVariant) : () -> Unit {
    override fun invoke() { AlbertStore.armSession(session); AlbertPanel.close(); PlayerActivity.openAlbert(activity, v.ch.streamId) }
}
