/*
 * Row object for the channel_bond table. Only routing can change after creation. toString shows
 * it: deviceId 7, channel 2, channelId 30 with routing gives "7/2->30 routing".
 */
package com.dw.ht.entitys

/** A radio channel of a device bonded to an II channel. */
class ChannelBond(
    var id: Long, private val channelId: Long, val deviceId: Long, val channel: Int,
    private var routing: Boolean, val disabled: Boolean, val stateId: Int
) {
    fun getChannelId() = channelId
    fun isRouting() = routing
    fun setRouting(b: Boolean) { routing = b }
    override fun toString() = "$deviceId/$channel->$channelId" + if (routing) " routing" else ""
}
