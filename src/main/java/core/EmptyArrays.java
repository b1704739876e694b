/*
 * One shared zero-length serializer array, which has no elements that could change.
 */
package core;

import kotlinx.serialization.KSerializer;

public abstract class EmptyArrays {

    public static final KSerializer[] EMPTY = new KSerializer[0];
}
