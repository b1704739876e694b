/*
 * getAuthRepository returns whatever SecureTokenStorageHolder.INSTANCE.getStorage() yields, on
 * each call.
 */
package app.devicephone;

public final class AuthModule {

    public static final AuthModule INSTANCE = new AuthModule();

    private AuthModule() {
    }

    public final AuthRepository getAuthRepository() {
        return SecureTokenStorageHolder.INSTANCE.getStorage();
    }
}
