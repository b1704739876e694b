/*
 * Routes deep-link strings. parseRoute turns a string into an Intent2, and resolveAccessLevel
 * classifies the parsed tab or page target as public, protected or unsupported. resolveDecision
 * combines that class with the caller's access mode to choose between dispatching, asking for
 * authentication or refusing. handleUri answers profile links that carry a song or generation id
 * from app state; any other link goes to dispatchRoute, which hands the route to the shell,
 * records a share-landing event when a shareId is present and logs targets that failed to
 * dispatch.
 */
package app.navigation

import android.net.Uri
import app.analytics2.AnalyticsEvents
import app.analytics2.TelemetryHub
import app.deeplink.DeepLinkParser
import app.deeplink.Intent2
import app.deeplink.Intent2.Page as PageIntent
import app.deeplink.Intent2.Tab as TabIntent
import app.deeplink.Intent2.Unknown as UnknownIntent
import app.deeplink.Intent2.Web as WebIntent
import app.deeplink.LinkResolver
import app.deeplink.Market
import app.profile2.AppShell
import java.util.Locale

internal object DeepLinkRouter {
    private val SCHEME = "happyshrimp://"

    internal enum class AccessLevel {
        Public,
        Protected,
        Unsupported
    }

    internal enum class AccessDecision {
        DispatchDirectly,
        RequireAuthentication,
        Unsupported
    }

    /**
     * Targets are lowercased before matching, so a page target "Settings" becomes "settings" and
     * is Protected. Web routes are always Public, and any target outside these lists is
     * Unsupported.
     */
    fun resolveAccessLevel(uri: String): AccessLevel = when (val parsed = parseRoute(uri)) {
        is TabIntent -> when (parsed.target.lowercase()) {
            "create",
            "explore",
            "square",
            "feed",
            "home",
            "library",
                -> AccessLevel.Public

            "me",
            "profile",
                -> AccessLevel.Protected

            else -> AccessLevel.Unsupported
        }

        is PageIntent -> when (parsed.target.lowercase()) {
            "create",
            "player",
            "reference",
            "remix",
            "scrollplayer",
            "share",
                -> AccessLevel.Public

            "comment",
            "editprofile",
            "login",
            "notifications",
            "orders",
            "regenerate",
            "settings",
            "subscriptions",
                -> AccessLevel.Protected

            else -> AccessLevel.Unsupported
        }

        is WebIntent -> AccessLevel.Public
        is UnknownIntent -> AccessLevel.Unsupported
    }

    /**
     * accessMode is the package-level app.navigation.AccessLevel, not the nested enum. A Guest on
     * a Public route needs authentication only when includeSuspendedVisitorTabs is true, while a
     * Guest on a Protected route always does. For example, a Guest opening the "orders" page gets
     * RequireAuthentication.
     */
    fun resolveDecision(
        accessMode: app.navigation.AccessLevel,
        uri: String,
        includeSuspendedVisitorTabs: Boolean = false,
    ): AccessDecision = when (resolveAccessLevel(uri)) {
        AccessLevel.Public -> {
            if (
                includeSuspendedVisitorTabs &&
                accessMode == app.navigation.AccessLevel.Guest
            ) {
                AccessDecision.RequireAuthentication
            } else {
                AccessDecision.DispatchDirectly
            }
        }

        AccessLevel.Protected -> {
            if (accessMode == app.navigation.AccessLevel.Guest) {
                AccessDecision.RequireAuthentication
            } else {
                AccessDecision.DispatchDirectly
            }
        }

        AccessLevel.Unsupported -> AccessDecision.Unsupported
    }

