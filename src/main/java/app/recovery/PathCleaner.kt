package app.recovery

import java.io.File
import java.io.IOException

/**
 * Recursive file/dir deletion helpers with per-path error capture.
 *
 * Symlinks are NOT followed — we delete the link itself, not its target
 * (a hostile or accidental symlink under a recovery root must not trick the
 * cleaner into removing paths outside that root).
 */
internal object PathCleaner {

    /**
     * Recursively delete all CHILDREN of [root]. The root itself is left in
     * place. Skips [preserveAbsolutePaths].
     */
    fun deleteChildren(root: File?, preserveAbsolutePaths: Set<String>): RecoveryActionOutcome {
        if (root == null || !root.exists() || !root.isDirectory) {
            return RecoveryActionOutcome.empty()
        }
        // listFiles() returns null on an I/O error; that case records nothing, neither deletions
        // nor errors.
        val children = root.listFiles() ?: return RecoveryActionOutcome.empty()
        var accumulated = RecoveryActionOutcome.empty()
        for (child in children) {
            accumulated = accumulated + deleteRecursively(child, preserveAbsolutePaths)
        }
        return accumulated
    }

    /**
     * Recursively delete [target]. Symlinks are deleted as the link, not
     * traversed. A directory is removed once its children are gone; if some
     * children remain, the directory is left in place.
     */
    fun deleteRecursively(
        target: File?,
        preserveAbsolutePaths: Set<String> = emptySet(),
    ): RecoveryActionOutcome {
        if (target == null || !target.existsOrSymlink()) {
            return RecoveryActionOutcome.empty()
        }
        // Matched by exact absolutePath string, so a preserved path spelled another way, for
        // example through a symlink, is not protected.
        if (preserveAbsolutePaths.contains(target.absolutePath)) {
            // Pinned by the caller — skip without counting it as deleted.
            return RecoveryActionOutcome.empty()
        }
        // A symlink to a directory skips this branch and goes to deleteFile, which removes only
        // the link.
        if (target.isDirectory && !target.isSymlink()) {
            var accumulated = deleteChildren(target, preserveAbsolutePaths)
            // After children are gone, try to remove the empty dir itself.
            // If it still has items (preserveAbsolutePaths kept some), leave
            // it in place.
            val remaining = target.list()
            // If list() returns null, the delete is still attempted, and a failure is recorded as
            // an error.
            if (remaining != null && remaining.isNotEmpty()) {
                return accumulated
            }
            accumulated = accumulated + deleteFile(target)
            return accumulated
        }
        return deleteFile(target)
    }

    private fun deleteFile(target: File): RecoveryActionOutcome {
        // delete() returns false for a non-empty directory as well as for I/O failures; both
        // become one error message.
        val deleted = target.delete()
        return if (deleted) {
            RecoveryActionOutcome(deletedPathCount = 1, errors = emptyList())
        } else {
            RecoveryActionOutcome(
                deletedPathCount = 0,
                errors = listOf("delete failed: ${target.absolutePath}"),
            )
        }
    }

    /**
     * `File.exists()` returns false for a broken symlink. We need to detect
     * broken symlinks so they can be deleted as the link.
     */
    private fun File.existsOrSymlink(): Boolean = exists() || isSymlink()

    /**
     * Treats the path as a symlink when, with its parent resolved, the
     * canonical form differs from the absolute one. IO errors count as a symlink.
     */
    private fun File.isSymlink(): Boolean = try {
        val parent = parentFile
        // The parent is canonicalized first so that only the last path component is tested. Links
        // higher in the parent chain would otherwise make every descendant look like a symlink.
        // Example: /a/link pointing to /b has canonical /b and absolute /a/link, so it counts as a
        // link.
        val resolved = if (parent != null) File(parent.canonicalFile, name) else this
        resolved.canonicalFile != resolved.absoluteFile
    } catch (e: IOException) {
        // An unresolved path is deleted as a single entry rather than traversed.
        true
    }
}
