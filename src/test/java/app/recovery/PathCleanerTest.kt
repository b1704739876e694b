/*
 * Uses JUnit's TemporaryFolder to check PathCleaner.deleteChildren. It empties a directory but
 * keeps the directory itself, each path in the keep set and the folder holding that path. It
 * removes a symbolic link without descending into the link's target.
 */
package app.recovery

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class PathCleanerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun deleteChildrenKeepsRootAndPreservedPaths() {
        val root = tmp.newFolder("cache")
        File(root, "a.bin").writeText("x")
        val dir = File(root, "sub").apply { mkdirs() }
        val kept = File(dir, "keep.db").apply { writeText("k") }
        File(dir, "drop.tmp").writeText("d")

        // Only a.bin and drop.tmp are removed, because sub survives as the folder of keep.db,
        // giving deletedPathCount 2.
        val outcome = PathCleaner.deleteChildren(root, setOf(kept.absolutePath))

        assertTrue(root.isDirectory)
        assertTrue("a preserved file stays, and so does its folder", kept.isFile && dir.isDirectory)
        assertEquals(listOf("keep.db"), dir.list()!!.toList())
        assertEquals(2, outcome.deletedPathCount)
        assertTrue(outcome.errors.isEmpty())
    }

    @Test
    fun symlinkIsDeletedAsTheLinkNotFollowed() {
        val outside = tmp.newFolder("outside")
        val precious = File(outside, "precious.txt").apply { writeText("p") }
        val root = tmp.newFolder("root")
        // The link points at a folder outside root that holds a file, so following it would delete
        // data outside the cleaned tree.
        Files.createSymbolicLink(File(root, "link").toPath(), outside.toPath())

        val outcome = PathCleaner.deleteChildren(root, emptySet())

        // The link counts as one deleted path, and nothing behind it is counted.
        assertEquals(1, outcome.deletedPathCount)
        assertFalse(File(root, "link").exists())
        assertTrue("the link's target is untouched", precious.isFile)
    }
}
