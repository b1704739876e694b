package app.explore

internal object ScrollStateFactory {
    /** Whether a downward pull on the pager may start a pull-to-refresh. */
    object ScrollStateRule {
        /**
         * Only with pulling enabled, resting on the first page, and no refresh already running.
         */
        fun resolve(
            pullEnabled: Boolean,
            currentPage: Int,
            firstPage: Boolean,
            refreshing: Boolean,
        ): Boolean = pullEnabled && currentPage == 0 && firstPage && !refreshing
    }
}
