package auth.ui

import app.devicephone.Country

/**
 * Wraps a mapper function to work with index-based item generation.
 *
 * @param mapper Function to map Country to key/item
 * @param countries List of countries to map from
 * @see androidx.compose.foundation.lazy.LazyColumn
 */
class ItemMapper(
    private val mapper: (Country) -> Any?,
    private val countries: List<Country>,
) : (Int) -> Any? {
    /**
     * p1 must be a valid index into countries, or the list access throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(p1: Int): Any? = mapper(countries[p1])
}
