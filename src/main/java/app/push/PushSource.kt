package app.push

/** Where a [PushMessage] came from: the ACCS/Agoo channel or the app's own observation of a job. */
enum class PushSource {
    RemotePush,
    LocalObservation,
}
