package com.github.shadowsocks.ad

import com.google.android.gms.ads.AdValue

/*
 * The call forms of String.log and String.adReqLog (AdExt) that take the message or the event as
 * their first argument; a file of their own, as each shares its JVM signature with its twin.
 */
fun log(msg: String) = msg.log()

/**
 * This has the same defaults as the extension form: content, responseId and responseInfo default
 * to empty, not null.
 */
fun adReqLog(
    event: String,
    adPosition: String,
    adId: String? = null,
    adValue: AdValue? = null,
    content: String? = "",
    responseId: String? = "",
    responseInfo: String? = ""
) = event.adReqLog(adPosition, adId, adValue, content, responseId, responseInfo)
