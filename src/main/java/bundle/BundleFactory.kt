/*
 * Builds an Android Bundle from key/value pairs, choosing the typed put method by checking each
 * value's runtime class in order. An unsupported type throws IllegalArgumentException naming the
 * type and key, so a call either fills every pair or throws without returning a bundle.
 */
package bundle

import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.util.Size
import android.util.SizeF
import java.io.Serializable

object BundleFactory {

    /**
     * Returns a new [Bundle] holding the given key/value pairs.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun bundleOf(vararg pairs: Pair<String, Any?>): Bundle {
        // Sized to the pair count as a capacity hint; a repeated key keeps its last value.
        val bundle = Bundle(pairs.size)
        for ((key, value) in pairs) {
            // Branch order matters: Bundle, CharSequence and Parcelable are tested before the
            // generic Serializable branch, so a String goes to putCharSequence rather than
            // putSerializable.
            when (value) {
                // A null value is stored as a null String under the key.
                null -> bundle.putString(key, null)
                is Boolean -> bundle.putBoolean(key, value)
                is Byte -> bundle.putByte(key, value)
                is Char -> bundle.putChar(key, value)
                is Double -> bundle.putDouble(key, value)
                is Float -> bundle.putFloat(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Short -> bundle.putShort(key, value)
                is Bundle -> bundle.putBundle(key, value)
                is CharSequence -> bundle.putCharSequence(key, value)
                is Parcelable -> bundle.putParcelable(key, value)
                is BooleanArray -> bundle.putBooleanArray(key, value)
                is ByteArray -> bundle.putByteArray(key, value)
                is CharArray -> bundle.putCharArray(key, value)
                is DoubleArray -> bundle.putDoubleArray(key, value)
                is FloatArray -> bundle.putFloatArray(key, value)
                is IntArray -> bundle.putIntArray(key, value)
                is LongArray -> bundle.putLongArray(key, value)
                is ShortArray -> bundle.putShortArray(key, value)
                is Array<*> -> {
                    // Object arrays are stored according to their element type.
                    val componentType = value.javaClass.componentType!!
                    // The array's component class, not its elements, decides the put method, so an
                    // Array<Any> holding only strings reaches the error branch. String is tested
                    // before CharSequence, so a String array uses putStringArray.
                    when {
                        Parcelable::class.java.isAssignableFrom(componentType) ->
                            bundle.putParcelableArray(key, value as Array<Parcelable>)
                        String::class.java.isAssignableFrom(componentType) ->
                            bundle.putStringArray(key, value as Array<String>)
                        CharSequence::class.java.isAssignableFrom(componentType) ->
                            bundle.putCharSequenceArray(key, value as Array<CharSequence>)
                        // Other arrays of Serializable elements are stored whole as one
                        // Serializable value, since Java arrays are serializable.
                        Serializable::class.java.isAssignableFrom(componentType) ->
                            bundle.putSerializable(key, value as Serializable)
                        else -> {
                            val typeName = componentType.canonicalName
                            throw IllegalArgumentException("Illegal value array type $typeName for key \"$key\"")
                        }
                    }
                }
                is Serializable -> bundle.putSerializable(key, value)
                is IBinder -> bundle.putBinder(key, value)
                is Size -> bundle.putSize(key, value)
                is SizeF -> bundle.putSizeF(key, value)
                else -> {
                    // Reached by any non-null type not matched above, for example a plain Object.
                    val typeName = value.javaClass.canonicalName
                    throw IllegalArgumentException("Illegal value type $typeName for key \"$key\"")
                }
            }
        }
        return bundle
    }

}
