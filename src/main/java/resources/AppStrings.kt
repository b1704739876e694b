package resources

/**
 * String resource ids by name.
 */
object AppStrings {
    @JvmField val appVersion: Int = R.string.app_version
    @JvmField val logOut: Int = R.string.log_out
    @JvmField val emptyOrders: Int = R.string.empty_orders
}
