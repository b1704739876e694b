package app.auth2

import app.devicephone.LoginProvider
import app.share.result.DisplayError

/** Owner-scoped inline error. [forMethod] identifies which provider slot shows it. */
data class LoginUiError(val forMethod: LoginProvider?, val error: DisplayError)
