/*
 * The navigation model the commands read and write: instances, bar items, item patches and bar
 * colors.
 */
package model

import kotlinx.serialization.Serializable

enum class BarPosition { TOP, BOTTOM }

data class BarColors(val color: String, val colorDark: String?, val textColor: String?, val textColorDark: String?)

/** An instance shows on the pages its visibleIn pattern matches; "**" is the visible one on every page. */
@Serializable
data class Instance(val id: String = "", val visibleIn: String = "**") {
    val isVisible: Boolean get() = visibleIn == "**"
}

class InstanceList(val instances: List<Instance>)

@Serializable
data class NavItem(
    val label: String,
    val url: String? = null,
    val icon: String? = null,
    val inactiveIcon: String? = null,
    val system: String? = null,
    val badge: Int? = null
)

/** Null fields leave the item's own value; badge replaces it only when hasBadge. */
data class ItemPatch(
    val label: String?,
    val icon: String?,
    val inactiveIcon: String?,
    val url: String?,
    val hasBadge: Boolean,
    val badge: Int?
)

class ItemsBundle(var items: List<NavItem>? = null) {
    /** The index of the item whose url is the page URL, or null. */
    fun selectedIndex(pageUrl: String?): Int? = items?.indexOfFirst { it.url == pageUrl }?.takeIf { it >= 0 }
}
