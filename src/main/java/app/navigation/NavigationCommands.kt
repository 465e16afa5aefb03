/*
 * Maps a command name and a loosely typed parameter map onto reads or changes of a
 * NavigationState, and returns a JsonObject with success set to true plus any result fields. Every
 * failure goes through throwError as a NavigationCommandException carrying a code and message, so
 * a failed command returns no result object. Instance commands replace, clear or patch the
 * instance list. Item and color commands first resolve a target instance id: the explicit
 * instanceId parameter, or else the current page's instance. They then read base items through
 * getItems, store whole lists, or merge per-index patches into state.store.itemPatches. Branches
 * that write the store directly notify state.listeners themselves; the rest go through the state's
 * setters.
 */
package app.navigation

import bundle.BundleFactory
import color.HexColor
import json.JsonText
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import model.BarColors
import model.BarPosition
import model.Instance
import model.InstanceList
import model.ItemPatch
import model.ItemsBundle
import model.NavItem
import state.NavJson
import state.NavigationState

/**
 * Dispatches the navigation commands against a [NavigationState].
 */
object NavigationCommands {

    /**
     * handleCommand does not consult this set; its when branches match the same fifteen names, and
     * any other name fails there as an unknown command.
     */
    val allowedCommands = setOf(
        "/setInstances", "/setInstance", "/resetInstances",
        "/getInstance", "/getInstances",
        "/setTopItems", "/getTopItems", "/updateTopItem", "/resetTopItems",
        "/setTopNavBarColor", "/resetTopNavBarColor",
        "/setBottomItems", "/getBottomItems", "/updateBottomItem", "/resetBottomItems"
    )

    /** Validates and normalizes a hex color, with or without a leading '#'. */
    fun toHexColor(value: Any?): String? {
        // Non-strings, null and blank strings give null, which callers treat as an invalid color.
        val raw = (value as? String)?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // The '#' is optional, so "ff0000" is checked as "#ff0000".
        val hex = if (raw.startsWith("#")) raw else "#$raw"
        // Six or eight hex digits are accepted: "#FF000080" matches, while "#FFF" and "#GG0000" do
        // not.
        val regex = Regex("^#[0-9A-Fa-f]{6}([0-9A-Fa-f]{2})?$")
        return if (regex.matches(hex)) HexColor(hex).value else null
    }