    fun handleUri(uri: String, app: AppShell): Boolean {
        // If parsing throws, parsedUri is null, so target, targetSongId and generationId stay null
        // and the profile case below is skipped.
        val parsedUri = runCatching { Uri.parse(uri) }.getOrNull()
        val target = parsedUri
            ?.getQueryParameter("target")
            ?.lowercase(Locale.ROOT)
        val targetSongId = parsedUri
            ?.getQueryParameter("targetSongId")
            ?.trim()
        val generationId = parsedUri
            ?.getQueryParameter("generationId")
            ?.trim()
        // A profile or me target with a non-empty trimmed targetSongId or generationId is not
        // dispatched; the result is whatever app.isDraftPending reports.
        if (
            (target == "profile" || target == "me") &&
            (!targetSongId.isNullOrEmpty() || !generationId.isNullOrEmpty())
        ) {
            return app.isDraftPending
        }

        return dispatchRoute(uri, app::handleRoute)
    }

    fun dispatchRoute(uri: String, dispatch: (Intent2) -> Boolean): Boolean {
        val route = parseRoute(uri)
        DeeplinkRouter.logInfo("handle route type=${route::class.simpleName}")
        if (route is UnknownIntent) {
            DeeplinkRouter.logWarning("Unknown route")
            return false
        }

        // The search page is refused before dispatch, so it produces no share analytics and no
        // unsupported-target warning.
        if (route is PageIntent && route.target.equals("search", ignoreCase = true)) {
            DeeplinkRouter.logInfo("Ignoring retired page target=search")
            return false
        }

        val isPageRoute = route is PageIntent
        // dispatch runs exactly once, and its result decides both the analytics result and the
        // return value.
        val dispatched = dispatch(route)

        // Analytics for share deep links.
        val parsed = runCatching { Uri.parse(uri) }.getOrNull()
        val shareId = parsed?.getQueryParameter("shareId")?.takeIf { it.isNotBlank() }
        if (parsed != null && shareId != null) {
            TelemetryHub.track(
                AnalyticsEvents.shareLanding(
                    shareId = shareId,
                    channel = parsed.getQueryParameter("utm_source")
                        ?: parsed.getQueryParameter("source")
                        ?: "unknown",
                    result = if (dispatched) "success" else "fail",
                    triggerSource = parsed.getQueryParameter("sharerUid") ?: "unknown",
                    triggerId = parsed.getQueryParameter("id")
                        ?: parsed.pathSegments.lastOrNull()
                        ?: "unknown",
                )
            )
        }

        // Failed dispatches log a warning that names the route kind, and the tab or page target
        // where there is one.
        if (!dispatched) {
            when {
                route is TabIntent -> {
                    DeeplinkRouter.logWarning("Unsupported tab target: ${route.target}")
                }

                isPageRoute -> {
                    DeeplinkRouter.logWarning("Unsupported page target: ${(route as PageIntent).target}")
                }

                route is WebIntent -> {
                    DeeplinkRouter.logWarning("Web route could not be opened")
                }

                route is UnknownIntent -> Unit
            }
        }
        return dispatched
    }

    /**
     * Null or empty links are rejected. The scheme prefix is matched case-insensitively, and any
     * other link must pass LinkResolver.isAllowedUrl.
     */
    fun isSupportedLink(link: String?): Boolean =
        !link.isNullOrEmpty() &&
            (
                link.startsWith(SCHEME, ignoreCase = true) ||
                    LinkResolver.isAllowedUrl(link)
                )

    /**
     * The mainland-market parser is tried first, then LinkResolver. A URL both reject becomes a
     * WebIntent only if it is allowed; otherwise the UnknownIntent from LinkResolver is returned.
     */
    fun parseRoute(uri: String): Intent2 {
        val parsedInApp = DeepLinkParser.parseForMarket(uri, Market.MAINLAND)
        if (parsedInApp !is UnknownIntent) return parsedInApp

        val resolved = LinkResolver.resolveUrl(uri)
        if (resolved !is UnknownIntent) return resolved

        return if (LinkResolver.isAllowedUrl(uri)) {
            WebIntent(uri)
        } else {
            resolved
        }
    }
}
