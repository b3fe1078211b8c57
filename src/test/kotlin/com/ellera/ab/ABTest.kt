/*
 * Runs the AB facade over FlagsmithAB against one local stub server, shared through the companion
 * object and fed from stubs/flags.json. Each test first calls init to hand AB a newly built
 * client, then compares environment reads (global true) with reads for user-1 (global false).
 */
package com.ellera.ab

import com.ellera.ab.impl.FlagsmithAB
import stubs.FlagsmithServer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

data class Config(val color: String, val size: Int)

class ABTest {
    companion object {
        /**
         * Port 0 lets the system pick a free port, and url reports the one chosen.
         */
        val server = FlagsmithServer("stubs/flags.json", 0)
    }

    private fun init(key: String = "env-key", debug: Boolean = false) = AB.init(FlagsmithAB(key, "user-1", server.url), debug)

    @Test
    fun environmentReads() {
        init()
        assertTrue(AB.isABEnabled("welcome", true))
        assertEquals("Hello", AB.getABString("welcome", null, true))
        assertEquals(42, AB.getABInt("max_items", 0, true))
        assertEquals(42L, AB.getABLong("max_items", 0L, true))
        assertEquals(1.5f, AB.getABFloat("ratio", 0f, true))
        assertTrue(AB.getABBoolean("dark_mode", false, true))
        assertEquals("off", AB.getABString("beta", "off", true))
        assertEquals(5, AB.getABInt("unknown", 5, true))
    }

    @Test
    fun identityReads() {
        init()
        AB.setProfile(mapOf("plan" to "premium"))
        // Expects a value unlike the environment's, which the stub gives only when a segment or
        // identity override matches.
        assertEquals("Hello, premium", AB.getABString("welcome", null, false))
        assertEquals(7, AB.getABInt("max_items", 0, false))
        assertEquals("Hello", AB.getABString("welcome", null, true))
    }

    @Test
    fun jsonReads() {
        init()
        val default = Config("none", 0)
        assertEquals(Config("red", 3), AB.getABJson("config", default, true))
        // welcome holds plain text rather than a Config object, so the default is expected back.
        assertEquals(default, AB.getABJson("welcome", default, true))
    }

    @Test
    fun destroyDropsTheProfile() {
        init()
        AB.setProfile(mapOf("plan" to "premium"))
        AB.destroy()
        // After destroy, the identity read is expected to give the environment's value.
        assertEquals("Hello", AB.getABString("welcome", null, false))
    }

    @Test
    fun wrongKeyGivesDefaults() {
        // The stub answers 401 to any key other than its file's, so both kinds of read should fall
        // back to defaults.
        init("wrong-key")
        assertEquals("d", AB.getABString("welcome", "d", true))
        assertEquals(3, AB.getABInt("max_items", 3, false))
    }

    @Test
    fun identityFallsBackToGlobalAndDebugPrints() {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out, true))
        init(debug = true)
        val banner = AB.getABString("banner", "d", false)
        System.setOut(stdout)
        assertEquals("Sale", banner)
        assertTrue(out.toString().contains("getABString(banner, global: false)=Sale"))
    }
}
