package core;

public abstract class CapacityBuffer {
    public abstract Object getStorage();

    public abstract int getCapacity();

    public abstract void setCapacity(int i);

    // Default-argument bridge: when bit 0 of the mask is set, the size defaults to getCapacity() + 1.
    public static void setCapacity$default(CapacityBuffer buffer, int size, int mask, Object marker) {
        // A non-null marker always throws, so only the null-marker path reaches setCapacity.
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: ensureCapacity");
        }
        // Example: capacity 10 with mask 1 calls setCapacity(11) and ignores size.
        buffer.setCapacity((mask & 1) != 0 ? buffer.getCapacity() + 1 : size);
    }
}
