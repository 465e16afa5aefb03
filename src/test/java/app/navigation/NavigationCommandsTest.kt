/*
 * Drives NavigationCommands.handleCommand the way Main does: it turns JSON text into org.json's
 * map and passes a page URL, then either compares the result's toString with exact JSON text or
 * checks the code of the thrown NavigationCommandException. The helpers build a shared fixture.
 * instances() installs shop ahead of main, and items() stores the Home and Cart items on one bar.
 * Most tests call instances() first, because under NavigationState.currentInstanceId the home page
 * matches only main's "**" pattern. The expected strings fix key order, so reordering the output
 * fields breaks them.
 */
package app.navigation

import model.BarColors
import org.json.JSONObject
import state.NavigationState
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

/** Each command goes in as the start sends it: its params as org.json's loose map. */
class NavigationCommandsTest {
    /**
     * Enabled, because handleCommand is expected to fail with NAVIGATION_V2_REQUIRED when the flag
     * is off.
     */
    private val state = NavigationState(isNavV2Enabled = true)
    private val home = "https://x/home"
    private val shop = """{"id":"shop","visibleIn":"https://x/shop/*"}"""
    private val main = """{"id":"main","visibleIn":"**"}"""

    /**
     * params must be JSON object text, or JSONObject throws JSONException before handleCommand
     * runs.
     */
    private fun run(command: String, params: String = "{}", page: String = home) =
        NavigationCommands.handleCommand(command, JSONObject(params).toMap(), page, state).toString()

    /**
     * Passes only when a NavigationCommandException with exactly this code is thrown; any other
     * exception escapes and fails the test.
     */
    private fun fails(code: String, command: String, params: String = "{}", page: String = home) =
        assertEquals(code, assertFailsWith<NavigationCommandException> { run(command, params, page) }.code)

    /**
     * shop comes first because currentInstanceId takes the first matching pattern, so cart pages
     * resolve to shop rather than to main's catch-all.
     */
    private fun instances() = run("/setInstances", """{"instances":[$shop,$main]}""")
    /**
     * bar is "Top" or "Bottom". Cart's badge 0 is expected to read back as null.
     */
    private fun items(bar: String) =
        run("/set${bar}Items", """{"items":[{"label":"Home","url":"$home"},{"label":"Cart","url":"https://x/shop/cart","badge":0}]}""")

    @Test fun setAndGetInstancesKeepsOrderAndWritesVisibleIn() {
        instances()
        assertEquals("""{"success":true,"instances":[$shop,$main]}""", run("/getInstances"))
    }

    /**
     * Before setInstances, the call is expected to succeed and store nothing. Afterwards, blog is
     * expected to be added before main, and setting main again is expected to keep its place and
     * clear the top items stored just before.
     */
    @Test fun setInstanceAppliesOnlyAfterSetInstances() {
        assertEquals("""{"success":true}""", run("/setInstance", """{"instance":$shop}"""))
        assertEquals("""{"success":true,"instances":[]}""", run("/getInstances"))
        instances()
        run("/setInstance", """{"instance":{"id":"blog","visibleIn":"https://x/blog/*"}}""")
        items("Top")
        run("/setInstance", """{"instance":{"id":"main","visibleIn":"**"}}""")
        assertEquals("""{"success":true,"instances":[$shop,{"id":"blog","visibleIn":"https://x/blog/*"},$main]}""", run("/getInstances"))
        assertEquals("""{"success":true,"items":[]}""", run("/getTopItems"))
    }

    @Test fun resetInstancesEmptiesTheList() {
        instances()
        run("/resetInstances")
        assertEquals("""{"success":true,"instances":[]}""", run("/getInstances"))
    }

    @Test fun getInstanceFollowsThePage() {
        instances()
        assertEquals("""{"success":true,"instance":$shop}""", run("/getInstance", page = "https://x/shop/cart"))
        assertEquals("""{"success":true,"instance":$main}""", run("/getInstance"))
    }

    @Test fun setAndGetItems() {
        instances()
        items("Top")
        items("Bottom")
        assertEquals(
            """{"success":true,"items":[{"label":"Home","url":"$home","index":0,"badge":null},""" +
                """{"label":"Cart","url":"https://x/shop/cart","index":1,"badge":null}]}""", run("/getTopItems"))
        // Home is selected because its url equals the page, as in ItemsBundle.selectedIndex.
        assertEquals(
            """{"success":true,"items":[{"label":"Home","url":"$home","index":0,"badge":null,"selected":true},""" +
                """{"label":"Cart","url":"https://x/shop/cart","index":1,"badge":null,"selected":false}]}""", run("/getBottomItems"))
        // shop's top bar is empty because items() stored the items for main, the instance the home
        // page resolves to.
        assertEquals("""{"success":true,"items":[]}""", run("/getTopItems", """{"instanceId":"shop"}"""))
    }

