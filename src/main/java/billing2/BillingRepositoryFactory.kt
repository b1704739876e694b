/*
 * Wires a SubscriptionViewController whose OrderManagementViewModel reads through a
 * FallbackRepository. Both repositories given to it are built on the same HttpClient: the primary
 * joins order history with in-app purchases, and the fallback joins in-app purchases with member
 * data.
 */
package billing2

import billing.InAppPurchaseRepositoryImpl
import billing.MemberRepository
import billing.OrderHistoryRepository
import io.ktor.client.HttpClient

/**
 * Builds the subscription view controller with its repositories.
 */
class BillingRepositoryFactory {
    fun createRepository(
        httpClient: HttpClient,
        platform: String?,
    ): SubscriptionViewController {
        // This one instance, carrying the possibly null platform, is shared by both the primary
        // and the fallback repository.
        val inAppPurchaseRepository = InAppPurchaseRepositoryImpl(
            httpClient = httpClient,
            platform = platform,
        )
        val orderHistoryRepository = OrderHistoryRepository(httpClient)
        val primaryRepository = OrderAndPurchaseRepository(
            orderApi = orderHistoryRepository,
            inAppPurchaseApi = inAppPurchaseRepository,
        )
        val backupRepository = SubscriptionRepository(
            inAppPurchaseApi = inAppPurchaseRepository,
            memberApi = MemberRepository(httpClient),
        )

        return SubscriptionViewController(
            viewModel = OrderManagementViewModel(
                dataSource = FallbackRepository(
                    primary = primaryRepository,
                    fallback = backupRepository,
                ),
            ),
        )
    }
}
