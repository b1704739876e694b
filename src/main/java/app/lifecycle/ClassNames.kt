/*
 * Returns a class's fully qualified name, or null for local or anonymous classes.
 */
@file:JvmName("ClassNames")

package app.lifecycle

import kotlin.reflect.KClass

fun KClass<*>.getQualifiedName(): String? {
    return qualifiedName
}
