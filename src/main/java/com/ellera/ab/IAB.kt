/*
 * Declares the reads a flag backend offers: each typed getter takes a flag name, a value of its
 * type and a global switch, beside profile setting and teardown.
 */
package com.ellera.ab

interface IAB {
    fun isABEnabled(name: String, global: Boolean): Boolean
    fun getABString(name: String, s: String?, global: Boolean): String?
    fun getABInt(name: String, i: Int, global: Boolean): Int
    fun getABLong(name: String, l: Long, global: Boolean): Long
    fun getABFloat(name: String, f: Float, global: Boolean): Float
    fun getABBoolean(name: String, z: Boolean, global: Boolean): Boolean
    fun setProfile(values: Map<String, Any?>)
    fun destroy()
}
