/*
 * The start: plays the web page's part, reading "<page URL> <command> [JSON params]" lines from
 * standard input and printing each answer as one line of JSON.
 */
package app

import app.navigation.NavigationCommandException
import app.navigation.NavigationCommands
import org.json.JSONException
import org.json.JSONObject
import state.NavigationState

fun main(args: Array<String>) {
    val state = NavigationState(isNavV2Enabled = "--navigation-v2" in args)
    // No command reads the top bar colors back, so each change shows them here.
    state.listeners.add(NavigationState.Listener {
        println("changed: top bar colors " + state.navBarColors)
    })
    for (line in generateSequence(::readLine)) {
        val parts = line.trim().takeIf { it.isNotEmpty() }?.split(Regex("\\s+"), limit = 3) ?: continue
        if (parts.size < 2) {
            println("error: expected <page URL> <command> [JSON params]")
            continue
        }
        val params = try {
            parts.getOrNull(2)?.let { JSONObject(it).toMap() } ?: emptyMap()
        } catch (e: JSONException) {
            println("error: params are not a JSON object: ${e.message}")
            continue
        }
        try {
            println(NavigationCommands.handleCommand(parts[1], params, parts[0], state))
        } catch (e: NavigationCommandException) {
            println("${e.code}: ${e.message}")
        }
    }
}
