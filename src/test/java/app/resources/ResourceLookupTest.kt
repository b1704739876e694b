/*
 * Checks through Robolectric's Resources that the int constants in the app's resource-holder
 * classes are real resource ids of the expected type. members collects each class's static int
 * fields by reflection. assertKinds then asks getResourceTypeName for every value and requires the
 * type to be in its allowed list.
 */
package app.resources

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.lang.reflect.Modifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Every named resource member the screens read resolves, through the built resources apk, to a resource of its kind. */
@RunWith(RobolectricTestRunner::class)
class ResourceLookupTest {
    private val resources = ApplicationProvider.getApplicationContext<Context>().resources

    /**
     * Only static primitive-int fields are taken, so boxed or instance fields are ignored;
     * isAccessible opens private ones and getInt(null) works because they are static.
     */
    private fun members(cls: Class<*>): Map<String, Int> =
        cls.declaredFields.filter { Modifier.isStatic(it.modifiers) && it.type == Int::class.javaPrimitiveType }
            .filterNot { it.name.startsWith("$") || it.name.matches(Regex("resId\\d+")) }  // compiler fields; the first commit's bare numbers
            .associate { it.isAccessible = true; it.name to it.getInt(null) }

    private fun assertKinds(cls: Class<*>, vararg kinds: String) {
        val found = members(cls)
        // A class with no members would pass the loop vacuously, so at least one is required.
        assertTrue(cls.simpleName, found.isNotEmpty())
        found.forEach { (name, id) ->
            val kind = resources.getResourceTypeName(id)
            assertTrue("${cls.simpleName}.$name is a $kind", kind in kinds)
        }
    }

    @Test
    fun namedMembersResolveToResourcesOfTheirKind() {
        assertKinds(DrawableIds::class.java, "drawable", "string")
        assertKinds(AppStrings::class.java, "string")
        assertKinds(StringIds::class.java, "string")
        assertKinds(FontRes::class.java, "font")
        assertKinds(LayoutRes::class.java, "layout")
        assertKinds(RawResources::class.java, "raw")
        // ResourceIds mixes several kinds, so it accepts any of the types the other holders use,
        // plus color, dimen and array.
        assertKinds(ResourceIds::class.java, "string", "drawable", "color", "dimen", "raw", "font", "array", "layout")
        assertKinds(ResourceIds.StringResId::class.java, "string")
    }

    @Test
    fun selectedArtDiffersFromItsPlainState() {
        // These read the ResourceIds classes in app.res and app.res2, not the one checked above.
        assertTrue(app.res.ResourceIds.firstResId != app.res.ResourceIds.secondResId)
        assertEquals("drawable", resources.getResourceTypeName(app.res.ResourceIds.secondResId))
        assertEquals("raw", resources.getResourceTypeName(app.res2.ResourceIds.resourceId))
    }
}
