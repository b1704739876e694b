package safeguard

import android.content.Context
import app.recovery.PathCleaner
import app.recovery.RecoveryAction
import app.recovery.RecoveryActionOutcome
import app.recovery.RecoveryLevel
import java.io.File

/**
 * Defines the concrete tasks the safeguard module runs under each [RecoveryLevel]:
 *
 * - **Level 1**: clear the cache directories and the media cache index database.
 * - **Level 2**: also delete the Orange disk cache, non-critical SharedPreferences and the
 *   contents of the databases directory.
 * - **Level 3**: wipe the app's data directories, skipping [protectedPaths]
 *   (`hh_safeguard.xml`, `hh_privacy.xml`, the bootstrap token prefs and `mmkv`).
 */
object RecoveryTargets {

    fun tasksFor(level: RecoveryLevel, context: Context): List<RecoveryAction> {
        return when (level) {
            RecoveryLevel.LEVEL_1 -> clearCacheTasks(context)
            // Level 2 runs the level 1 cache tasks first, then the non-critical ones.
            RecoveryLevel.LEVEL_2 -> clearCacheTasks(context) + noncriticalTasks(context)
            // Level 3 has no per-file tasks. Its whole-directory wipes already cover the media
            // cache index, orange_config and the prefs files.
            RecoveryLevel.LEVEL_3 -> buildLevel3Tasks(context)
        }
    }

    /**
     * Absolute paths, passed as the skip set to every level 3 wipe. mmkv lives under
     * noBackupFilesDir, so wipe_no_backup_files_dir must keep it.
     */
    fun protectedPaths(context: Context): Set<String> {
        val prefsDir = sharedPrefsDir(context)
        return setOf(
            File(prefsDir, "hh_safeguard.xml").absolutePath,
            File(prefsDir, "hh_privacy.xml").absolutePath,
            File(prefsDir, "happyshrimp.token.bootstrap.xml").absolutePath,
            File(context.noBackupFilesDir, "mmkv").absolutePath,
        )
    }

    // ------------------------------------------------------------------
    // Level 1 — caches.
    // ------------------------------------------------------------------

    private fun clearCacheTasks(context: Context): List<RecoveryAction> = listOf(
        wipeTask("clear_cache_dir", { cacheDirectory(context) }),
        wipeTask("clear_external_cache_dir", { externalCacheDirectory(context) }),
        scanTask("delete_media_cache_index") { mediaCacheFiles(context) },
    )

    // ------------------------------------------------------------------
    // Level 2 — also wipe non-critical disk data.
    // ------------------------------------------------------------------

    private fun noncriticalTasks(context: Context): List<RecoveryAction> = listOf(
        // Orange's disk cache.
        scanTask("delete_orange_disk_cache") { orangeConfigFileList(context) },
        scanTask("delete_noncritical_prefs") { noncriticalPrefsFiles(context) },
        // Contents of the databases directory.
        wipeTask("clear_databases_dir", { dbDirectory(context) }),
    )

    // ------------------------------------------------------------------
    // Level 3 — drop everything except protected essentials.
    // ------------------------------------------------------------------

    private fun buildLevel3Tasks(context: Context): List<RecoveryAction> {
        // Computed once and shared by all seven level 3 tasks.
        val protect = protectedPaths(context)
        return listOf(
            wipeTask("wipe_files_dir", { filesDir(context) }, skip = protect),
            wipeTask("wipe_no_backup_files_dir", { noBackupFilesDir(context) }, skip = protect),
            wipeTask("wipe_code_cache_dir", { codeCacheDir(context) }, skip = protect),
            wipeTask("wipe_cache_dir", { cacheDir(context) }, skip = protect),
            wipeTask("wipe_external_cache_dir", { externalCacheDir(context) }, skip = protect),
            wipeTask("wipe_databases_dir", { dbParentDirectory(context) }, skip = protect),
            wipeTask("wipe_shared_prefs_dir", { prefsDir(context) }, skip = protect),
        )
    }

    // ------------------------------------------------------------------
    // Helpers — task factories.
    // ------------------------------------------------------------------

    private fun wipeTask(
        name: String,
        pathProvider: () -> File?,
        skip: Set<String> = emptySet(),
    ): RecoveryAction = FileWipeTask(name, pathProvider, skip)