    /** Runs one command; returns the JSON result map (always contains success). */
    fun handleCommand(
        command: String,
        params: Map<String, Any?>,
        pageUrl: String?,
        state: NavigationState
    ): JsonObject {
        // All commands require Native Navigation v2.
        if (!state.isNavV2Enabled) throwError("NAVIGATION_V2_REQUIRED", "Native Navigation is not enabled for this app")
        // Result fields beyond success; most branches contribute none.
        val extra: Map<String, JsonElement> = when (command) {
            "/setTopNavBarColor" -> {
                val color = toHexColor(params["color"])
                    ?: throwError("INVALID_PARAMETERS", "A valid color is required")
                // An absent or null colorDark falls back to the light color, but a present invalid
                // one is an error rather than a fallback.
                val darkColor: String? = if (params["colorDark"] == null) color
                    else toHexColor(params["colorDark"]) ?: throwError("INVALID_PARAMETERS", "Invalid colorDark")
                val textColor: String? = if (params["textColor"] == null) null
                    else toHexColor(params["textColor"]) ?: throwError("INVALID_PARAMETERS", "Invalid textColor")
                // textColorDark defaults to textColor, so both can end up null.
                val darkText: String? = if (params["textColorDark"] == null) textColor
                    else toHexColor(params["textColorDark"]) ?: throwError("INVALID_PARAMETERS", "Invalid textColorDark")
                // The instance is resolved only after every color is validated, so a bad color
                // reports INVALID_PARAMETERS even when the instance is unknown.
                state.setNavBarColors(
                    instanceId = resolveInstanceId(params, pageUrl, state),
                    colors = BarColors(color, darkColor, textColor, darkText)
                )
                emptyMap()
            }
            "/resetTopNavBarColor" -> {
                state.setNavBarColors(resolveInstanceId(params, pageUrl, state), null)
                emptyMap()
            }
            "/setInstances" -> {
                // Missing input, malformed JSON and non-array JSON all end in this same error,
                // because parseJsonParam returns null for the first two.
                val array = parseJsonParam("instances", params) as? JsonArray
                    ?: throwError("INVALID_PARAMETERS", "instances must be an array")
                // The first invalid element aborts the command before the state changes.
                val instances = array.map { parseInstance(it) }
                // For ids a, a, b the set has size 2 against a list of size 3, so the command
                // fails.
                if (instances.map { it.id }.toSet().size != instances.size)
                    throwError("INVALID_PARAMETERS", "Instance ids must be unique")
                // An empty array also fails here, because its visible count is 0.
                if (instances.count { it.isVisible } != 1)
                    throwError("INVALID_PARAMETERS", "Exactly one instance must be visible in \"**\"")
                state.setInstances(instances)
                emptyMap()
            }
            "/resetInstances" -> {
                state.setInstances(null)
                emptyMap()
            }
            "/setInstance" -> {
                val raw = parseJsonParam("instance", params)
                    ?: throwError("INVALID_PARAMETERS", "instance is required")
                val instance = parseInstance(raw)
                val current = state.instances
                val existing = current.find { it.id == instance.id }
                // Re-sending the already visible instance with the same id is allowed; only a
                // different visible id conflicts.
                if (instance.isVisible && current.any { it.isVisible && it.id != instance.id })
                    throwError("INVALID_PARAMETERS", "Only one instance can be visible in \"**\"")
                // The currently visible instance cannot be switched to invisible through this
                // command.
                if (existing?.isVisible == true && !instance.isVisible)
                    throwError("INVALID_PARAMETERS", "The \"**\" instance must stay visible in \"**\"")
                // Only applied while a pending instance is set.
                if (state.pendingInstance != null) {
                    // A known id is replaced in place. A new id is inserted just before the first
                    // visible instance, or appended if none is visible: [a, v, b] with v visible
                    // plus new c gives [a, c, v, b].
                    val updated = current.toMutableList()
                    val index = updated.indexOfFirst { it.id == instance.id }
                    if (index < 0) updated.add(
                        updated.indexOfFirst { it.isVisible }.let { if (it < 0) updated.size else it }, instance
                    ) else updated[index] = instance
                    // Both the plain list and the InstanceList wrapper are refreshed so that they
                    // stay in step.
                    state.instances = updated
                    state.instanceList = InstanceList(updated)
                    // Drop stored data for the changed instance.
                    for (barPosition in BarPosition.entries) {
                        // Items and patches are keyed by the (bar, instance id) pair, so each bar
                        // is cleared separately.
                        state.store.items.remove(barPosition to instance.id)
                        state.store.itemPatches.remove(barPosition to instance.id)
                    }
                    state.store.instanceData.remove(instance.id)
                    state.instanceSessions.remove(instance.id)
                    // Iterating over a copy lets a listener add or remove listeners during the
                    // callback.
                    for (listener in state.listeners.toList()) listener.onChanged()
                }
                // Success is reported even when no pending instance exists and nothing was
                // applied.
                emptyMap()
            }
            "/getInstances" -> {
                // Each entry is read back through state.getInstance by id before it is encoded.
                val list = state.instances.map { instanceToMap(state.getInstance(it.id)!!) }
                mapOf("instances" to JsonArray(list))
            }
            "/getInstance" -> {
                // This command ignores any instanceId parameter and uses only the current page.
                val instanceId = state.currentInstanceId(pageUrl)
                    ?: throwError("INSTANCE_NOT_FOUND", "No instance for the current page")
                mapOf("instance" to instanceToMap(state.getInstance(instanceId)!!))
            }
            "/setTopItems" -> {
                setItems(BarPosition.TOP, params, pageUrl, state)
                emptyMap()
            }
            "/setBottomItems" -> {
                setItems(BarPosition.BOTTOM, params, pageUrl, state)
                emptyMap()
            }
            "/resetTopItems" -> {
                state.setItems(BarPosition.TOP, resolveInstanceId(params, pageUrl, state), null)
                emptyMap()
            }
            "/resetBottomItems" -> {
                state.setItems(BarPosition.BOTTOM, resolveInstanceId(params, pageUrl, state), null)
                emptyMap()
            }
            "/getTopItems" -> mapOf("items" to buildItemList(BarPosition.TOP, params, pageUrl, state))
            "/getBottomItems" -> mapOf("items" to buildItemList(BarPosition.BOTTOM, params, pageUrl, state))
            "/updateTopItem" -> {
                updateItem(BarPosition.TOP, params, pageUrl, state)
                emptyMap()
            }
            "/updateBottomItem" -> {
                updateItem(BarPosition.BOTTOM, params, pageUrl, state)
                emptyMap()
            }
            else -> throwError("INVALID_PARAMETERS", "Unknown command $command")
        }
        // success is placed first and extra is added after it, so an extra key named success would
        // replace it.
        return JsonObject(mapOf("success" to JsonPrimitive(true)) + extra)
    }

