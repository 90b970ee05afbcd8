package com.github.shadowsocks.bean

/**
 * The backend's /api/keyData reply: the encrypted server list in result.
 */
class LocalServerBean {
    /**
     * This is still encrypted; DataUtil.getVpnList turns it into the server list.
     */
    var result: String? = null
}
