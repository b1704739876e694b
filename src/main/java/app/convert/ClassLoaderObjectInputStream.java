/*
 * Deserializes objects by looking up each class named in the stream through a chosen class loader
 * rather than through the default lookup.
 */
package app.convert;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class ClassLoaderObjectInputStream extends ObjectInputStream {
    protected ClassLoader classLoader = null;

    public ClassLoaderObjectInputStream(@NonNull InputStream input, ClassLoader classLoader) throws IOException {
        // The superclass constructor reads the stream header here, before classLoader is set. That
        // order is fine because class lookups only start later, inside readObject.
        super(input);
        this.classLoader = classLoader;
    }

    @Override
    protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        // A null loader falls back to the standard resolution.
        return classLoader != null ? classLoader.loadClass(desc.getName()) : super.resolveClass(desc);
    }
}
