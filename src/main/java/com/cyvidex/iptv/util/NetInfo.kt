/*
 * Finds the device's LAN address so the local server and casting can hand out URLs that other
 * devices on the same network can reach.
 */
package com.cyvidex.iptv.util

import java.net.Inet4Address
import java.net.NetworkInterface

object NetInfo {

    /** 第一个已启用、非回环的局域网 IPv4 地址；没有则为 null。 */
    fun lanIp(): String? = runCatching {
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .asSequence()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList().asSequence() }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { !it.isLoopbackAddress && it.isSiteLocalAddress }
            ?.hostAddress
    }.getOrNull()
}
