/*
 * Holds the app's process-wide services in one object. initializeAuth builds the endpoint config,
 * the shared Ktor HttpClient, and the auth, suggestion and creation-home services. It must run
 * before initializeBilling, initializeCreate or any lazy repository, because those read
 * httpClient, whose getter throws until it is set. initializeMusic creates the player and
 * publishes it, plus cache, metering and prefetch settings, through holder objects that playback
 * code reads. Each initialize method returns early once its main value is set, so repeat calls
 * keep the first arguments; several properties are aliases that return one shared instance.
 */
package app

import android.app.Application
import app.auth.data.AuthRemoteDataSource
import app.auth.data.AuthRepository
import app.auth.data.EndpointConfig
import app.billing.BillingImplProvider
import app.billing2.InAppPurchaseCapabilities
import app.billing2.PurchaseChannel
import app.device.UtdidProvider
import app.device2.DeviceInfo
import app.device2.ConsentStore
import app.devicephone.AuthModule
import app.devicephone.FlavorCapabilities
import app.devicephone.SessionState
import app.mediacache.MediaCacheManager
import app.mediacache.NetworkMeterState
import app.media.notify.TransportCallbacks
import app.network2.RecommendationFlowControl
import app.network3.DelegatingTokenRefresher
import app.network3.HttpClientFactory
import app.network3.UtdidHeaderProvider
import app.orange.RemoteConfig
import app.playback2.CacheEngineHolder
import app.playback2.CacheManagerHolder
import app.playback2.MeteredPolicyHolder
import app.playback2.PlaybackController
import app.playback2.PlayerActions
import app.playback2.PrefetchPreferencesHolder
import app.playback2.ResumePreferences
import app.profile.ProfileRepository2
import app.profile.SongRepository
import app.share.result.ActiveUserRegistry
import app.share.result.Result2
import app.signin.AppleSignInProvider
import app.signin.GoogleSignInProvider
import app.storage.PreferenceStore
import billing.BalanceStorage
import billing.CreditsApiClient
import billing.GooglePurchaseContextStore
import billing.GooglePurchaseRepository
import billing.InAppPurchaseApi
import billing.MemberRepository
import billing.PlaybackReadyProbe
import billing.PurchaseClient
import billing.PurchaseRepository
import billing.PurchaseService
import billing2.BillingCoordinator
import billing2.BillingStoreFactory
import billing2.CreditsDetailActions
import com.fenridor.music.android.feature.player.music.MusicPlayer
import community.LocalUserBlocking
import community.CommunityRepository
import community.MessageRepository
import community.PlaylistSongsFetcher
import community.ServiceProvider
import feed.FeedRepository
import feed.HomeRecommendation
import feed.SuggestionRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import music.create.CreateRepository
import music.create.CreationHomeApi
import music.create.CreationHomeViewModel
import music.create.GenerationApi
import music.create.HomeFetchThrottle
import music.create.ImageGenerationRepository
import music.create.LyricsClient
import song.content.PlayTemplateCache
import song.content.PlayTemplateRepository
import song.content.SongContentCache
import song.content.SongContentRepo
import song.content.TemplateCoverCache

/**
 * Application services facade.
 */
object AppServices {
    /**
     * Returns the object itself, for callers that expect an accessor rather than the object name.
     */
    val instance: AppServices get() = this

    /**
     * The flow control calls isFeatureEnabled through a lambda, so reporting consent is checked at
     * each use rather than once here; initializeAuth hands it to the HttpClient.
     */
    val featureFlags: RecommendationFlowControl = RecommendationFlowControl { isFeatureEnabled() }
    val flagListener: RecommendationFlowControl get() = featureFlags
    val sessionStore: ActiveUserRegistry = ActiveUserRegistry()
    val eventBus: TemplateCoverCache = TemplateCoverCache()