    /**
     * Deletes each listed path itself, recursively. wipeTask instead targets the children of a
     * single directory.
     */
    private fun scanTask(
        name: String,
        pathsProvider: () -> List<File>,
    ): RecoveryAction = PathListWipeTask(name, pathsProvider)

    // File-system resolvers. Paths are resolved when a task runs, not when
    // the task list is built.
    private fun cacheDirectory(context: Context): File? = context.cacheDir
    /**
     * externalCacheDir can be null when external storage is unavailable, so the task receives a
     * nullable path.
     */
    private fun externalCacheDirectory(context: Context): File? = context.externalCacheDir
    private fun filesDir(context: Context): File? = context.filesDir
    private fun noBackupFilesDir(context: Context): File? = context.noBackupFilesDir
    private fun cacheDir(context: Context): File? = context.cacheDir
    private fun codeCacheDir(context: Context): File? = context.codeCacheDir
    private fun externalCacheDir(context: Context): File? = context.externalCacheDir
    private fun prefsDir(context: Context): File = sharedPrefsDir(context)
    private fun dbDirectory(context: Context): File? = databaseDirectory(context)
    /**
     * Resolves to the same directory as dbDirectory. Level 2 wipes it without a skip set, level 3
     * with one.
     */
    private fun dbParentDirectory(context: Context): File? = databaseDirectory(context)
    private fun mediaCacheFiles(context: Context): List<File> = databaseFiles(context, "exoplayer_internal.db")

    /** Orange's disk cache under the files directory. */
    private fun orangeConfigFileList(context: Context): List<File> = listOf(
        File(context.filesDir, "orange_config"),
    )

    /**
     * Fixed non-critical prefs files plus every prefs file whose name contains `orange`
     * (case-insensitive).
     */
    private fun noncriticalPrefsFiles(context: Context): List<File> {
        val prefsDir = sharedPrefsDir(context)
        // Fixed names are listed whether or not they exist. None of them contains "orange", so the
        // filter adds no duplicates.
        return listOf("happyshrimp.debug.xml", "happyshrimp.billing.xml", "debug_overlay.xml")
            .map { File(prefsDir, it) }
            .plus(prefsDir.listFiles()?.filter { it.name.contains("orange", ignoreCase = true) } ?: emptyList())
    }

    /**
     * Context has no getter for the prefs directory, so it is built from dataDir, which needs API
     * 24.
     */
    private fun sharedPrefsDir(context: Context): File = File(context.dataDir, "shared_prefs")

    /**
     * The database file named [name] plus its `-journal`, `-wal` and `-shm` companions.
     */
    private fun databaseFiles(context: Context, name: String): List<File> {
        val base = context.getDatabasePath(name)
        // For example, "exoplayer_internal.db" yields that file plus
        // "exoplayer_internal.db-journal", "-wal" and "-shm". The empty suffix is the database
        // file itself.
        return listOf("", "-journal", "-wal", "-shm").map { suffix ->
            File(base.parentFile, base.name + suffix)
        }
    }

    /** The `databases` directory itself, resolved at run time. */
    private fun databaseDirectory(context: Context): File? =
        context.getDatabasePath("placeholder.db").parentFile

    // =====================================================================
    // Task implementations.
    // =====================================================================

    private class FileWipeTask(
        private val name: String,
        private val pathProvider: () -> File?,
        private val skip: Set<String>,
    ) : RecoveryAction {
        override fun getName(): String = name

        override fun buildPlan(): RecoveryActionOutcome {
            // The path is resolved here, when the task runs, not when the task list is built.
            return PathCleaner.deleteChildren(pathProvider(), skip)
        }
    }

    private class PathListWipeTask(
        private val name: String,
        private val paths: () -> List<File>,
    ) : RecoveryAction {
        override fun getName(): String = name

        override fun buildPlan(): RecoveryActionOutcome {
            // Starts from an empty outcome, so an empty path list yields an empty result.
            var outcome = RecoveryActionOutcome.empty()
            for (file in paths()) {
                outcome += PathCleaner.deleteRecursively(file)
            }
            return outcome
        }
    }
}
