/*
 * Turns a DisplayError into text for the user. A message supplied by the server takes precedence.
 * Otherwise the error's code is mapped to a string resource, which is then formatted with the
 * error's arguments. The mapping is a when expression with no else branch, so every ErrorCode
 * value must map to a resource for this to compile.
 */
package app.errors

import android.content.Context
import app.resources.ResourceIds
import app.share.result.DisplayError
import app.share.result.ErrorCode

/**
 * Translates [DisplayError] into a user-facing message string using string resources.
 */
fun Context.resolveMessage(error: DisplayError): String {
	val serverMessage = error.serverMessage
	// A non-null server message is returned verbatim, so the error's key and args are not used.
	if (serverMessage != null) return serverMessage
	val resId = error.key.toStringResId()
	// The args are spread as format arguments, so their count and types must match the
	// placeholders in the chosen string.
	return getString(resId, *error.args.toTypedArray())
}

fun ErrorCode.toStringResId(): Int = when (this) {
	ErrorCode.NETWORK -> ResourceIds.errorNetwork
	ErrorCode.UNAUTHORIZED -> ResourceIds.errorUnauthorized
	ErrorCode.HTTP -> ResourceIds.errorHttp
	ErrorCode.REQUEST_FAILED_CODE -> ResourceIds.errorRequestFailedCode
	ErrorCode.UNKNOWN -> ResourceIds.errorUnknown
	ErrorCode.GENERIC_VALIDATION -> ResourceIds.errorGenericValidation
	// Auth
	ErrorCode.PHONE_REQUIRED -> ResourceIds.errorPhoneRequired
	ErrorCode.PHONE_INVALID -> ResourceIds.errorPhoneInvalid
	ErrorCode.OTP_REQUIRED -> ResourceIds.errorOtpRequired
	ErrorCode.OTP_REQUEST_FIRST -> ResourceIds.errorOtpRequestFirst
	// Create
	ErrorCode.PROMPT_EMPTY -> ResourceIds.errorPromptEmpty
	ErrorCode.REPORT_NOT_ACCEPTED -> ResourceIds.errorReportNotAccepted
	ErrorCode.CREATE_CONTENT_AUDIT_IP -> ResourceIds.errorCreateContentAuditIp
	ErrorCode.CREATE_CONTENT_SENSITIVE -> ResourceIds.errorCreateContentSensitive
	ErrorCode.CREATE_REQUEST_FAILED -> ResourceIds.errorCreateRequestFailed
	ErrorCode.CREATE_CREDITS_INSUFFICIENT -> ResourceIds.errorCreateCreditsInsufficient
	ErrorCode.CREATE_CONCURRENCY_LIMIT -> ResourceIds.errorCreateConcurrencyLimit
	ErrorCode.CREATE_REFERENCE_LIMIT -> ResourceIds.errorCreateReferenceLimit
	ErrorCode.CREATE_BATCH_SIZE_LIMIT -> ResourceIds.errorCreateBatchSizeLimit
	ErrorCode.CREATE_CHECK_INPUT -> ResourceIds.errorCreateCheckInput
	ErrorCode.CREATE_SUBMIT_GENERIC -> ResourceIds.errorCreateSubmitGeneric
	// Falls back to the unknown-error message.
	ErrorCode.API_BUSINESS -> ResourceIds.errorUnknown
}
