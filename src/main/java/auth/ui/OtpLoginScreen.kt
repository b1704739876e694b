/*
 * Runs a phone-number OTP login flow in Compose. OtpLoginScreen builds an AuthViewModel over the
 * shared auth repository, collects its LoginUiState, and shows either a phone-entry step or a
 * code-entry step depending on whether state.otpRequestId is set. User input goes back through
 * view model callbacks such as onPhoneChanged, requestOtp, onCodeChanged, selectCountry and
 * clearOtp. One-shot LoginEvents from getEvents drive toasts, a reactivation dialog and leaving
 * the screen. Local flags layer the country picker sheet and the reactivation dialog over the
 * steps, and the view model is closed when the screen leaves composition.
 */
package auth.ui

import app.analytics2.AnalyticsEvents
import app.analytics2.TelemetryHub
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.AppServices
import app.errors.resolveMessage
import app.design.AppIcon
import app.design.AppShapes
import app.design.BrandColors
import app.design.IconType
import dialog.HHConfirmDialog as ConfirmDialog
import dialog.ConsentKind
import dialog.InputObserver
import dialog.LocalToastController
import dialog.HHToastPortal as ToastPortal
import dialog.markInteractive as automationItem
import dialog.keyedInteraction as automationKey
import dialog.pageInteraction as automationRoot
import dialog.findItemIndex as automationScrollIndex
import dialog.sheetDismiss as automationTap
import dialog.dismissById as automationTarget
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.auth2.AuthViewModel
import app.auth2.LoginEvent
import app.auth2.LoginUiState
import app.devicephone.Country
import app.devicephone.CountryCodes
import app.resources.ResourceIds
import app.analytics.AemPageTracking.TrackAemPage as TrackPageView

/**
 * Brand colour used only for the text cursor of the phone field and the country search field; the
 * OTP field draws its own cursor in otpCodeDisplay.
 */
private val inputColor = Color(0xFFFF2D72)

/**
 * Entry point for the login flow. When onBack is null, no back or skip control is built and a
 * SessionEstablished event does nothing. skipVerification changes only the skip analytics and is
 * passed on to the code step's navigation bar.
 */
