/*
 * Stand-in for the internet intercom SDK and its server, which are not here: an in-memory channel
 * list (owner, role, speak level) and the receive statuses the server would push.
 */
package com.benshikj.ii

import org.greenrobot.eventbus.EventBus
import unnamed.BssEvent
import unnamed.ChannelRole

class ReceiveStatus(val id: Long, val rxing: Boolean, val channelID: Long, val speaker: String?)

class ChannelAuth(private var miniSpeakLevel: Int) {
    fun getMiniSpeakLevel() = miniSpeakLevel
    fun setMiniSpeakLevel(level: Int) { miniSpeakLevel = level }
}

class IIChannel(val id: Long, private val name: String, private val owner: Boolean, private val role: ChannelRole) {
    private val auth = ChannelAuth(0)
    fun getDisplayName() = name
    fun isOwner() = owner
    fun role() = role
    fun getAuth() = auth
}

class ChannelManager {
    val channels = HashMap<Long, IIChannel>()
    fun get(channelId: Long) = channels[channelId]

    fun setSpeakLevel(channelId: Long, level: Int, callback: ((Boolean) -> Unit)?) {
        val channel = channels[channelId]
        channel?.getAuth()?.setMiniSpeakLevel(level)
        callback?.invoke(channel != null)
    }
}

class IIClient {
    val channelManager = ChannelManager()

    init { EventBus.getDefault().post(BssEvent.BSS_LOGIN_STATUS_CHANGED) }

    /** What the server pushes while somebody talks on a channel. */
    fun receive(status: ReceiveStatus) = EventBus.getDefault().post(status)
}
