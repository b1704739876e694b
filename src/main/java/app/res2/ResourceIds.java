package app.res2;

/**
 * Holds a resource id.
 */
public abstract class ResourceIds {

	public static int resourceId = R.raw.hashcode;
}
