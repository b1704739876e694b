/*
 * Stores the remaining balance as a long under one settings key and reads it back as a Balance.
 */
package billing

import app.billing2.Balance
import com.russhwolf.settings.Settings

class BalanceStorage(
    private val settings: Settings
) {
    fun getBalance(): Balance? {
        // Returns null until saveBalance has stored a value.
        return settings.getLongOrNull(KEY_BALANCE)?.let(::Balance)
    }

    fun saveBalance(balance: Balance) {
        settings.putLong(KEY_BALANCE, balance.remaining)
    }

    private companion object {
        private const val KEY_BALANCE = "billing.balance.remaining"
    }
}
