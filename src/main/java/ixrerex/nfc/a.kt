package ixrerex.nfc

import com.ixrerex.core.Controller

/**
 * Loads the chip-certificate model [b] from the data file that ships with the SDK (one accepted
 * country a line) into the controller's data manager.
 */
class a(private val controller: Controller) {
    fun a() {
        // A missing asset throws IOException; blank lines are dropped before the model is stored.
        val countries = controller.context.assets.open(FILE).bufferedReader().use { it.readLines() }
        // It is stored under b's class, so lookups by b::class.java find it.
        controller.dataManager.put(b::class.java, b(countries.filter { it.isNotBlank() }))
    }

    private companion object {
        private const val FILE = "nfc_chip_countries.txt"
    }
}
