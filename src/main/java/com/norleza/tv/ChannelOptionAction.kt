/*
 * Maps a picked option index to its channel, echoes the channel name as a user line, then tunes it
 * on the captured instance.
 */
package com.norleza.tv

    internal class ChannelOptionAction(
        private val list: List<AlbertLogic.AlbCh>,
        private val inst: AlbertPanel.Instance
    ) : (Int) -> Unit {
        override fun invoke(idx: Int) {
            // idx must be within the list's bounds; an out-of-range index throws here.
            val ch = list[idx]
            AlbertPanel.userSay(ch.name)
            AlbertPanel.tuneChannel(inst, ch)
        }
    }