    /**
     * These backing fields stay null until the matching initialize call; the public getters below
     * wrap them in checkNotNull, so an early read throws IllegalStateException with a message
     * naming the initializer to call.
     */
    private var audioEngineValue: MusicPlayer? = null
    private var createRepositoryValue: CreateRepository? = null
    private var authRepositoryValue: AuthRepository? = null
    private var endpointConfigValue: EndpointConfig? = null
    private var httpClientValue: io.ktor.client.HttpClient? = null
    private var billingRepositoryValue: PurchaseService? = null
    private var billingSession: BillingCoordinator? = null
    private var billingStore: PurchaseClient? = null
    private var suggestionRepositoryValue: SuggestionRepository? = null
    private var creationHomeSessionValue: CreationHomeViewModel? = null
    private var appInitializer: AppInitializer? = null
    private var createStore: HomeFetchThrottle? = null

    val audioEngine: MusicPlayer
        get() = checkNotNull(audioEngineValue) { "AppServices.initializeMusic(...) must be called before reading audioEngine" }
    val authRepository: AuthRepository
        get() = checkNotNull(authRepositoryValue) { "AppServices.initializeAuth(...) must be called before reading authRepository" }
    /**
     * Comes from the BillingCoordinator stored as billingSession, so it throws until
     * initializeBilling has set that session.
     */
    val billingController: CreditsDetailActions
        get() = checkNotNull(billingSession?.billingController)
        { "AppServices.initializeBilling(...) must be called before reading billingController" }
    val billingRepository: PurchaseService
        get() = checkNotNull(billingRepositoryValue) { "AppServices.initializeBilling(...) must be called before reading billingRepository" }
    val createRepository: CreateRepository
        get() = checkNotNull(createRepositoryValue) { "AppServices.initializeCreate() must be called before reading createRepository" }
    /**
     * Although it is a creation screen service, initializeAuth fills it in, not initializeCreate.
     */
    val creationHomeSession: CreationHomeViewModel
        get() = checkNotNull(creationHomeSessionValue) { "AppServices.initializeAuth(...) must be called before reading creationHomeSession" }
    val endpointConfig: EndpointConfig
        get() = checkNotNull(endpointConfigValue) { "AppServices.initializeAuth(...) must be called before reading endpointConfig" }
    val httpClient: io.ktor.client.HttpClient
        get() = checkNotNull(httpClientValue) { "AppServices.initializeAuth(...) must be called before reading httpClient" }
    val suggestionRepository: SuggestionRepository
        get() = checkNotNull(suggestionRepositoryValue) { "AppServices.initializeAuth(...) must be called before reading suggestionRepository" }
    /**
     * Reading this before initializeAuth throws UninitializedPropertyAccessException; only this
     * object can assign it.
     */
    lateinit var localUserBlocking: LocalUserBlocking
        private set

    private fun isFeatureEnabled(): Boolean = ConsentStore.allowsReporting()

