/*
 * Callback that reports a tapped VpnServerBean and its position.
 */
package com.github.shadowsocks

import com.github.shadowsocks.bean.VpnServerBean

interface OnItemClickListener {
    fun onItemClick(vpnServerBean: VpnServerBean, position: Int)
}
