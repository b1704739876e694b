/*
 * Package-private holder of one serializer in a public final field.
 */
package core;

import kotlinx.serialization.KSerializer;

final class Wrapper {

    public final KSerializer serializer;

    public Wrapper(KSerializer serializer) {
        this.serializer = serializer;
    }
}