    fun initializeAuth(application: Application, flavorCapabilities: FlavorCapabilities) {
        // authRepositoryValue is assigned near the end, so a call that failed earlier leaves it
        // null and the next call rebuilds everything from the start.
        if (authRepositoryValue != null) return

        // The config comes first because the client takes its base URL from currentUrl() once, at
        // creation, and the header provider holds the same config.
        val resolvedEndpointConfig = EndpointConfig(
            settings = PreferenceStore(application).preferences("happyshrimp.debug", enableEncryption = true),
            debug = true,
            productionBaseUrl = "https://api.example/",
        )
        endpointConfigValue = resolvedEndpointConfig

        // The refresher starts empty because the client needs it now, while the AuthRepository
        // that supplies sessions needs the finished client; setTokenProvider below closes that
        // loop.
        val tokenRefresher = DelegatingTokenRefresher()
        val client = HttpClientFactory.createClient(
            baseUrl = resolvedEndpointConfig.currentUrl(),
            tokenRefresher = tokenRefresher,
            headerProvider = UtdidHeaderProvider(resolvedEndpointConfig) { resolveDeviceId(application) },
            tenantId = "shrimp_cn",
            tenantBrand = DeviceInfo.getBrand(),
            locale = "zh-CN",
            isHttpLoggingEnabled = false,
            null,
            flowControl = featureFlags,
        )
        httpClientValue = client

        val resolvedSuggestionRepository = SuggestionRepository(
            httpClient = client,
            settings = PreferenceStore(application).store("happyshrimp.feed.suggestions"),
        )
        suggestionRepositoryValue = resolvedSuggestionRepository

        val createStore = HomeFetchThrottle(
            settings = PreferenceStore(application).store("happyshrimp.create"),
        )
        this.createStore = createStore

        val resolvedCreationSession = CreationHomeViewModel(
            repository = CreationHomeApi(client),
            throttle = createStore,
        )
        creationHomeSessionValue = resolvedCreationSession

        // This local val shadows the backing field, which is why the assignment below uses this.
        val authRepositoryValue = AuthRepository(
            capabilities = flavorCapabilities,
            authApi = AuthRemoteDataSource(httpClient = client),
            tokenStorage = AuthModule.INSTANCE.getAuthRepository(),
            preferences = PreferenceStore(application).preferences("happyshrimp.auth.preferences", enableEncryption = true),
            googleSignInService = GoogleSignInProvider.get(),
            appleSignInService = AppleSignInProvider.get(),
        )
        // The refresher gets its session source only here, before the repository is published
        // through authRepository.
        tokenRefresher.setTokenProvider(authRepositoryValue.sessionProvider)
        this.authRepositoryValue = authRepositoryValue

        // listenHistory is a lazy repository that reads httpClient, already set above, and
        // registers itself with ServiceProvider on first creation; sessionStore is passed as the
        // content filter.
        localUserBlocking = LocalUserBlocking(
            settings = PreferenceStore(application).preferences("happyshrimp.community.blocking", enableEncryption = true),
            submitter = listenHistory,
            contentFilter = sessionStore,
        )
        appInitializer = AppInitializer(
            application = application,
            authRepository = authRepositoryValue,
            localUserBlocking = localUserBlocking,
        )
    }

    fun initializeBilling(
        context: Application,
        inAppPurchaseCapabilities: InAppPurchaseCapabilities,
        flavor: String,
    ) {
        // Reads httpClient below, so initializeAuth must have run or this throws.
        if (billingRepositoryValue != null) return

        val billingStore = PreferenceStore(context).store("happyshrimp.billing")
        val billingSdk = BillingImplProvider.get()
        val billingApi = InAppPurchaseApi(httpClient = httpClient, platform = "android")
        // Only the GooglePlay channel gets the Google purchase repository and context store; for
        // any other channel both are null.
        val googleBilling = inAppPurchaseCapabilities.channel == PurchaseChannel.GooglePlay
        val iapRepositoryValue = if (googleBilling) GooglePurchaseRepository(httpClient) else null
        val googlePurchaseContextStore = if (googleBilling) GooglePurchaseContextStore(billingStore) else null
        // Null while PurchaseRepository is built. onGoogleConfirmationPending reads it when called,
        // so a pending confirmation before the assignment below does nothing.
        var reconciliationHolder: BillingCoordinator? = null
        val purchaseService = PurchaseRepository(
            inAppPurchaseApi = billingApi,
            creditsApi = CreditsApiClient(httpClient),
            memberApi = MemberRepository(httpClient),
            inAppPurchase = billingSdk,
            sessionRefresher = PlaybackReadyCheck,
            balanceCache = BalanceStorage(billingStore),
            capabilities = inAppPurchaseCapabilities,
            flavor = flavor,
            scope = iapRepositoryValue,
            purchaseContext = googlePurchaseContextStore,
            googlePurchaseUserId = ::currentUserId,
            onGoogleConfirmationPending = { reconciliationHolder?.reconciliationController?.onTransactionsChanged() },
        )
        val billingStoreFactory = BillingStoreFactory()
        // Both Google pieces are non-null exactly when googleBilling is true, so the first branch
        // is the Google Play path and the else branch uses the factory defaults.
        val billingController = if (iapRepositoryValue != null && googlePurchaseContextStore != null) {
            billingStoreFactory.createStore(
                googlePayApi = iapRepositoryValue,
                inAppPurchase = billingSdk,
                repository = purchaseService,
                contextStore = googlePurchaseContextStore,
                sessionRefresher = PlaybackReadyCheck,
                flavor = flavor,
            )
        } else {
            billingStoreFactory.createStoreWithDefaults(
                inAppPurchase = billingSdk,
                repository = purchaseService,
            )
        }
        // From here on, onGoogleConfirmationPending reaches the coordinator's reconciliation
        // controller.
        reconciliationHolder = billingController
        billingSession = billingController
        billingRepositoryValue = purchaseService
        // this. is needed because the local billingStore, the preference store, shadows the field.
        this.billingStore = PurchaseClient(
            inAppPurchaseApi = billingApi,
            inAppPurchase = billingSdk,
        )
    }

