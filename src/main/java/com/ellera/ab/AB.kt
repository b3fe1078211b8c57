/*
 * Routes feature-flag lookups through a single process-wide delegate installed by init. Before
 * init, isABEnabled returns false and every getter returns the caller's default. Each getter first
 * asks isABEnabled for the same scope, and only then reads the value from the delegate. An
 * identity-scoped string that comes back null falls through to the global lookup. getABJson builds
 * on that string, and when debug is on each resolved value is printed.
 */
package com.ellera.ab

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object AB : IAB {
    val gson = Gson()

    private var delegate: IAB? = null
    private var debug: Boolean = false

    /**
     * Replaces any earlier delegate, so later lookups go to the new one.
     */
    fun init(ab: IAB, debug: Boolean) {
        delegate = ab
        AB.debug = debug
    }

    override fun isABEnabled(name: String, global: Boolean): Boolean {
        return delegate?.isABEnabled(name, global) ?: false
    }

    /**
     * reified T lets the TypeToken keep the full generic type, so a type such as List<String>
     * parses correctly. A missing flag gives a null json, Gson returns null, and o is used. A
     * parse error also returns o.
     */
    inline fun <reified T> getABJson(name: String, o: T, global: Boolean): T {
        val json = getABString(name, null, global)
        return try {
            gson.fromJson<T>(json, object : TypeToken<T>() {}.type) ?: o
        } catch (e: Exception) {
            e.printStackTrace()
            o
        }
    }

    override fun getABString(name: String, s: String?, global: Boolean): String? {
        // In global scope a disabled flag yields s, while an enabled one returns whatever the
        // delegate gives for s.
        val abString = if (global) {
            if (isABEnabled(name, true)) {
                delegate?.getABString(name, s, true)
            } else {
                s
            }
        } else {
            // Null is passed as the default so that a null result means the identity has no value.
            // The global lookup then applies s. For example, if the identity value is null and the
            // global flag is disabled, the result is s, and two log lines are printed.
            if (isABEnabled(name, false)) {
                // fall back to the global value when the identity has none
                delegate?.getABString(name, null, false) ?: getABString(name, s, true)
            } else {
                s
            }
        }

        log("getABString($name, global: $global)=$abString")
        return abString
    }

    override fun getABInt(name: String, i: Int, global: Boolean): Int {
        // The non-string getters have no global fallback and only read the requested scope.
        val abInt = if (isABEnabled(name, global)) {
            delegate?.getABInt(name, i, global) ?: i
        } else {
            i
        }
        log("getABInt($name, global: $global)=$abInt")
        return abInt
    }

    override fun getABLong(name: String, l: Long, global: Boolean): Long {
        val abLong = if (isABEnabled(name, global)) {
            delegate?.getABLong(name, l, global) ?: l
        } else {
            l
        }
        log("getABLong($name, global: $global)=$abLong")
        return abLong
    }

    override fun getABFloat(name: String, f: Float, global: Boolean): Float {
        val abFloat = if (isABEnabled(name, global)) {
            delegate?.getABFloat(name, f, global) ?: f
        } else {
            f
        }
        log("getABFloat($name, global: $global)=$abFloat")
        return abFloat
    }

    override fun getABBoolean(name: String, z: Boolean, global: Boolean): Boolean {
        val abBoolean = if (isABEnabled(name, global)) {
            delegate?.getABBoolean(name, z, global) ?: z
        } else {
            z
        }
        log("getABBoolean($name, global: $global)=$abBoolean")
        return abBoolean
    }

    override fun setProfile(values: Map<String, Any?>) {
        delegate?.setProfile(values)
    }

    override fun destroy() {
        delegate?.destroy()
    }

    private fun log(value: String) {
        if (debug) {
            println(value)
        }
    }
}
