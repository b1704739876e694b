/*
 * Holds the inputs for a signing request and validates them when it is built. Any instance
 * therefore has a non-blank appKey, a nonzero businessId and an environment of 0, 1 or 2.
 */
package app.network3

class NetworkSecuritySigningInput(
    val appKey: String,
    val businessId: Int = 23,
    val data: String,
    val environment: Int,
) {
    init {
        require(appKey.isNotBlank()) { "SecurityGuard appKey is required" }
        require(businessId != 0) { "Non-MTOP SecurityGuard bizId must not be zero" }
        // Any other environment value, including a negative one, throws IllegalArgumentException.
        require(environment in 0..2) { "SecurityGuard env must be online=0, pre=1, or daily=2" }
    }

    /**
     * Equality and hashCode both cover all four fields, so equal inputs give equal hashes and
     * instances can serve as map keys.
     */
    override fun equals(other: Any?): Boolean = when {
        this === other -> true
        other !is NetworkSecuritySigningInput -> false
        appKey != other.appKey -> false
        businessId != other.businessId -> false
        data != other.data -> false
        environment != other.environment -> false
        else -> true
    }

    override fun hashCode(): Int {
        var result = appKey.hashCode()
        result = 31 * result + businessId.hashCode()
        result = 31 * result + data.hashCode()
        result = 31 * result + environment.hashCode()
        return result
    }

    override fun toString(): String =
        "NetworkSecuritySigningInput(appKey=$appKey, " +
                "businessId=$businessId, " +
                "data=$data, " +
                "environment=$environment)"
}
