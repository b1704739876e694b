/*
 * Renders the phone-number sign-in screen: a country-code prefix with a digits-only number field,
 * a send-code button, an agreement checkbox with terms and privacy links, and an agreement dialog.
 * The caller owns the phone text and the request status through LoginUiState, and receives changes
 * through the onPhoneChanged and onContinue callbacks. The screen itself only holds whether the
 * user has agreed and whether the dialog is open. Pressing the button while the agreement is
 * unchecked opens the dialog instead of continuing, and accepting there checks the box and
 * continues in one step. AuthNavigationBar draws the optional close or skip control at the top,
 * and trackEvent sends each user action to TelemetryHub tagged as an sms login action.
 */
package auth.ui

import app.resources.AppStrings
import app.resources.DrawableIds
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dialog.ActionDialog
import dialog.HHDialogAction as DialogAction
import dialog.DialogButtonStyle
import dialog.sheetDismiss as clickableWithTag
import privacy.AppLinks
import app.design.BrandColors
import app.auth2.LoginUiState
import androidx.activity.compose.BackHandler
import app.analytics2.AnalyticsEvents
import app.analytics2.TelemetryHub

/**
 * The layout sizes itself from the height left after the system bars and the keyboard, so short
 * screens get tighter spacing and scroll rather than clip. onBack and isEnd are passed straight to
 * AuthNavigationBar, and with onBack null no top control is shown.
 */
