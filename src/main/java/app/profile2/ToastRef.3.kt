package app.profile2

/**
 * Function object bound to receiver; invoking it shows a toast.
 */
private class ToastRef(private val receiver: AppShell) : (String) -> Unit {
  override fun invoke(p0: String) {
    toast(p0)
  }

  fun toast(p0: String) {
    receiver.showToast(p0)
  }
}
