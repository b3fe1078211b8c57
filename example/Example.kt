// Example: reads each type of flag through AB, for the environment and for one user.
package example

import com.ellera.ab.AB
import com.ellera.ab.impl.FlagsmithAB
import kotlin.system.exitProcess

data class Config(val color: String, val size: Int)

fun main(args: Array<String>) {
    /**
     * Needs url, environment key and user id in that order; fewer than three arguments throws
     * before anything starts.
     */
    val (url, key, uid) = args
    AB.init(FlagsmithAB(key, uid, url), true)
    AB.setProfile(mapOf("plan" to "premium"))
    for (global in listOf(true, false)) {
        // Results are dropped because debug mode prints each read.
        AB.getABString("welcome", null, global)
        AB.getABInt("max_items", 0, global)
        AB.getABLong("max_items", 0L, global)
        AB.getABFloat("ratio", 0f, global)
        AB.getABBoolean("dark_mode", false, global)
    }
    println(AB.getABJson("config", Config("none", 0), false))
    AB.destroy()
    exitProcess(0) // the client's threads would keep the JVM up
}