    /**
     * Returning Nothing lets calls sit on the right of an elvis operator or in expression
     * branches.
     */
    fun throwError(code: String, message: String): Nothing = throw NavigationCommandException(code, message)

    fun parseInstance(element: JsonElement): Instance {
        val obj = element as? JsonObject ?: throwError("INVALID_PARAMETERS", "An instance must be an object")
        // visibleIn must be present in the input, even though instanceToMap supplies it on output.
        if (!obj.containsKey("visibleIn")) throwError("INVALID_PARAMETERS", "An instance needs visibleIn")
        val instance = runCatching {
            // Decoder errors are rethrown as INVALID_PARAMETERS with the decoder's message.
            NavJson.json.decodeFromJsonElement(Instance.serializer(), obj)
        }.getOrElse { throwError("INVALID_PARAMETERS", "Invalid instance: ${it.message}") }
        if (instance.id.isEmpty()) throwError("INVALID_PARAMETERS", "An instance needs an id")
        return instance
    }

    /**
     * A non-empty string instanceId must name a known instance, or the command fails. An empty or
     * non-string value falls through to the current page's instance.
     */
    fun resolveInstanceId(params: Map<String, Any?>, pageUrl: String?, state: NavigationState): String {
        (params["instanceId"] as? String)?.takeIf { it.isNotEmpty() }?.let { instanceId ->
            if (state.instances.any { it.id == instanceId }) return instanceId
            throwError("INSTANCE_NOT_FOUND", "No instance with id $instanceId")
        }
        return state.currentInstanceId(pageUrl)
            ?: throwError("INSTANCE_NOT_FOUND", "No instance for the current page")
    }

    fun instanceToMap(instance: Instance): JsonObject {
        val map = NavJson.json.encodeToJsonElement(Instance.serializer(), instance) as JsonObject
        // When the encoded form lacks visibleIn, "**" is added so callers always receive the
        // field.
        if (map.containsKey("visibleIn")) return map
        return JsonObject(map + ("visibleIn" to JsonPrimitive("**")))
    }

    fun getItems(
        bar: BarPosition, instanceId: String, pageUrl: String?, state: NavigationState
    ): List<NavItem> = when (bar) {
        // For the current page's instance, top items come from the page entry's bundle. Other
        // instances read the stored ItemsBundle. A missing source yields an empty list.
        BarPosition.TOP ->
            if (state.currentInstanceId(pageUrl) == instanceId) state.pageEntry(pageUrl)?.bundle?.items ?: emptyList()
            else state.store.storeBundle(
                instanceId,
                state.instanceValue(instanceId, BundleFactory(17)) as ItemsBundle
            )?.items ?: emptyList()
        // Bottom items always come from the state's snapshot for the instance and page.
        BarPosition.BOTTOM -> state.snapshot(instanceId, pageUrl)?.items ?: emptyList()
    }

    fun buildItemList(
        bar: BarPosition, params: Map<String, Any?>, pageUrl: String?, state: NavigationState
    ): JsonArray {
        val instanceId = resolveInstanceId(params, pageUrl, state)
        val items = getItems(bar, instanceId, pageUrl, state)
        // A selection exists only for the bottom bar of the current page's instance; otherwise -1
        // matches no index.
        val selectedIndex = if (bar == BarPosition.BOTTOM && state.currentInstanceId(pageUrl) == instanceId)
            state.snapshot(instanceId, pageUrl)?.selectedIndex(pageUrl) ?: -1 else -1
        return JsonArray(items.mapIndexed { index, item ->
            JsonObject(buildMap {
                // Optional fields are left out when null, while index and badge are always
                // written.
                put("label", JsonPrimitive(item.label))
                item.url?.let { put("url", JsonPrimitive(it)) }
                item.icon?.let { put("icon", JsonPrimitive(it)) }
                item.inactiveIcon?.let { put("inactiveIcon", JsonPrimitive(it)) }
                item.system?.let { put("system", JsonPrimitive(it)) }
                put("index", JsonPrimitive(index))
                put("badge", JsonPrimitive(item.badge))
                // The selected flag is written only for the bottom bar.
                if (bar == BarPosition.BOTTOM) put("selected", JsonPrimitive(index == selectedIndex))
            })
        })
    }

