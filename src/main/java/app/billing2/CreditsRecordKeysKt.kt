package app.billing2

/** The identity key for this record, preferring id, then requestId. */
public fun CreditsRecord.buildRecordKey(): String =
    when {
        // An id of zero or below falls through to requestId, then to the composite fields.
        id > 0L -> "id:$id"
        requestId.isNotBlank() -> "request:$requestId"
        else -> "record:$eventType:$activityCode:$gmtCreate:$displayCount"
    }
