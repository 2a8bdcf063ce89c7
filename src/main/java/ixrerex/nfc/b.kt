package ixrerex.nfc

import java.util.Locale

/**
 * Chip-certificate model: the issuing countries (MRZ codes) whose chips are accepted.
 */
class b(countries: Collection<String>) {
    /**
     * Both sides are trimmed and upper-cased with Locale.ROOT, so " nld" matches "NLD".
     */
    private val countries = countries.map { it.trim().uppercase(Locale.ROOT) }.toSet()

    /**
     * True when chips of [country] are accepted.
     */
    fun a(country: String): Boolean = country.trim().uppercase(Locale.ROOT) in countries
}
