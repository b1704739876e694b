/*
 * Keeps a volatile, swappable MeteredPolicySource and asks it for the policy on every call; the
 * policy is Unmetered until replaced.
 */
package app.playback2

import kotlin.jvm.Volatile

object MeteredPolicyHolder {
    @Volatile
    private var policy: MeteredPolicySource = MeteredPolicySource { MeteredPolicy.Unmetered }

    fun setPolicySource(source: MeteredPolicySource) {
        policy = source
    }

    fun getCurrentPolicy(): MeteredPolicy = policy.current()
}
