package app.res;

public abstract class ResourceIds {
    /**
     * These ids are public and not final, so any caller can reassign them.
     */
    public static int firstResId = R.drawable.second;
    public static int secondResId = R.drawable.second_selected;
}
