/*
 * Singleton that hands out the holder's share service wrapped in a ValidatingSocialShareService.
 */
package app.share.api;

public final class ShareServiceFactory {

    public final static ShareServiceFactory instance = new ShareServiceFactory();

    private ShareServiceFactory() {

    }


    /**
     * Each call creates a new wrapper object.
     */
    public final ShareService createService() {
       ShareService shareService = SocialShareServiceHolder.INSTANCE.getService();
       ShareService socialShareService = new ValidatingSocialShareService(shareService);
        return socialShareService;
    }
}