@Composable
fun OtpLoginScreen(onBack: (() -> Unit)? = null, skipVerification: Boolean = false) {
    // Plain remember with no keys, so the repository and view model are built once for as long as
    // this call stays in composition. A fresh instance is built if it re-enters, and the
    // DisposableEffect below closes the old one.
    val repository = remember { AppServices.authRepository }
    val viewModel = remember { AuthViewModel(repository) }
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED; between
    // collections `state` keeps its last value.
    val state by viewModel.stateFlow.collectAsStateWithLifecycle()
    // The page name follows the same switch the AnimatedContent uses: a null otpRequestId reports
    // "Login", any request id reports "LoginVerify".
    TrackPageView(if (state.otpRequestId == null) "Login" else "LoginVerify")
    val context = LocalContext.current
    // onSkip stays null when there is no onBack, and that null reaches the steps, so otpTopBar
    // hides its back button instead of showing a dead one.
    val onSkip: (() -> Unit)? = if (onBack == null) {
        null
    } else {
        {
            // The skip event is sent only in skipVerification mode. clearOtp always runs before
            // leaving the screen.
            if (skipVerification) TelemetryHub.track(AnalyticsEvents.loginMethodClick("skip", "sms"))
            viewModel.clearOtp()
            onBack()
        }
    }

    // 验证码步骤中返回键回到手机号步骤
    BackHandler(enabled = state.otpRequestId != null) {
        viewModel.clearOtp()
    }

    // Opens the country sheet; both selecting a country and dismissing the sheet set it back to
    // false, so the sheet leaves composition either way.
    var showCountryPicker by remember { mutableStateOf(false) }
    val toastController = LocalToastController.current
    // Holds the pending AccountDeactivated event; non-null shows the reactivation dialog. It is
    // plain remember state, so it does not survive this screen leaving composition.
    var reactivateToken by remember { mutableStateOf<LoginEvent.AccountDeactivated?>(null) }

    // Keyed on the remembered view model, so onDispose runs once, when the screen leaves
    // composition, and releases whatever close() tears down.
    DisposableEffect(viewModel) {
        onDispose { viewModel.close() }
    }
    // The collector lives as long as this view model instance. SessionEstablished does nothing when onBack
    // is null.
    LaunchedEffect(viewModel) {
        // Event types other than the three handled fall into the else branch and are dropped. A
        // ShowToast that arrives while no toast controller is provided is also dropped, because
        // show is called through a safe call.
        viewModel.getEvents.collect { event ->
            when (event) {
                is LoginEvent.AccountDeactivated -> reactivateToken = event
                is LoginEvent.ShowToast -> toastController?.show(context.resolveMessage(event.error))
                is LoginEvent.SessionEstablished -> onBack?.invoke()
                else -> Unit
            }
        }
    }
    // testTagsAsResourceId exposes every testTag below as a resource id, so UI automation tools
    // can find nodes such as "auth_phone_input" by id.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BrandColors.Scheme.background)
            .semantics { testTagsAsResourceId = true },
    ) {
        // The target is only "has an OTP session". Switching between PhoneLoginScreen and
        // otpPhoneStep happens inside one target and is not animated. During the 220 ms fade, the
        // outgoing step keeps its branch but reads the latest state.
        AnimatedContent(
            targetState = state.otpRequestId != null,
            transitionSpec = {
                fadeIn(tween(220)) togetherWith fadeOut(tween(220))
            },
            label = "otp-step",
        ) { inCodeStep ->
            if (inCodeStep) {
                // Resend calls requestOtp directly, without the continue_click event that the
                // phone step sends. Its back action only clears the OTP so the phone step returns,
                // while onSkip leaves the flow.
                otpCodeStep(
                    state = state,
                    onCodeChanged = viewModel::onCodeChanged,
                    onResend = viewModel::requestOtp,
                    onBack = { viewModel.clearOtp() },
                    onSkip = onSkip,
                    skipVerification = skipVerification,
                )
            } else if (state.phoneCountryLocked) {
                // Used instead of otpPhoneStep when the country is locked; it gets requestOtp
                // unwrapped, so no continue_click event is tracked from this branch.
                PhoneLoginScreen(
                    state,
                    viewModel::onPhoneChanged,
                    viewModel::requestOtp,
                    onSkip,
                    skipVerification,
                )
            } else {
                // The country-picker callback only raises the local flag; the actual country
                // change happens in the sheet's onSelect through selectCountry.
                otpPhoneStep(
                    state = state,
                    onPhoneChanged = viewModel::onPhoneChanged,
                    onCountryPick = { showCountryPicker = true },
                    onRequestOtp = {
                        TelemetryHub.track(AnalyticsEvents.loginMethodClick("continue_click", "sms"))
                        viewModel.requestOtp()
                    },
                    onBack = onSkip,
                )
            }
        }
    }

    // Composed outside the root Box so the modal sheet sits over both steps; it reads
    // state.phoneCountry fresh on every recomposition to mark the current row.
    if (showCountryPicker) {
        otpCountryPickerSheet(
            selected = state.phoneCountry,
            onSelect = {
                viewModel.selectCountry(it)
                showCountryPicker = false
            },
            onDismiss = { showCountryPicker = false },
        )
    }
    // Keyed on the boolean rather than the event, so loginShown is tracked only when the token
    // goes from null to non-null. Example: a second AccountDeactivated arriving while the dialog
    // is still open keeps the key true and is not tracked again.
    LaunchedEffect(reactivateToken != null) {
        if (reactivateToken != null) {
            TelemetryHub.track(AnalyticsEvents.loginShown("login"))
        }
    }
    // Copies the delegated state into a local val because a `by` delegated var cannot be
    // smart-cast to non-null. The lambdas below also capture this exact event.
    val reactivate = reactivateToken
    if (reactivate != null) {
        // Confirm sends the event's reactivateToken to reactivateLogin and then hides the dialog.
        // Dismiss only tracks system_close and hides it. remainingDays is formatted into the
        // message string.
        ConfirmDialog(
            title = stringResource(ResourceIds.reactivateTitle),
            text = stringResource(ResourceIds.reactivateMessage, reactivate.remainingDays),
            onConfirm = {
                TelemetryHub.track(AnalyticsEvents.loginAction("login", "reactivate"))
                viewModel.reactivateLogin(reactivate.reactivateToken)
                reactivateToken = null
            },
            onDismiss = {
                TelemetryHub.track(AnalyticsEvents.loginClose("login", "system_close"))
                reactivateToken = null
            },
            confirmText = stringResource(ResourceIds.reactivateConfirm),
            fraction = 0.6f,
            kind = ConsentKind.PrivacyConsent,
            confirmTag = "auth_reactivate_confirm",
            cancelTag = "auth_reactivate_cancel",
        )
    }
}