    fun parseJsonParam(key: String, params: Map<String, Any?>): JsonElement? {
        // Accepts a JSON string or a structured map/list value.
        val text = when (val raw = params[key]) {
            is String -> raw
            is Map<*, *>, is List<*> -> JsonText.render(raw)
            else -> ""
        }
        // Absent keys and values that are neither strings, maps nor lists count as missing.
        if (text.isEmpty()) return null
        // Malformed JSON is reported as missing rather than as a parse error.
        return runCatching { NavJson.json.parseToJsonElement(text) }.getOrNull()
    }

    fun getStringParam(key: String, params: Map<String, Any?>): String? {
        // An absent or explicitly null key gives null; any non-string value is an error.
        val raw = params[key] ?: return null
        return raw as? String ?: throwError("INVALID_PARAMETERS", "$key must be a string")
    }

    fun updateItem(bar: BarPosition, params: Map<String, Any?>, pageUrl: String?, state: NavigationState) {
        // Numbers are truncated by toInt, so 1.9 targets index 1. A string must parse as an
        // integer.
        val index = when (val raw = params["item"]) {
            is Number -> raw.toInt()
            is String -> raw.toIntOrNull()
            else -> null
        } ?: throwError("INVALID_PARAMETERS", "item must be an index")
        val url = getStringParam("url", params)
        val javascript = getStringParam("javascript", params)
        if (url != null && javascript != null)
            throwError("INVALID_PARAMETERS", "Pass url or javascript, not both")
        // Key presence tells "badge": null, which clears the badge, apart from an omitted badge,
        // which keeps it.
        val hasBadge = params.containsKey("badge")
        // Values of 0 or less become null: "0" clears the badge, while "3" sets 3.
        val badge: Int? = when (val raw = params["badge"]) {
            null -> null
            is Number -> raw.toInt()
            is String -> raw.toIntOrNull() ?: throwError("INVALID_PARAMETERS", "badge must be a number or null")
            else -> throwError("INVALID_PARAMETERS", "badge must be a number or null")
        }?.takeIf { it > 0 }

        // A javascript parameter is stored as a "javascript:" url, so a patch holds only one
        // action.
        var patch = ItemPatch(
            label = getStringParam("label", params),
            icon = getStringParam("icon", params),
            inactiveIcon = getStringParam("inactiveIcon", params),
            url = url ?: javascript?.let { "javascript:$it" },
            hasBadge = hasBadge,
            badge = badge
        )

        val instanceId = resolveInstanceId(params, pageUrl, state)
        // Bounds check against the base item list.
        val count = getItems(bar, instanceId, pageUrl, state).size
        if (index < 0 || index >= count) throwError("ITEM_NOT_FOUND", "No item at index $index")

        // Field-level merge on top of an existing patch; untouched fields survive.
        val key = bar to instanceId
        val existing = state.store.itemPatches[key] ?: emptyMap()
        // New non-null fields win and omitted ones keep their earlier value. hasBadge stays true
        // once set, and badge is replaced only when this call passed a badge key. For example,
        // earlier badge 5 plus a call without badge keeps 5.
        existing[index]?.let { previous ->
            patch = ItemPatch(
                label = patch.label ?: previous.label,
                icon = patch.icon ?: previous.icon,
                inactiveIcon = patch.inactiveIcon ?: previous.inactiveIcon,
                url = patch.url ?: previous.url,
                hasBadge = previous.hasBadge || hasBadge,
                badge = if (hasBadge) patch.badge else previous.badge
            )
        }
        // A new map holding the old patches plus this one replaces the stored map instead of
        // changing it in place.
        state.store.itemPatches[key] = LinkedHashMap(existing).apply { put(index, patch) }
        for (listener in state.listeners.toList()) listener.onChanged()
    }

    fun setItems(bar: BarPosition, params: Map<String, Any?>, pageUrl: String?, state: NavigationState) {
        val array = parseJsonParam("items", params)
            ?: throwError("INVALID_PARAMETERS", "items is required")
        val items = runCatching {
            // Badges of 0 or less are normalized to null after decoding.
            NavJson.json.decodeFromJsonElement(ListSerializer(NavItem.serializer()), array)
        }.getOrElse { throwError("INVALID_PARAMETERS", "Invalid items: ${it.message}") }
            .map { it.copy(badge = it.badge?.takeIf { b -> b > 0 }) }
        // The instance is resolved after the items are parsed, so item errors are reported first.
        state.setItems(bar, resolveInstanceId(params, pageUrl, state), items)
    }
}
