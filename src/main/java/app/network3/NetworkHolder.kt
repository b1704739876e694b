package app.network3

/** Currently installed security service and signing provider. */
object NetworkHolder {
    @Volatile
    var service: NetworkService = PassThroughService

    @Volatile
    var provider: RequestProvider? = null
}