    fun initializeCreate() {
        // ImageGenerationRepository reads httpClient right away, so initializeAuth must come
        // first.
        if (createRepositoryValue != null) return
        createRepositoryValue = ImageGenerationRepository(
            generationApi = GenerationApi(httpClient, clientPlatform = "android"),
            configuredModelVersion = { readGenerationModelVersion() },
        )
    }

    fun initializeMusic(application: Application) {
        if (audioEngineValue != null) return

        val engine = MusicPlayer(
            context = application,
            scope = CoroutineScope(Dispatchers.Main.plus(SupervisorJob())),
        )
        // The holder is set before anything reads playbackController, whose lazy initializer takes
        // CacheEngineHolder.engine at first access.
        CacheEngineHolder.engine = engine
        engine.connect()
        audioEngineValue = engine
        // The cache manager reads the engine's current cache key through readPlayerState and can
        // cancel its pending cache fills, so it is built only after the engine exists.
        CacheManagerHolder.manager =
            MediaCacheManager(
                context = application,
                activeKeyProvider = { readPlayerState(engine) },
                cancelPendingFills = engine::cancelPendingCacheFills,
            )
        MeteredPolicyHolder.setPolicySource(
            NetworkMeterState(application)
        )
        PrefetchPreferencesHolder.setPreferences(
            ResumePreferences(
                PreferenceStore(application).store("happyshrimp.playback")
            )
        )
        // next, previous and stop go through pausePlayback, resumePlayback and stopPlayback, which
        // call playbackController's next, previous and stop in that order.
        TransportCallbacks.setCallbacks(
            next = { pausePlayback() },
            previous = { resumePlayback() },
            stop = { stopPlayback() },
        )
    }

    /**
     * The three billing hooks use safe calls, so they do nothing before initializeBilling.
     */
    fun onBillingLoggedIn(userId: String) {
        billingSession?.reconciliationController?.onLoggedIn(userId)
    }

    fun onBillingLoggedOut() {
        billingSession?.reconciliationController?.onLoggedOut()
    }

    fun onBillingWillEnterForeground() {
        billingSession?.reconciliationController?.onWillEnterForeground()
    }

    fun cancelPendingWork() {
        // The guard keeps the lazy playbackController from being created before initializeMusic
        // has set up the engine.
        if (audioEngineValue != null) {
            playbackController.stop()
        }
    }

    /**
     * Without reporting consent, no device identifier is read from UtdidProvider.
     */
    private fun resolveDeviceId(application: Application): String {
        return if (ConsentStore.allowsReporting()) {
            UtdidProvider.getUtdid(application)
        } else {
            ""
        }
    }

    /**
     * Gives a user id only while the auth state is SessionState.Granted; any other state gives
     * null. Throws if initializeAuth has not run.
     */
    private fun currentUserId(): String? {
        return (authRepository.authStateFlow.value as? SessionState.Granted)?.session?.userId
    }

    private fun readGenerationModelVersion(): String {
        return RemoteConfig.getString("happyMusicAndroid", "generation_model_version", "")
    }

    /**
     * Billing uses this probe as its session refresher: it reports ready only when
     * authRepository.refreshSession() returns Result2.Success.
     */
    private object PlaybackReadyCheck : PlaybackReadyProbe {
        override suspend fun isPlaybackReady(): Boolean {
            return authRepository.refreshSession() is Result2.Success
        }
    }