/**
 * Phone-number entry step. Digits flow up through onPhoneChanged, and the step re-renders from
 * state.phoneInput, so the field shows only what the view model keeps.
 */
@Composable
private fun otpPhoneStep(
    state: LoginUiState,
    onPhoneChanged: (String) -> Unit,
    onCountryPick: () -> Unit,
    onRequestOtp: () -> Unit,
    onBack: (() -> Unit)? = null,
) {
    // The requester is attached to the phone field below; requestFocus is called from an effect,
    // after composition has applied that modifier.
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current

    // 进入页面时直接请求焦点并拉起键盘
    // 使用 LaunchedEffect(Unit) 只在页面创建时执行一次
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
    // The first child is a full-size tap catcher drawn under the Column, so taps on empty space
    // clear focus and close the keyboard, while taps on the field or buttons reach those first.
    Box(modifier = Modifier.fillMaxSize()) {
        // 点击空白处收起键盘
        Box(
            modifier = Modifier
                .matchParentSize()
                .pointerInput(Unit) { detectTapGestures(onTap = { focusManager.clearFocus() }) }
                .automationTap("auth_phone_keyboard_dismiss") { focusManager.clearFocus() },
        )
        // imePadding lifts the content above the keyboard. The 0.45 and 0.55 weighted spacers
        // split the leftover height, which places the number row a little above the middle.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            otpTopBar(title = stringResource(ResourceIds.phoneTitle), onBack = onBack)
            Spacer(Modifier.weight(0.45f))
            // The country pill and the number field share one centred row; the field takes the
            // remaining width through weight(1f).
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                // 国家代码小框（如 "CN"）加区号，点击弹出选择器可换国家；phoneCountryLocked=true 时不可点击。
                Row(
                    modifier = Modifier
                        .clip(AppShapes.pill)
                        .then(if (!state.phoneCountryLocked) Modifier.testTag("auth_country_picker").clickable(onClick = onCountryPick) else Modifier)
                        .padding(horizontal = 4.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Shows the country code in capitals inside a faint pill, matching the rows in
                    // the country picker.
                    Text(
                        text = state.phoneCountry.code.uppercase(),
                        modifier = Modifier
                            .clip(AppShapes.pill)
                            .background(BrandColors.Scheme.foreground.copy(alpha = 0.08f))
                            .padding(horizontal = 9.dp, vertical = 5.dp),
                        color = BrandColors.Scheme.foreground,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // The dropdown arrow is shown only while the pill is clickable, so a locked
                    // country gives no hint of a picker.
                    if (!state.phoneCountryLocked) {
                        Icon(
                            imageVector = Icons.Filled.KeyboardArrowDown,
                            contentDescription = "Choose country",
                            modifier = Modifier.size(20.dp),
                            tint = BrandColors.Scheme.foreground,
                        )
                    }
                    // The dial code is stored without its plus sign, which is added here for
                    // display.
                    Text(
                        text = "+" + state.phoneCountry.dialCode,
                        color = BrandColors.Scheme.foreground,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.width(10.dp))
                // Input is reduced to ASCII digits and cut to state.phoneLength before reaching
                // the view model. Example: pasting "+1 (555) 123" gives "1555123", and with
                // phoneLength 5 that becomes "15551". The field is disabled while any request is
                // in flight, that is, while activeMethod is non-null.
                BasicTextField(
                    value = state.phoneInput,
                    onValueChange = { value ->
                        val digits = value.filter { it in '0'..'9' }
                        onPhoneChanged(digits.take(state.phoneLength))
                    },
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(focusRequester)
                        .testTag("auth_phone_input"),
                    enabled = state.activeMethod == null,
                    textStyle = TextStyle(
                        color = BrandColors.Scheme.foreground,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Normal,
                    ),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
                    singleLine = true,
                    cursorBrush = SolidColor(inputColor),
                    decorationBox = { innerTextField ->
                        if (state.phoneInput.isEmpty()) {
                            // Placeholder shown only for empty input: the country's example number
                            // when CountryCodes has one, otherwise the generic phone hint.
                            Text(
                                text = CountryCodes.getExampleNumber(state.phoneCountry.code)
                                    ?: stringResource(ResourceIds.phoneHint),
                                color = BrandColors.Scheme.secondary,
                                fontSize = 28.sp,
                            )
                        }
                        innerTextField()
                    },
                )
            }
            Spacer(Modifier.weight(0.55f))
            // The first matching case wins: an in-flight request shows "sending" even during a
            // cooldown. Example: no request running and otpCooldownSecondsLeft = 30 gives
            // cooldownMessage with 30; zero gives the default send hint.
            val hintText = when {
                state.activeMethod != null -> stringResource(ResourceIds.sendingCode)
                state.otpCooldownSecondsLeft > 0 -> stringResource(ResourceIds.cooldownMessage, state.otpCooldownSecondsLeft)
                else -> stringResource(ResourceIds.sendCodeHint)
            }
            // canRequestOtp alone decides whether the pill is filled and clickable; the spinner
            // follows activeMethod, so both can change independently.
            confirmPill(
                text = hintText,
                selected = state.canRequestOtp,
                loading = state.activeMethod != null,
                onClick = onRequestOtp,
                modifier = Modifier.padding(bottom = 24.dp).testTag("auth_phone_continue"),
            )
        }
    }
}

/**
 * Code entry step for an active OTP session. A transparent BasicTextField over six drawn boxes
 * takes the code, which is passed up unchanged through onCodeChanged. Focus is driven by the view
 * model's awaiting, error and in-flight flags.
 */
@Composable
fun otpCodeStep(
    state: LoginUiState,
    onCodeChanged: (String) -> Unit,
    onResend: () -> Unit,
    onBack: () -> Unit,
    onSkip: (() -> Unit)?,
    skipVerification: Boolean = false,
) {
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    // Mirrors the field's real focus so the drawn cursor appears only while the keyboard targets
    // this field.
    var isFocused by remember { mutableStateOf(false) }
    val density = LocalDensity.current
    // Status bar height in dp, used for the top bar height. Example: a 24dp status bar gives 88 -
    // 24 = 64dp, and a 50dp one gives 38dp, which is raised to 44dp.
    val statusTop = with(density) { WindowInsets.statusBars.getTop(this).toDp() }
    val codeDescription = stringResource(ResourceIds.codeInputDescription)

    // 进入页面时直接请求焦点并拉起键盘
    // 使用 LaunchedEffect(Unit) 只在页面创建时执行一次
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
    // Runs whenever isAwaitingOtp changes; when it turns true, focus is cleared, which closes the
    // keyboard while the app waits.
    LaunchedEffect(state.isAwaitingOtp) {
        if (state.isAwaitingOtp) focusManager.clearFocus()
    }
    // 出错或验证码被清空且没有进行中的请求时，重新聚焦输入框
    LaunchedEffect(state.error, state.isRequestingOtp, state.activeMethod) {
        // otpInput is read here but is not a key, so this check runs only on entry and when error,
        // isRequestingOtp or activeMethod changes; emptying the input by itself does not re-run
        // it.
        if (state.activeMethod == null && (state.error != null || state.otpInput.isEmpty())) {
            focusRequester.requestFocus()
        }
    }
    // Children are stacked: the tap catcher first, then an 88dp accent gradient across the top,
    // then the content column, so the later layers receive taps before the catcher does.
    Box(modifier = Modifier.fillMaxSize().background(BrandColors.Scheme.background)) {
        Box(
            modifier = Modifier
                .matchParentSize()
                .pointerInput(Unit) { detectTapGestures(onTap = { focusManager.clearFocus() }) }
                .automationTap("auth_otp_keyboard_dismiss") { focusManager.clearFocus() },
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(88.dp)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            BrandColors.accent.copy(alpha = 0.05f),
                            Color.Transparent,
                        ),
                    ),
                ),
        )
        // Same inset handling as the phone step, so the keyboard pushes the bottom row up instead
        // of covering it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding(),
        ) {
            // 顶栏高度扣除状态栏后不少于 44dp
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height((88.dp - statusTop).coerceAtLeast(44.dp)),
            ) {
                // The navigation bar receives onSkip and skipVerification as given; the code
                // step's own back action is the "change phone" link further down.
                AuthNavigationBar(onSkip, skipVerification)
            }
            // Takes all height left between the top bar and the fixed bottom row and scrolls, so
            // the code boxes stay reachable when the keyboard leaves little room. Its own tap
            // detector clears focus on empty space inside it.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .pointerInput(Unit) { detectTapGestures(onTap = { focusManager.clearFocus() }) }
                    .verticalScroll(rememberScrollState())
                    .padding(top = 84.dp, bottom = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = stringResource(ResourceIds.codeInstruction),
                    color = Color(0xFFACACAC),
                    fontSize = 14.sp,
                    lineHeight = 18.sp,
                )
                Spacer(Modifier.height(8.dp))
                // Shows the number the code was sent to, already formatted by the view model,
                // tagged for automation.
                Text(
                    text = state.formatPhone,
                    modifier = Modifier.testTag("auth_otp_destination"),
                    color = BrandColors.foreground,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 22.sp,
                )
                Spacer(Modifier.height(24.dp))
                // Centres the code field, which is capped at 330dp wide. Each change is first
                // reported to InputObserver.listener under the field's tag when a listener is set,
                // then passed to onCodeChanged. Unlike the phone field, no digit filter or length
                // limit is applied here.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // 输入框本身透明，六个格子由 decorationBox 绘制
                    BasicTextField(
                        value = state.otpInput,
                        onValueChange = { value ->
                            InputObserver.listener?.invoke("auth_otp_code_input", value)
                            onCodeChanged(value)
                        },
                        modifier = Modifier
                            .widthIn(max = 330.dp)
                            .fillMaxWidth()
                            .height(50.dp)  // 与单格高度一致
                            .focusRequester(focusRequester)
                            .onFocusChanged { isFocused = it.isFocused }
                            .semantics { contentDescription = codeDescription }
                            .testTag("auth_otp_code_input"),
                        enabled = state.activeMethod == null,
                        textStyle = TextStyle(
                            color = Color.Transparent,
                            fontSize = 24.sp,
                        ),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true,
                        cursorBrush = SolidColor(Color.Transparent),
                        decorationBox = { innerTextField ->
                            Box {
                                // Draws the six boxes from state.otpInput; the cursor shows only
                                // while the field is focused and no request is in flight.
                                otpCodeDisplay(
                                    code = state.otpInput,
                                    showCursor = isFocused && state.activeMethod == null,
                                )
                                // Stretches the real text field over the boxes, so a tap anywhere
                                // on them focuses it; its text and cursor are transparent, leaving
                                // only the drawn boxes visible.
                                Box(modifier = Modifier.matchParentSize()) {
                                    innerTextField()
                                }
                            }
                        },
                    )
                }
                Spacer(Modifier.height(9.5.dp))
                // During a cooldown the label counts down using otpCooldownSecondsLeft. Clicks and
                // accent colour both depend on canRequestOtp; otherwise the label is grey and
                // inert.
                Text(
                    text = if (state.otpCooldownSecondsLeft > 0) stringResource(ResourceIds.resendIn, state.otpCooldownSecondsLeft) else stringResource(ResourceIds.resendNow),
                    modifier = Modifier
                        .clickable(enabled = state.canRequestOtp, role = Role.Button, onClick = onResend)
                        .padding(horizontal = 16.dp, vertical = 14.dp)
                        .testTag("auth_otp_resend"),
                    color = if (state.canRequestOtp) BrandColors.accent else Color(0xFF5A5A5A),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Normal,
                    letterSpacing = 0.22.sp,
                    lineHeight = 16.sp,
                )
                // The loading row appears for any in-flight request; its label reads "sending"
                // while isRequestingOtp is true and "verifying" for any other active method.
                if (state.activeMethod != null) {
                    Row(
                        modifier = Modifier.testTag("auth_otp_loading"),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = BrandColors.accent,
                            strokeWidth = 2.dp,
                        )
                        Text(
                            text = stringResource(if (state.isRequestingOtp) ResourceIds.sendingCode else ResourceIds.verifying),
                            color = Color(0xFFACACAC),
                            fontSize = 12.sp,
                        )
                    }
                }
            }
            // Fixed 56dp height, so showing or hiding the help row below does not shift the
            // scrolling content above.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                contentAlignment = Alignment.BottomCenter,
            ) {
                // The help row appears only when the cooldown is exactly 0, not for any
                // non-positive value.
                if (state.otpCooldownSecondsLeft == 0) {
                    Row(
                        modifier = Modifier.padding(bottom = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        Text(
                            text = stringResource(ResourceIds.didNotReceive),
                            color = Color(0xFF5A5A5A),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Normal,
                            letterSpacing = 0.22.sp,
                            lineHeight = 16.sp,
                        )
                        // Padding is applied after clickable, so the 28dp above the text is part
                        // of the touch target. The link is disabled while a request is in flight.
                        Text(
                            text = stringResource(ResourceIds.changePhone),
                            modifier = Modifier
                                .clickable(enabled = state.activeMethod == null, role = Role.Button, onClick = onBack)
                                .padding(top = 28.dp)
                                .testTag("auth_otp_change_phone"),
                            color = BrandColors.accent,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Normal,
                            letterSpacing = 0.22.sp,
                            lineHeight = 16.sp,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws the six code boxes: entered digits, plus a border and a blinking bar on the box that takes
 * the next digit.
 */
@Composable
private fun otpCodeDisplay(code: String, showCursor: Boolean) {
    // Starts hidden; the effect below sets it to showCursor before the first toggle.
    var cursorVisible by remember { mutableStateOf(false) }
    // 聚焦时光标每 500ms 闪烁一次
    LaunchedEffect(showCursor) {
        // The effect restarts on every showCursor change. When it becomes false, the cursor is set
        // hidden and the loop is skipped; the previous loop is cancelled at its delay.
        cursorVisible = showCursor
        while (showCursor) {
            delay(500L)
            cursorVisible = !cursorVisible
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Always six boxes. Any characters past the sixth are not drawn, because only indexes 0 to
        // 5 are read.
        for (index in 0 until 6) {
            // 光标停在下一个待输入的格子上，输满后停在最后一格
            val active = showCursor && index == code.length.coerceAtMost(5)
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(50.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFF1E1E1E))
                    .then(if (active) Modifier.border(1.dp, BrandColors.accent, RoundedCornerShape(12.dp)) else Modifier),
                contentAlignment = Alignment.Center,
            ) {
                // A box shows its digit if one exists; the blinking bar is drawn only in the
                // active empty box, during the visible half of the blink.
                if (index < code.length) {
                    Text(
                        text = code[index].toString(),
                        color = BrandColors.foreground,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Medium,
                    )
                } else if (active && cursorVisible) {
                    Box(
                        modifier = Modifier
                            .size(2.dp, 24.dp)
                            .background(BrandColors.accent),
                    )
                }
            }
        }
    }
}

/**
 * Searchable country list in a modal sheet. A pick hides the sheet first and then reports the
 * country through onSelect; closing without a pick reports onDismiss.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun otpCountryPickerSheet(
    selected: Country,
    onSelect: (Country) -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded makes the sheet open straight to full height, with no half-open stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    // 按国家名或区号数字过滤
    val filtered = remember(query) {
        val trimmed = query.trim()
        if (trimmed.isEmpty()) {
            CountryCodes.countries
        } else {
            val digits = trimmed.removePrefix("+").filter { it.isDigit() }
            CountryCodes.countries.filter { country ->
                countryDisplayName(country).contains(trimmed, ignoreCase = true) ||
                    country.name.contains(trimmed, ignoreCase = true) ||
                    (digits.isNotEmpty() && country.dialCode.startsWith(digits))
            }
        }
    }
    // onDismissRequest covers backdrop taps and swipes; contentWindowInsets are zero, so the sheet
    // content receives no window-inset padding.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = Modifier.automationRoot().automationTarget("auth_country_picker_backdrop"),
        sheetState = sheetState,
        containerColor = BrandColors.Scheme.background,
        contentColor = BrandColors.Scheme.foreground,
        contentWindowInsets = { WindowInsets(0, 0, 0, 0) },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("auth_country_picker_sheet")
                .padding(horizontal = 16.dp),
        ) {
            Text(
                text = stringResource(ResourceIds.countryPickerTitle),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
                color = BrandColors.Scheme.foreground,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            // Free-text search; every keystroke updates query, which triggers the filter above.
            BasicTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(BrandColors.Scheme.surface)
                    .testTag("auth_country_search")
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                textStyle = TextStyle(
                    color = BrandColors.Scheme.foreground,
                    fontSize = 17.sp,
                ),
                singleLine = true,
                cursorBrush = SolidColor(inputColor),
                decorationBox = { innerTextField ->
                    Box {
                        if (query.isEmpty()) {
                            Text(
                                text = stringResource(ResourceIds.countrySearchHint),
                                color = BrandColors.Scheme.secondary,
                                fontSize = 17.sp,
                            )
                        }
                        innerTextField()
                    }
                },
            )
            Spacer(Modifier.height(8.dp))
            // The automation lookup maps a country code to its position in the current filtered
            // list, and indexOfFirst yields -1 when that code is filtered out. A row click runs
            // onSelect from invokeOnCompletion, so the selection applies after hide finishes, and
            // still applies if that job is cancelled.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("auth_country_list")
                    .automationScrollIndex { key -> filtered.indexOfFirst { it.code == key } },
                contentPadding = PaddingValues(vertical = 4.dp),
            ) {
                // Country codes serve as LazyColumn keys, and LazyColumn rejects duplicate keys.
                // Each code must appear once in CountryCodes.countries.
                items(filtered, key = { it.code }) { country ->
                    otpCountryRow(
                        country = country,
                        selected = country.code == selected.code,
                        onClick = {
                            scope.launch { sheetState.hide() }.invokeOnCompletion { onSelect(country) }
                        },
                    )
                }
            }
        }
        // The toast portal is placed inside the sheet content, so toasts shown while the sheet is
        // open are drawn together with it.
        val toastController = LocalToastController.current
        if (toastController != null) {
            ToastPortal(toastController, 50)
        }
    }
}

/**
 * One country row: code pill, localised name and dial code. The selected row is marked only by
 * brighter, heavier name text, with no check mark.
 */
@Composable
internal fun otpCountryRow(country: Country, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("auth_country_row")
            .automationKey(country.code)
            .automationItem()
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Same pill styling as the phone step's country box, so the picked row and the header look
        // alike.
        Text(
            text = country.code.uppercase(),
            modifier = Modifier
                .clip(AppShapes.pill)
                .background(BrandColors.Scheme.foreground.copy(alpha = 0.08f))
                .padding(horizontal = 9.dp, vertical = 5.dp),
            color = BrandColors.Scheme.foreground,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.width(16.dp))
        // Takes the spare width so the dial code stays pinned to the right edge.
        Text(
            text = countryDisplayName(country),
            modifier = Modifier.weight(1f),
            color = if (selected) BrandColors.Scheme.foreground else BrandColors.Scheme.secondary,
            fontSize = 17.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
        Text(
            text = "+" + country.dialCode,
            color = BrandColors.Scheme.secondary,
            fontSize = 17.sp,
        )
    }
}

/**
 * Header with a centred title and an optional round back button on the left. The title is aligned
 * separately, so it stays centred whether or not the button is shown.
 */
@Composable
private fun otpTopBar(title: String, onBack: (() -> Unit)? = null) {
    val backDescription = stringResource(ResourceIds.back)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
    ) {
        // With no onBack, the button is not composed at all rather than shown disabled.
        if (onBack != null) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(BrandColors.Scheme.surface)
                    .clickable(onClick = onBack)
                    .semantics { contentDescription = backDescription }
                    .testTag("auth_back")
                    .align(Alignment.CenterStart),
                contentAlignment = Alignment.Center,
            ) {
                AppIcon(IconType.Back, 26.dp)
            }
        }
        Text(
            text = title,
            modifier = Modifier.align(Alignment.Center),
            color = BrandColors.Scheme.foreground,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Full-width pill button. selected sets both the colours and whether clicks are accepted; loading
 * adds a spinner before the same text without disabling the button itself.
 */
@Composable
private fun confirmPill(
    text: String,
    selected: Boolean,
    loading: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val containerColor = if (selected) BrandColors.Scheme.foreground else BrandColors.Scheme.disabled
    val contentColor = if (selected) BrandColors.Scheme.background else BrandColors.Scheme.secondary
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(AppShapes.pill)
            .background(containerColor)
            .clickable(enabled = selected, onClick = onClick)
            .padding(vertical = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner uses the content colour, so it matches the text in both the enabled and
        // disabled colour schemes.
        if (loading) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = contentColor,
                    strokeWidth = 2.dp,
                )
                Text(
                    text = text,
                    color = contentColor,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        } else {
            Text(
                text = text,
                color = contentColor,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

// 按国家代码取本地化国家名，取不到时退回自带名称
private fun countryDisplayName(country: Country): String =
    Locale("", country.code).displayCountry.ifBlank { country.name }
