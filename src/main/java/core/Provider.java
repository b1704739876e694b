/*
 * Produces an object from a Kotlin class and a list argument.
 */
package core;

import java.util.List;

import kotlin.reflect.KClass;

public interface Provider {
    Object provide(KClass kClass, List list);
}
