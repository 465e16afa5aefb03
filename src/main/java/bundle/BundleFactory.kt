package bundle

import model.ItemsBundle

/** Makes the empty ItemsBundle that an instance keeps under [key]. */
class BundleFactory(val key: Int) {
    fun create(): Any = ItemsBundle()
}
