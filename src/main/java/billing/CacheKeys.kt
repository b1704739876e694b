package billing

/** Prefixes of the purchase plan cache keys in [ApplicationScopes]. */
object CacheKeys {
    const val PURCHASE_LIST = "purchase_list_"
    const val PURCHASE_INFO = "purchase_info_"
}
