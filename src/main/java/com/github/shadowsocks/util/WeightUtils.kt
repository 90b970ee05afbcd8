/*
 * Picks a server at random with chance proportional to weight + 1 by adding each server that many
 * times to a list.
 */
package com.github.shadowsocks.util

import com.github.shadowsocks.bean.VpnServerBean

object WeightUtils {

    /**
     * 按权重随机选择服务器：每个服务器放入 weight + 1 次，再随机取一个
     */
    fun randomWeight(vpnList: List<VpnServerBean>): VpnServerBean {
        val list = arrayListOf<VpnServerBean>()
        vpnList.forEach {
            // The range is inclusive, so weight 2 adds three copies; a negative weight adds none.
            for (i in 0..it.weight) {
                list.add(it)
            }
        }
        // If no copies were added, the pick is uniform over the input; an empty input makes
        // random() throw NoSuchElementException.
        return if (list.isEmpty()) vpnList.random() else list.random()
    }
}
