/*
 * Keeps, per account, a JSON record of blocked user ids and pending block reports in key-value
 * settings under a key made from a prefix and the account id. setAccount loads the record, passes
 * its ids to contentFilter, bumps versionFlow and starts retrying pending reports. blockUser adds
 * the target's owner, saves, and passes the ids again. A generation counter, raised on each
 * account change, lets a running retry stop and skip writes that belong to an earlier account.
 * setAccount, blockUser and the retry's write all lock on this instance.
 */
package community

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import app.logging.BillingLoggers
import app.logging.Logger
import app.share.result.ActiveUserRegistry
import app.share.result.AppError
import app.share.result.Result2
import com.russhwolf.settings.Settings as Settings2
import app.coroutines.CoroutineDispatchers
import app.coroutines.DefaultDispatchers

class LocalUserBlocking(
    private val settings: Settings2,
    private val submitter: CommunityService,
    private val contentFilter: ActiveUserRegistry,
    dispatchers: CoroutineDispatchers = DefaultDispatchers,
    logger: Logger? = null,
) {
    companion object {
        private const val Tag = "LocalUserBlocking"
        private const val Prefix = "account:"
    }

    /**
     * SupervisorJob keeps one failed retry coroutine from cancelling the scope, so later retries
     * can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatchers.default)
    private val logger = logger ?: BillingLoggers.create()
    private var accountId: String? = null
    /**
     * Raised on each account change; a retry compares its captured value with this to tell whether
     * the account changed.
     */
    private var generation = 0L
    private var retryJob: Job? = null
    private val json = Json { encodeDefaults = true }
    private var blockState = BlockRecord()
    /**
     * False only when the current account's stored record failed to decode; canBlock then refuses,
     * so blockUser cannot save the empty fallback record over it.
     */
    private var accountReady = true
    private val versionState = MutableStateFlow(0L)

    /**
     * Goes up on every setEnabled call and on each setAccount call that changes the account.
     */
    val versionFlow: StateFlow<Long> = versionState.asStateFlow()
    private var enabled = true

    fun setEnabled(enabled: Boolean) {
        logger.debug(Tag, "setEnabled enabled=$enabled")
        this.enabled = enabled
        versionState.value++
    }

    @Synchronized
    fun setAccount(account: String?) {
        logger.debug(Tag, "setAccount")
        // "  u1 " becomes "u1"; null or blank becomes null, which means signed out.
        val normalized = account?.trim()?.takeIf { it.isNotEmpty() }
        if (accountId == normalized) return
        generation += 1
        // A retry still running belongs to the previous account, so it is stopped before the state
        // is swapped.
        retryJob?.cancel()
        retryJob = null
        accountId = normalized
        accountReady = true

        // A missing account or a missing stored string yields an empty BlockRecord.
        blockState = try {
            normalized?.let { id -> settings.getStringOrNull(accountKey(id)) }
                ?.let {
                    json.decodeFromString<BlockRecord>(it)
                }
                ?: BlockRecord()
        } catch (_: Exception) {
            accountReady = false
            logger.error(Tag, "Unable to read block preferences")
            BlockRecord()
        }
        // Gets an empty list when signed out or when decoding failed.
        contentFilter.setActiveUsers(blockState.userIds)
        versionState.value++
        retryPendingReports()
    }

    /**
     * Returns false when signed out or when the write throws; blockState changes only after a
     * successful write, so memory matches what is stored.
     */
    private fun persist(record: BlockRecord): Boolean {
        val id = accountId ?: return false
        return try {
            settings.putString(accountKey(id), json.encodeToString(record))
            blockState = record
            true
        } catch (_: Exception) {
            logger.error(Tag, "Unable to persist block preferences")
            false
        }
    }

    fun retryPendingReports() {
        logger.debug(Tag, "retryPendingReports")
        if (accountId == null) return
        // Does nothing while a retry is running or when no reports are pending.
        if (retryJob?.isActive == true || blockState.reports.isEmpty()) return
        val retryGeneration = generation
        retryJob = scope.launch {
            // Each report is sent at most once per run, so one that keeps failing cannot loop
            // forever; it stays in the record for a later call.
            val attempted = mutableSetOf<PendingBlockReport>()
            while (true) {
                // blockState is read again on each pass, so reports removed by earlier successes
                // are not picked up.
                val next = blockState.reports.firstOrNull { it !in attempted } ?: break
                attempted += next
                // Stop once the account has changed since this retry started.
                if (retryGeneration != generation) break
                // The text is cut to 200 characters after the owner id is appended.
                val details = "USER_BLOCK: abusive user blocked locally; owner=${next.ownerId}".take(200)
                val result = try {
                    // A kind of "Song" goes to reportSong; every other kind goes to reportComment.
                    if (next.kind == "Song") {
                        submitter.reportSong(next.targetId, emptyList(), details)
                    } else {
                        submitter.reportComment(next.targetId, emptyList(), details)
                    }
                } catch (error: CancellationException) {
                    // Rethrown so that cancelling from setAccount really ends the coroutine.
                    throw error
                } catch (_: Exception) {
                    logger.warn(Tag, "Block report delivery failed; retained for retry")
                    continue
                }
                // Checked again because the account may have changed while the call was suspended.
                if (retryGeneration != generation) break
                if (result is Result2.Success && result.value.isAccepted) {
                    // setAccount swaps blockState under this same lock, so generation is checked
                    // again inside it before the report is removed.
                    synchronized(this@LocalUserBlocking) {
                        if (retryGeneration == generation) persist(blockState.copy(reports = blockState.reports - next))
                    }
                } else {
                    logger.warn(Tag, "Block report not accepted; retained for retry")
                    // An unauthorized failure ends the whole run; other failures move on to the
                    // next report.
                    if (result is Result2.Failure && result.error is AppError.UnauthorizedError) {
                        break
                    }
                }
            }
        }
    }

    /**
     * False when disabled, when the record is unreadable, when signed out, when the owner is
     * missing or blank or is the current account, or when the target id is blank.
     */
    fun canBlock(target: ReportTarget): Boolean {
        if (!enabled) return false
        if (!accountReady) return false
        if (accountId == null) return false
        val owner = target.ownerId
        if (owner.isNullOrBlank() || owner == accountId || target.targetId.isBlank()) return false
        return true
    }

    @Synchronized
    fun blockUser(target: ReportTarget): Result2<Unit> {
        logger.debug(Tag, "blockUser kind=${target.kind}")
        val owner = target.ownerId
        // The local null and blank check lets owner be used as a non-null String below.
        if (!canBlock(target) || owner == null || owner.isBlank()) {
            return Result2.Failure(AppError.ValidationError("target", "Invalid block target"))
        }
        // ["a","b"] plus "a" gives ["a","b","a"], and distinct turns that into ["a","b"].
        val updated = blockState.copy(userIds = (blockState.userIds + owner).distinct())
        if (!persist(updated)) {
            return Result2.Failure(AppError.UnknownError("Unable to save block preferences"))
        }
        // contentFilter is updated only after the save succeeds.
        contentFilter.setActiveUsers(blockState.userIds)
        return Result2.Success(Unit)
    }

    /**
     * "u1" gives "account:u1".
     */
    private fun accountKey(accountId: String) = Prefix + accountId
}
