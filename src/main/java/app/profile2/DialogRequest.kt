package app.profile2

/** A dialog the shell is asked to show; RequestState holds at most one at a time. */
interface DialogRequest
