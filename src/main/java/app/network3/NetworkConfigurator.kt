/*
 * Installs the service and signing provider into the shared NetworkHolder fields.
 */
package app.network3

object NetworkConfigurator {
    fun setService(service: NetworkService) {
        NetworkHolder.service = service
    }

    fun setProvider(provider: RequestProvider) {
        NetworkHolder.provider = provider
    }
}
