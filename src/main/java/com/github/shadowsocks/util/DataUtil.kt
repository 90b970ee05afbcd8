/*
 * Decrypts AES-encrypted configuration strings with one fixed key through AesUtil and maps the
 * resulting JSON to beans with a fresh Gson instance per parse; it also pulls a response ID out of
 * a JSON string. The three decrypting methods differ in failure handling: getConfigData lets
 * errors reach the caller, getConfigUnit returns null for parse errors, and getVpnList falls back
 * to an embedded encrypted list.
 */
package com.github.shadowsocks.util

import com.github.shadowsocks.bean.AdUnitBean
import com.github.shadowsocks.bean.VpnServerBean
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONObject
import util.AesUtil

object DataUtil {
    fun getConfigData(configAds: String): VpnServerBean {
        // Nothing here catches failures, so any exception from decryption or parsing reaches the
        // caller.
        val configFree = AesUtil.decrypt(configAds, "kUV7qCxlZ5imOis2")
        return Gson().fromJson(configFree, VpnServerBean::class.java)
    }

    fun getConfigUnit(configAds: String): AdUnitBean?{
        // Decryption sits outside the try, so only Gson failures become null; an exception from
        // decrypt still propagates.
        val configFree = AesUtil.decrypt(configAds, "kUV7qCxlZ5imOis2")
        return try {
            Gson().fromJson(configFree, AdUnitBean::class.java)
        }catch (e: Exception){
            null
        }
    }

    /**
     * 解密VPN列表，解析失败时使用内置的列表
     */
    fun getVpnList(configVpn: String): List<VpnServerBean> {
        return try {
            // Decryption is inside the try, so a failure in either step switches to the built-in
            // list.
            val configFree = AesUtil.decrypt(configVpn, "kUV7qCxlZ5imOis2")
            Gson().fromJson(
                configFree,
                object : TypeToken<MutableList<VpnServerBean>>() {}.type
            )
        } catch (e: Exception) {
            // The fallback uses the same key and is not guarded, so if it fails the exception
            // leaves this method.
            Gson().fromJson(AesUtil.decrypt("l714eHIF/ltbWztml4JhnfuxfmTzCuZVsVJzFCRKGWbhPgrs+AaejXvtwPDoEYulKBTeq1lvqgD5xhC9xFygdnMXM5JkTBjoUHJFtFkdcs1YJ4Sudnv6Cwg1isYE1gtbL7+vd/++aA66ExEPwMZxMBie+4B/NJP/5ABUqKT8CeoEKmLgUhC1/re7Tq6Ly6XULyuUHGZgd82MEvGiWzRY+OozzYV/LqEpa5PgucACR7n7sX5k8wrmVbFScxQkShlm4T4K7PgGno177cDw6BGLpSgU3qtZb6oA+cYQvcRcoHZzFzOSZEwY6FByRbRZHXLNWCeErnZ7+gsINYrGBNYLWy+/r3f/vmgOuhMRD8DGcTDBXGci2aE4ADJRhKy1admvNb+cd2G4nOCTcbNQblnUxZAGhCnA7q05NO30VpceObmtgOsbHOQyGX7uy+o9zmcxutKGW82hqgV3sQeClofsvW/Dnx7X/O+DTnCijJXLMFjor2knEICl9qX72g1tR3IllqB2B7jmeoBgm3EMmoOdH0R6IYcoNxAxI2SLDhMGB3eiUDZElymYGFooTA/4c1aEXK9QQPHmrz5Rj6B30t51qwbFZFQc70VQDoXyIuyeCiNPRjl1xttIIF6yBF4kdg889bxZ4RM7P3TfgW0dNMnEZw==", "kUV7qCxlZ5imOis2"),
                object : TypeToken<MutableList<VpnServerBean>>() {}.type)
        }
    }

    fun getResponseId(responseInfo: String?): String {
        if (responseInfo == null) {
            return "ResponseInfo is null"
        }
        return try {
            val jsonObject = JSONObject(responseInfo)
            // optString returns an empty string rather than throwing when the key is absent.
            jsonObject.optString("Response ID")
        } catch (e: Exception) {
            "ResponseInfo parse error : ${e.message}"
        }
    }
}
