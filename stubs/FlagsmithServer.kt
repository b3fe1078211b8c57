// Stand-in for the Flagsmith API server, for the tests and the example: not the real server.
// Serves on 127.0.0.1 the flags of a file such as stubs/flags.json to the calls the Flagsmith client makes.
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class FlagsmithServer(file: String, port: Int) {
    private val data = JsonParser.parseString(File(file).readText()).asJsonObject
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url = "http://127.0.0.1:${server.address.port}/api/v1/"

    init {
        server.createContext("/") { ex ->
            val (code, body) = when {
                ex.requestHeaders.getFirst("X-Environment-Key") != data["key"].asString -> 401 to JsonObject()
                ex.requestURI.path == "/api/v1/flags/" -> 200 to flags(emptyMap(), "")
                ex.requestURI.path == "/api/v1/identities/" -> 200 to identify(ex.requestBody.reader().readText())
                else -> 404 to JsonObject()
            }
            val bytes = body.toString().toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun identify(request: String): JsonObject {
        val identity = JsonParser.parseString(request).asJsonObject
        val traits = identity["traits"]?.asJsonArray ?: JsonArray()
        val values = traits.associate { it.asJsonObject.run { get("trait_key").asString to get("trait_value") } }
        return JsonObject().apply {
            add("flags", flags(values, identity["identifier"].asString))
            add("traits", traits)
        }
    }

    // The environment's flags, then each matching segment's overrides, then the identity's own.
    private fun flags(traits: Map<String, JsonElement>, identifier: String): JsonArray {
        val merged = LinkedHashMap<String, JsonObject>()
        fun apply(overrides: JsonElement?) = overrides?.asJsonObject?.entrySet()?.forEach { merged[it.key] = it.value.asJsonObject }
        apply(data["flags"])
        // A segment matches only when each condition equals the trait exactly, unlike Flagsmith,
        // whose segment rules also offer operators such as comparisons.
        data["segments"].asJsonArray.map { it.asJsonObject }
            .filter { segment -> segment["conditions"].asJsonObject.entrySet().all { traits[it.key] == it.value } }
            .forEach { apply(it["overrides"]) }
        apply(data["identities"].asJsonObject[identifier])
        return JsonArray().apply {
            merged.forEach { (name, flag) ->
                add(JsonObject().apply {
                    // Each feature carries only its name here, while Flagsmith's responses give
                    // further feature fields such as its id and type.
                    add("feature", JsonObject().apply { addProperty("name", name) })
                    add("enabled", flag["enabled"])
                    add("feature_state_value", flag["value"])
                })
            }
        }
    }
}

fun main(args: Array<String>) {
    println("Flagsmith API stand-in at " + FlagsmithServer(args[0], args[1].toInt()).url)
}
