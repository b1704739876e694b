/*
 * Classifies how a page was reached: a null or blank intent source gives "launch", message_center
 * into creation_result gives "message_center", and everything else gives "navigation".
 */
package app.analytics2

object NavigationSourceResolver {
    fun resolveSource(intentSource: String?, currentPageName: String): String {
        if (intentSource.isNullOrBlank()) {
            return "launch"
        }
        if (currentPageName.trim() == "creation_result" && intentSource.trim() == "message_center") {
            return "message_center"
        }
        return "navigation"
    }
}