@Composable
fun PhoneLoginScreen(
    state: LoginUiState,
    onPhoneChanged: (String) -> Unit,
    onContinue: () -> Unit,
    onBack: (() -> Unit)? = null,
    isEnd: Boolean = false,
) {
    val focusManager = LocalFocusManager.current
    // Held with remember only, so the agreement resets to unchecked whenever this screen leaves
    // the composition. It is set either by the checkbox or by the dialog's agree action.
    var agreed by remember { mutableStateOf(false) }
    // True while the agreement dialog is shown; it also enables the BackHandler below.
    var popupVisible by remember { mutableStateOf(false) }
    // Decides both whether the send button accepts clicks and whether it is drawn at full or 60%
    // opacity. The label text is chosen separately, from activeMethod and the cooldown.
    val canContinue = state.canRequestOtp
    // Read here because stringResource can only be called in composable scope, not inside the
    // semantics lambda that uses this value.
    val agreementDescription = stringResource(AppStrings.agreementDescription)
    val secondaryTextColor = Color(0xFF7D7D7D)
    val backgroundColor = BrandColors.Screen.background
    val linkStyles =
        TextLinkStyles(
            style =
                SpanStyle(
                    color = BrandColors.accent,
                ),
        )
    // The same annotated text, with its two tappable links, is shown beside the checkbox and again
    // as the dialog message, so both places open the same agreement and privacy URLs.
    val annotatedString =
        buildAnnotatedString {
            append(stringResource(AppStrings.termsPrefix))

            // The link wraps only the terms-link text appended inside it, so only that span gets
            // the accent color and opens the user agreement URL when tapped.
            withLink(
                LinkAnnotation.Url(
                    AppLinks.userAgreementUrl(),
                    linkStyles,
                ),
            ) {
                append(stringResource(AppStrings.termsLink))
            }

            append(stringResource(AppStrings.termsAnd))

            withLink(
                LinkAnnotation.Url(
                    AppLinks.privacyPolicyUrl(),
                    linkStyles,
                ),
            ) {
                append(stringResource(AppStrings.privacyLink))
            }
        }

    // Enabled only while the dialog is visible, so system back first closes the dialog and logs it
    // as a cancel. While the dialog is hidden, back presses go to whatever other handler is
    // registered.
    BackHandler(popupVisible) {
        trackEvent("agreement_popup_cancel")
        popupVisible = false
    }

    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(backgroundColor)
                .semantics { testTagsAsResourceId = true },
    ) {
        // Tapping outside the inputs hides the keyboard
        Box(
            modifier =
                Modifier
                    .matchParentSize()
                    .pointerInput(Unit) {
                        // Any tap on this full-size layer drops focus, which hides the keyboard.
                        // Because this layer comes before the content, controls drawn above it
                        // receive their own taps instead.
                        detectTapGestures(onTap = { focusManager.clearFocus() })
                    }
                    .clickableWithTag("auth_phone_keyboard_dismiss") { focusManager.clearFocus() },
        )

        // An 88dp strip tinted with the primary color at 5% opacity, fading to transparent. It
        // sits under the status bar because it comes before the inset padding applied below.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(88.dp)
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                BrandColors.primary.copy(alpha = 0.05f),
                                Color.Transparent,
                            ),
                        ),
                    ),
        )

        // Status bar, navigation bar and keyboard insets are removed before measuring, so
        // maxHeight inside this box is the height actually free for the form.
        BoxWithConstraints(
            modifier =
                Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .imePadding(),
        ) {
            // The height the form should fill once 50dp is set aside; for example, a maxHeight of
            // 700dp gives 650dp.
            val availableHeight = maxHeight - 50.dp

            Column(
                modifier = Modifier.fillMaxSize(),
            ) {
                AuthNavigationBar(
                    onBack = onBack,
                    isEnd = isEnd,
                )

                // Takes all the height below the navigation bar and scrolls, so the form can still
                // be reached when the keyboard shrinks the space.
                Column(
                    modifier =
                        Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 32.5.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The minimum height is availableHeight but never under 480dp, and
                    // SpaceBetween keeps the footer at the bottom of that height. Example: a
                    // maxHeight of 700dp gives a 650dp column with the footer at its foot. A
                    // maxHeight of 500dp gives 450dp, which is raised to 480dp, so the column is
                    // taller than the viewport and scrolling takes over.
                    Column(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = availableHeight.coerceAtLeast(480.dp)),
                        verticalArrangement = Arrangement.SpaceBetween,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The top gap grows with screen height but stays between 16dp and 56.5dp.
                        // Examples: a maxHeight of 500dp gives 20dp, 480dp or less gives 16dp, and
                        // 700dp gives 56.5dp. The label reaches the outer BoxWithConstraints
                        // maxHeight from inside these column scopes.
                        Column(
                            modifier =
                                Modifier
                                    .padding(top = (this@BoxWithConstraints.maxHeight - 480.dp).coerceIn(16.dp, 56.5.dp))
                                    .testTag("auth_phone_content"),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The logo is decorative, so it has no content description; the
                            // brand-name image below carries the accessible label.
                            Image(
                                painter = painterResource(DrawableIds.LOGO),
                                contentDescription = null,
                                modifier = Modifier.size(70.dp),
                            )

                            Spacer(modifier = Modifier.height(12.dp))
                            Image(
                                painter = painterResource(DrawableIds.BRAND_NAME),
                                contentDescription = stringResource(AppStrings.brand),
                                modifier = Modifier.height(18.dp).testTag("auth_phone_brand_name"),
                            )

                            // Screens shorter than 550dp after insets get a 32dp gap instead of
                            // 70dp; for example, 540dp gives 32dp and 550dp gives 70dp.
                            Spacer(modifier = Modifier.height(if (this@BoxWithConstraints.maxHeight < 550.dp) 32.dp else 70.dp))

                            Row(
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .height(50.dp)
                                        .clip(RoundedCornerShape(12.dp))
                                        .background(Color(0xFF1D1D1D))
                                        .padding(horizontal = 16.dp),
                                horizontalArrangement = Arrangement.spacedBy(24.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Shows the country calling code from state with a plus sign in
                                // front; it is plain text and cannot be edited here.
                                Text(
                                    text = "+${state.phoneCountry.code}",
                                    color = BrandColors.accent,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Medium,
                                )

                                // The field is controlled: it shows state.phoneInput and only
                                // reports edits through onPhoneChanged, so text appears only once
                                // the caller writes it back into state. With a phoneLength of 11,
                                // typing or pasting "138-0013 80001" reaches the caller as
                                // "13800138000": non-digits are removed and the twelfth digit is
                                // dropped. With a phoneLength of 0, every edit becomes an empty
                                // string. Input is locked whenever activeMethod is set, which is
                                // the same condition that shows the spinner.
                                BasicTextField(
                                    value = state.phoneInput,
                                    // Keep only ASCII digits, capped at the allowed length
                                    onValueChange = { input ->
                                        onPhoneChanged(
                                            input.filter { it in '0'..'9' }.take(state.phoneLength),
                                        )
                                    },
                                    modifier = Modifier.weight(1f).testTag("auth_phone_input"),
                                    enabled = state.activeMethod == null,
                                    textStyle =
                                        TextStyle(
                                            color = BrandColors.accent,
                                            fontSize = 16.sp,
                                        ),
                                    keyboardOptions =
                                        KeyboardOptions(
                                            keyboardType = KeyboardType.Phone,
                                            imeAction = ImeAction.Done,
                                        ),
                                    keyboardActions =
                                        KeyboardActions(
                                            onDone = { focusManager.clearFocus() },
                                        ),
                                    singleLine = true,
                                    cursorBrush = SolidColor(Color(0xFFFFAE2C)),
                                    decorationBox = { inner ->
                                        if (state.phoneInput.isEmpty()) {
                                            // The placeholder is drawn only while the value is
                                            // empty. inner() is called after it, so the cursor is
                                            // still drawn on top.
                                            Text(
                                                text = stringResource(AppStrings.phoneHint),
                                                color = Color(0xFF434343),
                                                fontSize = 16.sp,
                                            )
                                        }
                                        inner()
                                    },
                                )
                            }

                            // Each gradient stop, like the label color, is dimmed to 60% when
                            // canContinue is false, which keeps the disabled look in step with the
                            // clickable's enabled flag.
                            Row(
                                modifier =
                                    Modifier
                                        .padding(top = 24.dp)
                                        .fillMaxWidth()
                                        .height(45.dp)
                                        .clip(RoundedCornerShape(50))
                                        .background(
                                            Brush.horizontalGradient(
                                                0f to Color(0xFFFFD37F).copy(alpha = if (canContinue) 1f else 0.6f),
                                                0.22f to Color(0xFFFFAE2C).copy(alpha = if (canContinue) 1f else 0.6f),
                                                1f to BrandColors.primary.copy(alpha = if (canContinue) 1f else 0.6f),
                                            ),
                                        )
                                        .clickable(
                                            enabled = canContinue,
                                            role = Role.Button,
                                            onClick = {
                                                focusManager.clearFocus()
                                                trackEvent("continue_click")
                                                if (agreed) {
                                                    // The agreement is already accepted, so the caller
                                                    // is asked to continue right away.
                                                    onContinue()
                                                } else {
                                                    // Without agreement the dialog is shown instead; its
                                                    // agree action sets agreed and calls onContinue
                                                    // itself.
                                                    popupVisible = true
                                                }
                                            },
                                        )
                                        .testTag("auth_phone_continue"),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // A non-null activeMethod shows a small spinner before the label,
                                // with an 8dp gap.
                                if (state.activeMethod != null) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(16.dp),
                                        color = Color.White,
                                        strokeWidth = 2.dp,
                                    )
                                    Spacer(modifier = Modifier.width(8.dp))
                                }

                                Text(
                                    text =
                                        when {
                                            // The branches are checked in order, so the sending
                                            // label wins over the cooldown. Example: with
                                            // activeMethod null and otpCooldownSecondsLeft at 30,
                                            // the resend-in text is formatted with 30; at 0 it
                                            // falls back to the send-code label.
                                            state.activeMethod != null -> stringResource(AppStrings.sending)
                                            state.otpCooldownSecondsLeft > 0 ->
                                                stringResource(AppStrings.resendIn, state.otpCooldownSecondsLeft)
                                            else -> stringResource(AppStrings.sendCode)
                                        },
                                    color = Color.White.copy(alpha = if (canContinue) 1f else 0.6f),
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Medium,
                                )
                            }

                            Row(
                                modifier =
                                    Modifier.padding(top = 4.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // This 32dp box is the touch target and carries the checkbox role
                                // and state for accessibility, while the visible circle inside it
                                // is only 12dp.
                                Box(
                                    modifier =
                                        Modifier
                                            .size(32.dp)
                                            .toggleable(
                                                value = agreed,
                                                role = Role.Checkbox,
                                                onValueChange = {
                                                    trackEvent("agreement_click")
                                                    agreed = it
                                                },
                                            )
                                            .semantics { contentDescription = agreementDescription }
                                            .testTag("auth_phone_agreement"),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // The border is visible only while unchecked; once agreed it
                                    // turns transparent and the check icon fills the circle.
                                    Box(
                                        modifier =
                                            Modifier
                                                .size(12.dp)
                                                .clip(CircleShape)
                                                .border(
                                                    1.dp,
                                                    if (agreed) Color.Transparent else secondaryTextColor,
                                                    CircleShape,
                                                ),
                                    ) {
                                        if (agreed) {
                                            // A Color.Unspecified tint leaves the drawable's own
                                            // colors unchanged.
                                            Icon(
                                                painter = painterResource(DrawableIds.CHECK),
                                                contentDescription = null,
                                                modifier = Modifier.fillMaxSize(),
                                                tint = Color.Unspecified,
                                            )
                                        }
                                    }
                                }

                                // weight(1f, fill = false) lets the text take up to the rest of
                                // the row's width without being stretched to fill it, so short
                                // text stays beside the checkbox.
                                Text(
                                    text = annotatedString,
                                    modifier = Modifier.weight(1f, fill = false).padding(top = 8.dp),
                                    color = secondaryTextColor,
                                    fontSize = 12.sp,
                                    lineHeight = 16.sp,
                                )
                            }
                        }

                        // This is the last child of the SpaceBetween column, so it lands at the
                        // bottom of the minimum height computed above.
                        Text(
                            text = stringResource(AppStrings.footerNotice),
                            modifier = Modifier.padding(top = 24.dp, bottom = 12.dp),
                            color = secondaryTextColor,
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }

        if (popupVisible) {
            // Clicking outside does not close the dialog. It closes only through its two actions
            // or onDismiss, and all three clear popupVisible. Agree also sets agreed and calls
            // onContinue, so the user need not press the send button again. The disagree action,
            // onDismiss and the back handler above all log the same cancel event.
            ActionDialog(
                title = stringResource(AppStrings.popupTitle),
                message = annotatedString,
                actions =
                    listOf(
                        DialogAction(
                            id = "agree",
                            title = stringResource(AppStrings.agreeButton),
                            style = DialogButtonStyle.Primary,
                            onSelect = {
                                trackEvent("agreement_popup_click")
                                popupVisible = false
                                agreed = true
                                onContinue()
                            },
                        ),
                        DialogAction(
                            id = "disagree",
                            title = stringResource(AppStrings.disagreeButton),
                            onSelect = {
                                trackEvent("agreement_popup_cancel")
                                popupVisible = false
                            },
                        ),
                    ),
                onDismiss = {
                    trackEvent("agreement_popup_cancel")
                    popupVisible = false
                },
                scheme = darkColorScheme(),
                dismissOnClickOutside = false,
            )
        }
    }
}

/**
 * A top bar of fixed 44dp height that keeps its space even when empty. With onBack set, isEnd
 * chooses a skip text aligned to the end instead of a close icon aligned to the start, and both
 * call onBack. With onBack null nothing is drawn, whatever isEnd is.
 */
@Composable
fun AuthNavigationBar(
    onBack: (() -> Unit)?,
    isEnd: Boolean = false,
) {
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(44.dp)
                .padding(horizontal = 16.dp),
        contentAlignment = if (isEnd) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        when {
            // The padding comes after clickable, so the padded area around the text is part of the
            // tap region.
            onBack != null && isEnd ->
                Text(
                    text = stringResource(AppStrings.skip),
                    modifier =
                        Modifier
                            .clickable(role = Role.Button, onClick = onBack)
                            .testTag("auth_skip")
                            .padding(horizontal = 8.dp, vertical = 12.dp),
                    color = BrandColors.accent,
                    fontSize = 14.sp,
                )

            // A 44dp square tap area around a 26dp icon placed at its start.
            onBack != null ->
                Box(
                    modifier =
                        Modifier
                            .size(44.dp)
                            .clickable(role = Role.Button, onClick = onBack)
                            .testTag("auth_close"),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Image(
                        painter = painterResource(DrawableIds.CLOSE),
                        contentDescription = stringResource(AppStrings.close),
                        modifier = Modifier.size(26.dp),
                    )
                }
        }
    }
}

/**
 * Sends one login action event per call, with the given action name and the fixed "sms" value, so
 * every event from this screen shares that second argument.
 */
private fun trackEvent(action: String) {
    TelemetryHub.track(
        AnalyticsEvents.loginAction(
            action,
            "sms",
        ),
    )
}
