/* Stand-in for Firebase Remote Config's value of one key: empty and false when the key has none. */
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigValue(private val value: String) {

    fun asString(): String = value

    /**
     * Non-boolean text gives false; the SDK throws.
     */
    fun asBoolean(): Boolean = value.lowercase() in setOf("1", "true", "t", "yes", "y", "on")
}
