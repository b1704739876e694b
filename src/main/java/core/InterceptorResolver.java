/*
 * Maps a Kotlin class to a serializer through one method.
 */
package core;

import kotlin.reflect.KClass;

import kotlinx.serialization.KSerializer;

public interface InterceptorResolver {
    KSerializer resolve(KClass kClass);
}
