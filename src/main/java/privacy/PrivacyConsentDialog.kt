/*
 * Shows a two-stage consent dialog whose content fades in over 500 ms. Dismissing in the first
 * stage switches the same dialog to an exit notice, and only a dismissal in that second stage
 * calls onExit. Confirming in either stage calls onAgree. The body text goes through
 * buildAgreementText, which tags each link label with its URL. A tap looks up the tag at the
 * tapped offset and opens that URL, logging any failure instead of throwing.
 */
package privacy

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.text.ClickableText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.sp
import dialog.HHConfirmDialog as ConfirmDialog
import dialog.ConsentKind
import app.resources.ResourceIds

private val linkStyle = SpanStyle(color = Color(0xFFE8E8E8))

@Composable
fun PrivacyConsentDialog(
    onAgree: () -> Unit,
    onExit: () -> Unit,
) {
    // Survives configuration changes: 1 shows the consent body, 2 the exit notice, and the body
    // and dismiss text both follow it.
    var stage by rememberSaveable { mutableIntStateOf(1) }
    var agreed by rememberSaveable { mutableStateOf(false) }
    // Starts at 1 when the flag was already restored as true, so a recreated dialog does not fade
    // in again; on first show it starts at 0.
    val contentAlpha = remember { Animatable(if (agreed) 1f else 0f) }

    LaunchedEffect(Unit) {
        // Set before the animation runs, so a recreation even mid-fade restores fully opaque.
        agreed = true
        contentAlpha.animateTo(
            targetValue = 1F,
            animationSpec = tween(
                durationMillis = 500,
                delayMillis = 0,
                easing = LinearEasing
            )
        )
    }
    // Swallow back presses while the dialog is shown.
    BackHandler {
    }
    val privacyUrl =
        remember { AppLinks.privacyPolicyUrl() }
    val termsUrl =
        remember { AppLinks.userAgreementUrl() }
    val uriHandler = LocalUriHandler.current
    // Surrounding whitespace is trimmed, and any exception from openUri is caught and logged so a
    // bad link leaves the dialog running.
    val openAgreement: (String) -> Unit = { rawUrl: String ->
        val url = rawUrl.trim()
        runCatching { uriHandler.openUri(url) }.onFailure { error ->
            Log.e(
                "PrivacyDialog",
                "Failed to open agreement URL: $url",
                error
            )
        }
    }

    // Runs on first composition and again each time stage changes.
    LaunchedEffect(stage) {
        Log.i(
            "PrivacyDialog",
            "render: stage=$stage, privacy=$privacyUrl, terms=$termsUrl"
        )
    }
    val appName = stringResource(ResourceIds.app_name)
    val bodyText = if (stage == 1) {
        stringResource(ResourceIds.privacy_consent_body, appName)
    } else {
        stringResource(ResourceIds.privacy_exit_notice, appName)
    }
    val contentModifier = Modifier.alpha(contentAlpha.value)

    val title = stringResource(ResourceIds.privacy_consent_title)
    val agreeText = stringResource(ResourceIds.agree_and_continue)
    // The tag follows the stage, so the stage 1 and stage 2 dismiss buttons can be told apart.
    val dismissTag = if (stage == 1) "privacy_disagree" else "privacy_exit"
    val dismissText = if (stage == 1) {
        stringResource(ResourceIds.disagree_and_exit)
    } else {
        stringResource(ResourceIds.cancel_exit)
    }

    ConfirmDialog(
        title = title,
        text = bodyText,
        confirmText = agreeText,
        dismissText = dismissText,
        fraction = 0.6f,
        cancelable = false,
        kind = ConsentKind.PrivacyConsent,
        modifier = contentModifier,
        onConfirm = onAgree,
        onDismiss = {
            if (stage == 1) {
                // The first dismissal only swaps to the exit notice; leaving needs a second
                // dismissal.
                stage = 2
            } else {
                onExit()
            }
        },
        content = {
            val annotatedText = buildAgreementText(
                body = bodyText,
                privacyUrl = privacyUrl,
                termsUrl = termsUrl,
            )
            ClickableText(
                text = annotatedText,
                style = TextStyle(
                    color = Color(0xFF7D7D7D),
                    fontSize = 14.sp,
                    lineHeight = 22.4.sp,
                ),
                onClick = { offset ->
                    annotatedText.getStringAnnotations(offset, offset).firstOrNull()?.let { annotation ->
                        openAgreement(annotation.item)
                    }
                },
            )
        },
        confirmTag = "privacy_agree",
        cancelTag = dismissTag,
    )
}

// Splits the body into plain text and clickable, annotated agreement links.
fun buildAgreementText(
    body: String,
    privacyUrl: String,
    termsUrl: String,
): AnnotatedString = buildAnnotatedString {
    data class Link(
        val label: String,
        val url: String,
        val tag: String,
    )

    // Labels are matched as exact substrings of body; a label absent from body simply gets no
    // link.
    val links = listOf(
        Link("\u300a\u9690\u79c1\u653f\u7b56\u300b", privacyUrl, "privacy"),
        Link("\u300a\u7528\u6237\u670d\u52a1\u534f\u8bae\u300b", termsUrl, "terms"),
    )

    var cursor = 0
    while (cursor < body.length) {
        // Finds the earliest label at or after cursor; if both labels started at the same index,
        // minByOrNull keeps the first in list order.
        val next = links
            .mapNotNull { link ->
                body.indexOf(link.label, startIndex = cursor)
                    .takeIf { index -> index >= 0 }
                    ?.let { index -> index to link }
            }
            .minByOrNull { (index, _) -> index }

        // No label remains past cursor, so the rest is plain text and the loop ends.
        if (next == null) {
            append(body.substring(cursor))
            break
        }

        val (index, link) = next
        // Example: a 3-character label found at index 4 with cursor 0 appends characters 0 to 3 as
        // plain text, then the label.
        if (index > cursor) {
            append(body.substring(cursor, index))
        }

        // The annotation is pushed before the style and both are popped right after the label, so
        // only the label's characters carry the tag the click handler reads.
        pushStringAnnotation(tag = link.tag, annotation = link.url)
        pushStyle(linkStyle)
        append(link.label)
        pop()
        pop()

        // With the 3-character label at 4, cursor becomes 7; skipping the whole label keeps it
        // from matching twice and always advances the loop.
        cursor = index + link.label.length
    }
}
