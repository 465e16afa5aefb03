/*
 * The navigation state the commands read and change: the instance list, each instance's bar items
 * and patches, its top bar colors, and the listeners told of each change.
 */
package state

import bundle.BundleFactory
import model.BarColors
import model.BarPosition
import model.Instance
import model.InstanceList
import model.ItemPatch
import model.ItemsBundle
import model.NavItem

class NavigationState(val isNavV2Enabled: Boolean) {

    fun interface Listener {
        fun onChanged()
    }

    /** The current page's entry; its bundle holds its instance's top items. */
    class PageEntry(val bundle: ItemsBundle?)

    val listeners = mutableListOf<Listener>()
    val store = NavigationStore()

    /** instances and instanceList are two views of one list, kept in step. */
    @set:JvmName("assignInstances")
    var instances: List<Instance> = emptyList()
    var instanceList = InstanceList(emptyList())
    val instanceSessions = mutableMapOf<String, ItemsBundle>()

    /** The top bar colors of each instance id. */
    val navBarColors = mutableMapOf<String, BarColors>()

    /** The visible ("**") instance, null while no instance list is set. */
    val pendingInstance: Instance? get() = instances.find { it.isVisible }

    fun setInstances(list: List<Instance>?) {
        instances = list ?: emptyList()
        instanceList = InstanceList(instances)
        notifyListeners()
    }

    fun getInstance(id: String): Instance? = instanceList.instances.find { it.id == id }

    /** The first instance whose visibleIn pattern matches the page; "*" stands for any run of characters. */
    fun currentInstanceId(pageUrl: String?): String? = instances.find { instance ->
        Regex(instance.visibleIn.split("*").joinToString(".*") { Regex.escape(it) }).matches(pageUrl ?: "")
    }?.id

    fun setNavBarColors(instanceId: String, colors: BarColors?) {
        if (colors == null) navBarColors.remove(instanceId) else navBarColors[instanceId] = colors
        notifyListeners()
    }

    fun setItems(bar: BarPosition, instanceId: String, items: List<NavItem>?) {
        val key = bar to instanceId
        if (items == null) store.items.remove(key) else store.items[key] = items
        store.itemPatches.remove(key)
        notifyListeners()
    }

    fun pageEntry(pageUrl: String?): PageEntry? =
        currentInstanceId(pageUrl)?.let { PageEntry(ItemsBundle(store.itemsFor(BarPosition.TOP, it))) }

    /** Gets, or makes and keeps, the factory's value for the instance. */
    fun instanceValue(id: String, factory: BundleFactory): Any =
        store.instanceData.getOrPut(id) { mutableMapOf() }.getOrPut(factory.key) { factory.create() }

    /** The instance's bottom items, kept in instanceSessions. */
    fun snapshot(id: String, pageUrl: String?): ItemsBundle? =
        instanceSessions.getOrPut(id) { ItemsBundle() }.apply { items = store.itemsFor(BarPosition.BOTTOM, id) }

    private fun notifyListeners() {
        for (listener in listeners.toList()) listener.onChanged()
    }
}

class NavigationStore {
    val items = mutableMapOf<Pair<BarPosition, String>, List<NavItem>>()
    val itemPatches = mutableMapOf<Pair<BarPosition, String>, Map<Int, ItemPatch>>()
    val instanceData = mutableMapOf<String, MutableMap<Int, Any>>()

    /** The stored items of the bar and instance, with their patches applied. */
    fun itemsFor(bar: BarPosition, instanceId: String): List<NavItem> {
        val patches = itemPatches[bar to instanceId] ?: emptyMap()
        return (items[bar to instanceId] ?: emptyList()).mapIndexed { index, item ->
            val patch = patches[index] ?: return@mapIndexed item
            item.copy(
                label = patch.label ?: item.label,
                icon = patch.icon ?: item.icon,
                inactiveIcon = patch.inactiveIcon ?: item.inactiveIcon,
                url = patch.url ?: item.url,
                badge = if (patch.hasBadge) patch.badge else item.badge
            )
        }
    }

    /** Fills the bundle with the instance's top items and returns it. */
    fun storeBundle(instanceId: String, bundle: ItemsBundle): ItemsBundle? =
        bundle.apply { items = itemsFor(BarPosition.TOP, instanceId) }
}
