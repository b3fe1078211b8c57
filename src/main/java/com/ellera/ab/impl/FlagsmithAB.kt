/*
 * Implements IAB on a Flagsmith client. global=true reads environment flags, and false reads the
 * flags of uid together with the traits stored by setProfile. Every call fetches flags again
 * through getFlags, catches all exceptions, prints them, and returns false or the caller's
 * default. Values are checked with safe casts, so a value of the wrong type also yields the
 * default.
 */
package com.ellera.ab.impl

import com.ellera.ab.IAB
import com.flagsmith.FlagsmithClient
import com.flagsmith.models.Flags

class FlagsmithAB(apiKey: String, private val uid: String? = null, apiUrl: String? = null) : IAB {
    private val client = FlagsmithClient.newBuilder().setApiKey(apiKey).withApiUrl(apiUrl).build()
    /**
     * Holds trait values as strings. setProfile replaces the whole map, and it is sent on each
     * identity request.
     */
    private val identityTraits: MutableMap<String, Any> = mutableMapOf()

    private fun getFlags(environment: Boolean): Flags {
        return if (environment) {
            client.environmentFlags
        } else {
            client.getIdentityFlags(uid, identityTraits)
        }
    }

    override fun isABEnabled(name: String, global: Boolean): Boolean {
        return try {
            getFlags(global).isFeatureEnabled(name)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    override fun getABString(name: String, s: String?, global: Boolean): String? {
        return try {
            getFlags(global).getFeatureValue(name) as? String ?: s
        } catch (e: Exception) {
            e.printStackTrace()
            s
        }
    }

    override fun getABInt(name: String, i: Int, global: Boolean): Int {
        return try {
            // Requires a boxed Int, unlike getABLong and getABFloat, which accept any Number.
            getFlags(global).getFeatureValue(name) as? Int ?: i
        } catch (e: Exception) {
            e.printStackTrace()
            i
        }
    }

    /**
     * Any Number is converted, so a Double 3.9 becomes 3L through truncation.
     */
    override fun getABLong(name: String, l: Long, global: Boolean): Long {
        return try {
            (getFlags(global).getFeatureValue(name) as? Number)?.toLong() ?: l
        } catch (e: Exception) {
            e.printStackTrace()
            l
        }
    }

    override fun getABFloat(name: String, f: Float, global: Boolean): Float {
        return try {
            (getFlags(global).getFeatureValue(name) as? Number)?.toFloat() ?: f
        } catch (e: Exception) {
            e.printStackTrace()
            f
        }
    }

    override fun getABBoolean(name: String, z: Boolean, global: Boolean): Boolean {
        return try {
            getFlags(global).getFeatureValue(name) as? Boolean ?: z
        } catch (e: Exception) {
            e.printStackTrace()
            z
        }
    }

    override fun setProfile(values: Map<String, Any?>) {
        // Leaves the existing traits untouched when there is no uid or the map is empty, so an
        // empty map cannot clear them.
        if (uid.isNullOrEmpty() || values.isEmpty()) {
            return
        }

        identityTraits.clear()

        // Values are stringified, and null maps to "". For example, mapOf("age" to 30, "vip" to
        // null) stores "30" and "".
        values.forEach { (key, value) ->
            identityTraits[key] = value?.toString() ?: ""
        }
    }

    override fun destroy() {
        identityTraits.clear()
        try {
            // The call is skipped when the client has no polling manager.
            client.pollingManager?.stopPolling()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
