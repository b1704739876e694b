/*
 * A serializer that also exposes two arrays of serializers. Its nested Defaults class ignores its
 * argument and returns the shared empty array as a fallback.
 */
package core;

import kotlinx.serialization.KSerializer;

public interface InterceptorHolder extends KSerializer {
    KSerializer[] getInterceptors();

    KSerializer[] getTypeInterceptors();

    abstract class Defaults {
        public static KSerializer[] getEmptyInterceptors(InterceptorHolder interceptorHolder) {
            return EmptyArrays.EMPTY;
        }
    }

}