    @Test fun updateItemsMergePatches() {
        instances()
        items("Top")
        items("Bottom")
        // substringAfter("},") drops the Home object, leaving Cart and the closing brackets to
        // compare against this prefix.
        val cart = """{"label":"Basket","url":"https://x/shop/cart","icon":"cart.png","index":1,"badge":"""
        run("/updateTopItem", """{"item":1,"label":"Basket","badge":5}""")
        // Patches merge: this icon joins the label and badge set by the call before.
        run("/updateTopItem", """{"item":1,"icon":"cart.png"}""")
        assertEquals("${cart}5}]}", run("/getTopItems").substringAfter("},"))
        // An explicit null badge is expected to clear the badge, while an absent badge leaves it
        // as it was.
        run("/updateTopItem", """{"item":1,"badge":null}""")
        assertEquals("${cart}null}]}", run("/getTopItems").substringAfter("},"))
        // item may come as a numeric string. javascript is expected to become a javascript: url,
        // which no longer equals the page, so selected turns false.
        run("/updateBottomItem", """{"item":"0","javascript":"go()"}""")
        assertEquals("""{"label":"Home","url":"javascript:go()","index":0,"badge":null,"selected":false}""",
            run("/getBottomItems").substringAfter("[").substringBefore(",{"))
    }

    @Test fun resetItems() {
        instances()
        items("Top")
        items("Bottom")
        run("/resetTopItems")
        run("/resetBottomItems")
        assertEquals("""{"success":true,"items":[]}""", run("/getTopItems"))
        assertEquals("""{"success":true,"items":[]}""", run("/getBottomItems"))
    }

    @Test fun navBarColorsReachTheListeners() {
        instances()
        val seen = mutableListOf<BarColors?>()
        state.listeners.add(NavigationState.Listener { seen.add(state.navBarColors["main"]) })
        // The missing # is expected to be added, and each missing dark variant to copy its light
        // value.
        run("/setTopNavBarColor", """{"color":"ff0000","textColor":"#00FF00"}""")
        run("/resetTopNavBarColor")
        // The listener runs on each change, so the reset records null.
        assertEquals(listOf(BarColors("#ff0000", "#ff0000", "#00FF00", "#00FF00"), null), seen)
    }

    @Test fun v2OffAndUnknownCommandsFail() {
        fails("INVALID_PARAMETERS", "/nope")
        val off = NavigationState(isNavV2Enabled = false)
        assertEquals("NAVIGATION_V2_REQUIRED", assertFailsWith<NavigationCommandException> {
            NavigationCommands.handleCommand("/getInstances", emptyMap(), home, off)
        }.code)
    }

    @Test fun badInstanceListsChangeNothing() {
        // Each of these is expected to be refused: non-array text, an object, duplicate main, no
        // "**" entry, two "**" entries, and entries lacking visibleIn or id.
        for (list in listOf("\"[\"", "{}", "[$main,$main]", "[$shop]", "[$main,{\"id\":\"b\",\"visibleIn\":\"**\"}]",
            "[$main,{\"id\":\"b\"}]", "[$main,{\"visibleIn\":\"x\"}]"))
            fails("INVALID_PARAMETERS", "/setInstances", """{"instances":$list}""")
        assertEquals("""{"success":true,"instances":[]}""", run("/getInstances"))
    }

    @Test fun setInstanceVisibilityConflicts() {
        instances()
        // A second "**" instance, main moved off "**", and a missing instance are each expected to
        // fail.
        fails("INVALID_PARAMETERS", "/setInstance", """{"instance":{"id":"other","visibleIn":"**"}}""")
        fails("INVALID_PARAMETERS", "/setInstance", """{"instance":{"id":"main","visibleIn":"https://x/*"}}""")
        fails("INVALID_PARAMETERS", "/setInstance")
    }

    @Test fun unknownInstancesAreNotFound() {
        fails("INSTANCE_NOT_FOUND", "/getInstance")
        instances()
        fails("INSTANCE_NOT_FOUND", "/getTopItems", """{"instanceId":"nope"}""")
        assertNull(state.store.items.keys.firstOrNull())
    }

    @Test fun badColors() {
        instances()
        // INVALID_PARAMETERS is expected here even though instanceId names no instance.
        fails("INVALID_PARAMETERS", "/setTopNavBarColor", """{"color":"#GG0000","instanceId":"nope"}""")
        fails("INVALID_PARAMETERS", "/setTopNavBarColor", """{"color":"#ff0000","colorDark":"#fff"}""")
        assertNull(state.navBarColors["main"])
    }

    @Test fun updateItemErrors() {
        instances()
        items("Top")
        fails("INVALID_PARAMETERS", "/updateTopItem", """{"label":"x"}""")
        // Index 2 is past the two stored items.
        fails("ITEM_NOT_FOUND", "/updateTopItem", """{"item":2,"label":"x"}""")
        fails("INVALID_PARAMETERS", "/updateTopItem", """{"item":0,"url":"a","javascript":"b"}""")
        fails("INVALID_PARAMETERS", "/updateTopItem", """{"item":0,"label":5}""")
        fails("INVALID_PARAMETERS", "/updateTopItem", """{"item":0,"badge":"many"}""")
        // No failed update may leave a patch behind.
        assertEquals(emptyMap(), state.store.itemPatches)
    }

    @Test fun missingOrMalformedItems() {
        instances()
        fails("INVALID_PARAMETERS", "/setTopItems")
        fails("INVALID_PARAMETERS", "/setTopItems", """{"items":"[{"}""")
        // The item lacks the label that NavItem requires.
        fails("INVALID_PARAMETERS", "/setBottomItems", """{"items":[{"url":"$home"}]}""")
    }
}