    private fun readPlayerState(engine: MusicPlayer): String? {
        return engine.currentCacheKey()
    }

    /**
     * Each lazy repository below is built on first read with the shared httpClient, so that read
     * must follow initializeAuth; if it throws, the lazy stays unset and a later read tries again.
     */
    val playlistRepository: PlaylistSongsFetcher by lazy {
        PlaylistSongsFetcher(httpClient)
    }
    val listenHistory: CommunityRepository by lazy {
        CommunityRepository(httpClient).also { repository ->
            ServiceProvider.setService(repository)
        }
    }
    val favoritesRepository: MessageRepository by lazy {
        MessageRepository(httpClient)
    }
    val recentRepository: SongRepository by lazy {
        SongRepository(httpClient)
    }
    /**
     * songRepository and workRepository both return the recentRepository instance, so all three
     * share one SongRepository.
     */
    val songRepository: SongRepository get() = recentRepository
    val workRepository: SongRepository get() = recentRepository
    private fun pausePlayback() {
        playbackController.next()
    }

    private fun resumePlayback() {
        playbackController.previous()
    }

    private fun stopPlayback() {
        playbackController.stop()
    }

    val playerRepository: FeedRepository by lazy {
        FeedRepository(httpClient, sessionStore)
    }

    /**
     * The batch size is fetched from RemoteConfig on each provider call, with 100 as the fallback
     * argument; shuffleEnabled is read once, when this lazy first runs.
     */
    val recommendationRepository: HomeRecommendation by lazy {
        HomeRecommendation(
            repository = playerRepository,
            shuffleBatchSizeProvider = { readRecommendationBatchSize() },
            shuffleEnabled = RemoteConfig.isBatchRotationEnabled,
        )
    }

    private fun readRecommendationBatchSize(): Int {
        return RemoteConfig.getInt("happyMusicAndroid", "recommendation_shuffle_batch_size", 100)
    }

    val playTemplateRepository: PlayTemplateRepository by lazy {
        PlayTemplateRepository(httpClient)
    }

    /**
     * The content cache below is given this template cache, so the first read of profileRepository
     * also builds playTemplateRepository.
     */
    val creationSettings: PlayTemplateCache by lazy {
        PlayTemplateCache(repository = playTemplateRepository)
    }

    val profileRepository: SongContentCache by lazy {
        SongContentCache(
            repository = SongContentRepo(httpClient = httpClient),
            playTemplateDetailCache = creationSettings,
        )
    }

    /** Prefetches song content ahead of the home queue; the same cache as profileRepository. */
    val contentPrefetcher: SongContentCache get() = profileRepository

    /**
     * generationApi returns this same instance, which is separate from the GenerationApi that
     * initializeCreate builds with a client platform.
     */
    val userSession: GenerationApi by lazy {
        GenerationApi(httpClient)
    }
    val generationApi: GenerationApi get() = userSession

    val lyricsClient: LyricsClient by lazy {
        LyricsClient(httpClient)
    }

    /** The community calls (comments, share, publish) go to the same repository as listenHistory. */
    val communityRepository: CommunityRepository get() = listenHistory

    /** Qualified plays are reported through the same repository as listenHistory. */
    fun playReportRepository(): CommunityRepository = listenHistory

    /**
     * PlaybackController wraps CacheEngineHolder.engine as it stands when this first runs; player
     * and players return the same instance.
     */
    val playbackController: PlayerActions by lazy {
        PlayerActions(PlaybackController(CacheEngineHolder.engine))
    }
    val player: PlayerActions get() = playbackController
    val players: PlayerActions get() = playbackController
    /**
     * This is eventBus, so resolve reads the TemplateCoverCache created along with this object.
     */
    val templateCoverCache: TemplateCoverCache get() = eventBus

    /** The cover recorded for a play template, or null when none is known. */
    fun resolve(templateBizId: String): String? = templateCoverCache.getCover(templateBizId)

    val feedRepository: ProfileRepository2 by lazy {
        ProfileRepository2(httpClient)
    }
}
