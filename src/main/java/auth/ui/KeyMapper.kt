package auth.ui

import app.devicephone.Country

/**
 * Wraps a mapper function to work with index-based key generation.
 *
 * @param mapper Function to map Country to key
 * @param countries List of countries to map from
 * @see androidx.compose.foundation.lazy.LazyColumn
 */
class KeyMapper(
    private val mapper: (Country) -> Any?,
    private val countries: List<Country>,
) : (Int) -> Any? {
    /**
     * LazyColumn keys must be unique, so mapper needs a distinct value per country.
     */
    override fun invoke(p1: Int): Any? = mapper(countries[p1])
}
