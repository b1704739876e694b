/*
 * Serializable report payload whose fields are all optional and default to null.
 */
package community

import kotlinx.serialization.Serializable

@Serializable
internal data class ReportBody(
  val policyViolations: List<String>? = null,
  val qualityIssues: List<String>? = null,
  val reason: String? = null,
)
