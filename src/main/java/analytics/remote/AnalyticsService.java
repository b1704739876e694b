/*
 * Declares the Binder contract for a cross-process analytics service and the code that carries its
 * calls between processes. The interface lists the operations: event and metric recording,
 * configuration setters, session and lifecycle control, and a few queries. A client turns an
 * IBinder into an AnalyticsService through Stub.asInterface. That returns the in-process Stub
 * object itself, or else a Proxy2 that writes each call's arguments into a Parcel and sends them
 * with IBinder.transact. On the service side, Stub.onTransact switches on the transaction code,
 * checks the interface token, reads the arguments back in the same order and calls the abstract
 * method that a Stub subclass implements. Stub and Proxy2 must agree exactly on the code values,
 * the argument order and the 0/1 presence flags placed before parcelable arguments.
 */
package analytics.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import records.RecordParcel;
import events.EventParcel;
import events.ExtraParcel;
import events.ResultParcel;
import events.TaskParcel;

import java.util.Map;

/**
 * A Stub subclass implements these methods directly, or a Proxy2 implements them for a remote
 * service. Methods that declare RemoteException let Proxy2 pass transport failures to the caller.
 * The rest cannot throw that checked exception, so Proxy2 catches it and returns normally, or
 * returns false for the boolean queries. Runtime exceptions rethrown by readException are not
 * caught in either group.
 */
public interface AnalyticsService extends IInterface {
    /**
     * Carried as four strings, page, event, arg, label, in that order. Through Proxy2 a null
     * string stays null, because Parcel.writeString and readString round-trip null.
     */
    void logEvent(String page, String event, String arg, String label) throws RemoteException;

    /**
     * An implementation must accept null for taskData and resultData, because Stub.onTransact
     * always passes null for both. Only page and key reach the service.
     */
    void sendTransaction(String page, String key, TaskParcel taskData, ResultParcel resultData) throws RemoteException;

    /**
     * Proxy2 sends no arguments and swallows RemoteException, so a call on a dead service returns
     * normally without flushing anything.
     */
    void flushAll();

    /**
     * Either parcelable may be null. Each one goes on the wire as a 1/0 presence flag, followed by
     * its body only when the flag is 1.
     */
    void sendEvent(String page, String event, EventParcel eventData, ExtraParcel extra);

    /**
     * Same encoding as sendEvent, plus the boolean written as an int after both optional parcels.
     * Transport failures reach the caller here, unlike sendEvent.
     */
    void sendEventWithFlag(String page, String event, EventParcel eventData, ExtraParcel extra, boolean flag) throws RemoteException;

    /**
     * Like logEvent with a fifth string, tags, appended after label.
     */
    void logEventWithTags(String page, String event, String arg, String label, String tags) throws RemoteException;

    /**
     * event2 is optional and carries a presence flag. The call returns normally even when the
     * service process is gone.
     */
    void sendEventRecord(String page, String event, EventParcel event2);

    /**
     * Carried as two strings and then one double.
     */
    void recordValue(String page, String tag, double value) throws RemoteException;

    /**
     * The raw Map goes through Parcel.writeMap. Its keys and values must therefore be types that
     * Parcel.writeValue supports. A remote implementation receives a HashMap rebuilt with the Stub
     * class's class loader, or null if the caller passed null.
     */
    void setProperties(Map properties) throws RemoteException;

    /**
     * Two ints sent in declaration order: flushThreshold first, then discardThreshold. Swapping
     * them at either end silently exchanges their meaning.
     */
    void setSizeLimit(int flushThreshold, int discardThreshold);

    /**
     * Three strings followed by three doubles in declaration order. Transport failures are
     * dropped.
     */
    void recordLatency(String page, String module, String point, double latency, double lowerBound, double higherBound);

    /**
     * Same Map encoding and class-loader rules as setProperties, under its own transaction code.
     */
    void setGlobalProps(Map globalProperties) throws RemoteException;

    /**
     * Only page, event and sample reach the implementation. taskData always arrives as null
     * through Stub.onTransact, so implementations must allow it.
     */
    void sendCommit(String page, String event, TaskParcel taskData, double sample);

    void setUserTag(String userTag) throws RemoteException;

    /**
     * Through Proxy2 this returns false both when the service answers false and when the
     * transaction fails, so false alone does not show the service was reached.
     */
    boolean hasEvent(String page, String event);

    /**
     * One int. Failures are dropped.
     */
    void setMode(int mode);

    /**
     * Uses the same Map encoding as setProperties.
     */
    void updateConfig(Map configMap) throws RemoteException;

    /**
     * Three strings in declaration order. Failures reach the caller.
     */
    void logAlert(String arg, String label, String alertData) throws RemoteException;

    /**
     * Like hasEvent, a transport failure shows up as false.
     */
    boolean isTracked(String page, String event);

    /**
     * Sent as int 1 or 0 and decoded on the service side as nonzero meaning true.
     */
    void setDebugMode(boolean isDebugMode);

    /**
     * Sent as a long. Failures are dropped.
     */
    void setDelay(long delay);

    /**
     * The two booleans go first as ints, then the two strings. Proxy2 names these parameters
     * differently, but only their positions matter on the wire.
     */
    void setUploadFlags(boolean isSessionInterval, boolean isUploadNow, String store, String column) throws RemoteException;

    /**
     * One int. Failures reach the caller.
     */
    void setSampling(int sampleGrade) throws RemoteException;

    void setInterval(int sessionDelay);

    void setPriority(int priority);

    /**
     * Sent as a long. Failures reach the caller.
     */
    void setTimestamp(long currentTime) throws RemoteException;

    void setThreshold(int flushThreshold);

    void setLevel(int level);

    /**
     * No arguments. Failures reach the caller, unlike destroy.
     */
    void stop() throws RemoteException;

    void setBatchSize(int batchSize);

    void recordException(String format, String exception, String msg);

    /**
     * No arguments. Failures reach the caller.
     */
    void start() throws RemoteException;

    /**
     * Returns false on transport failure, the same as a negative answer.
     */
    boolean hasPage(String pageName, String pageId);

    void logCrash(String eventId, String arg1, String arg2);

    void recordGauge(String module, String point, double value);

    /**
     * update is optional, with a presence flag, and column always follows it. A null update still
     * sends the column string.
     */
    void saveDimension(RecordParcel update, String column);

    /**
     * Returns false on transport failure, the same as a negative answer.
     */
    boolean isBlocked(String page, String event);

    void recordCounter(String module, String point, double value);

    void setMaxCache(int maxCache);

    void removeTag(String column);

    void setRetry(int retryCount);

    /**
     * Same layout as saveDimension under a different transaction code. The second string is
     * written after the optional record.
     */
    void saveRecord(RecordParcel record, String viewParcel);

    void setPageName(String pageName) throws RemoteException;

    /**
     * The optional event parcel comes before the trailing isPerformance flag, so the presence flag
     * decides how much is read before that boolean.
     */
    void sendEventSync(String page, String event, EventParcel eventData, boolean isPerformance);

    /**
     * No arguments. Proxy2 ignores RemoteException, so this never reports a dead service to the
     * caller.
     */
    void init();

    /**
     * Same Map encoding as setProperties.
     */
    void setHeaders(Map sysHeaderMap) throws RemoteException;

    /**
     * Two strings, id then nick. Failures are dropped.
     */
    void setAccount(String id, String nick);

    /**
     * Four strings in declaration order. Failures are dropped.
     */
    void recordTrace(String format, String trace, String type, String value);

    void startSession() throws RemoteException;

    void stopSession() throws RemoteException;

    void setQueueSize(int queueSize);

    /**
     * Three strings and then one double. Failures reach the caller.
     */
    void recordMetric(String page, String module, String point, double metric) throws RemoteException;

    /**
     * Returns whatever string the service wrote into the reply, which may be null. Transport
     * failures are thrown rather than mapped to a default.
     */
    String getProperty(String key) throws RemoteException;

    void flush() throws RemoteException;

    void setExtras(Map extraMap) throws RemoteException;

    /**
     * No arguments. Failures are dropped, so a destroy on a dead service returns silently.
     */
    void destroy();

    /**
     * Two strings, page then column. Failures reach the caller.
     */
    void removeKey(String page, String column) throws RemoteException;

    void connect() throws RemoteException;

    /**
     * Returns the string the service wrote after the no-exception header. Failures are thrown.
     */
    String getValue(String page) throws RemoteException;

    void pause() throws RemoteException;

    void clearCache() throws RemoteException;

    /**
     * Service-side base class. A subclass supplies every AnalyticsService method and is then
     * handed out as an IBinder, for example from a bound service. The Binder framework calls
     * onTransact for each incoming call, and onTransact decodes the arguments and runs the
     * matching method on this same object. The nested Proxy2 is the matching client side.
     */
    abstract class Stub extends Binder implements AnalyticsService {
        /**
         * The transaction codes are shared by onTransact and Proxy2, and each value must be unique
         * within this table. Changing one breaks peers that were built with the old numbering. All
         * of them lie in the range that starts at IBinder.FIRST_CALL_TRANSACTION, which is 1, so
         * they cannot collide with system codes such as INTERFACE_TRANSACTION.
         */
        static final int TRANSACTION_connect = 1;
        static final int TRANSACTION_logEvent = 2;
        static final int TRANSACTION_setUserTag = 3;
        static final int TRANSACTION_setPageName = 4;
        static final int TRANSACTION_setProperties = 5;
        static final int TRANSACTION_setGlobalProps = 6;
        static final int TRANSACTION_pause = 7;
        static final int TRANSACTION_updateConfig = 8;
        static final int TRANSACTION_startSession = 10;
        static final int TRANSACTION_stopSession = 11;
        static final int TRANSACTION_getValue = 12;
        static final int TRANSACTION_init = 13;
        static final int TRANSACTION_setDebugMode = 14;
        static final int TRANSACTION_setUploadFlags = 15;
        static final int TRANSACTION_setExtras = 16;
        static final int TRANSACTION_flush = 17;
        static final int TRANSACTION_destroy = 18;
        static final int TRANSACTION_clearCache = 19;
        static final int TRANSACTION_setSampling = 20;
        static final int TRANSACTION_setMode = 21;
        static final int TRANSACTION_setSizeLimit = 22;
        static final int TRANSACTION_sendEventRecord = 23;
        static final int TRANSACTION_sendEventSync = 24;
        static final int TRANSACTION_sendEvent = 25;
        static final int TRANSACTION_sendEventWithFlag = 26;
        static final int TRANSACTION_recordLatency = 27;
        static final int TRANSACTION_setBatchSize = 28;
        static final int TRANSACTION_setRetry = 29;
        static final int TRANSACTION_isTracked = 30;
        static final int TRANSACTION_recordValue = 31;
        static final int TRANSACTION_recordMetric = 32;
        static final int TRANSACTION_setPriority = 33;
        static final int TRANSACTION_setInterval = 34;
        static final int TRANSACTION_hasPage = 35;
        static final int TRANSACTION_recordGauge = 36;
        static final int TRANSACTION_setQueueSize = 37;
        static final int TRANSACTION_setThreshold = 38;
        static final int TRANSACTION_hasEvent = 39;
        static final int TRANSACTION_setAccount = 40;
        static final int TRANSACTION_logAlert = 41;
        static final int TRANSACTION_recordTrace = 42;
        static final int TRANSACTION_logEventWithTags = 43;
        static final int TRANSACTION_recordException = 44;
        static final int TRANSACTION_logCrash = 45;
        static final int TRANSACTION_setMaxCache = 46;
        static final int TRANSACTION_setLevel = 47;
        static final int TRANSACTION_isBlocked = 48;
        static final int TRANSACTION_recordCounter = 49;
        static final int TRANSACTION_sendCommit = 50;
        static final int TRANSACTION_sendTransaction = 51;
        static final int TRANSACTION_saveDimension = 52;
        static final int TRANSACTION_saveRecord = 53;
        static final int TRANSACTION_getProperty = 55;
        static final int TRANSACTION_removeKey = 56;
        static final int TRANSACTION_removeTag = 57;
        static final int TRANSACTION_flushAll = 58;
        static final int TRANSACTION_start = 59;
        static final int TRANSACTION_stop = 60;
        static final int TRANSACTION_setDelay = 61;
        static final int TRANSACTION_setTimestamp = 62;
        static final int TRANSACTION_setHeaders = 63;

        /**
         * attachInterface links this object to the interface descriptor. Afterwards
         * queryLocalInterface on this binder returns the object itself, which is what lets
         * asInterface avoid a proxy within the same process.
         */
        public Stub() {
            this.attachInterface(this, "com.alibaba.analytics.IAnalytics");
        }

        /**
         * Turns a binder from a service connection into a usable AnalyticsService. A null binder
         * gives null. A binder owned by this process that has an AnalyticsService attached is
         * returned directly, so calls are plain method calls with no parcels. Any other binder is
         * wrapped in a new Proxy2, and every call on that wrapper becomes a transaction.
         */
        public static AnalyticsService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                // queryLocalInterface returns non-null only when the binder lives in this process
                // and was registered with the same descriptor. For a binder from another process
                // it returns null.
                IInterface i = binder.queryLocalInterface("com.alibaba.analytics.IAnalytics");
                // The instanceof test guards the cast in case the local interface registered under
                // this descriptor is some other type. In that case the binder is still wrapped in
                // a proxy.
                return i != null && i instanceof AnalyticsService ? (AnalyticsService) i : new Proxy2(binder);
            }
        }

        /**
         * Returning this means that passing the Stub to another process sends the live Binder
         * object, and the peer then builds its own proxy to reach it.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers descriptor queries from the framework. It writes only the descriptor
                // string and does no token check, since the caller may not yet know the interface.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.alibaba.analytics.IAnalytics");
                    return true;
                }
                case TRANSACTION_connect: {
                    // enforceInterface reads the token that Proxy2 wrote with writeInterfaceToken
                    // and throws SecurityException if it names a different interface. It must be
                    // the first read in every case, because the token sits at the front of the
                    // parcel.
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    this.connect();
                    // The no-exception header is what Proxy2's readException consumes. It has to
                    // be written before any return value so the proxy reads fields in the same
                    // order.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_logEvent: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    // Java evaluates method arguments left to right, so these four reads take
                    // page, event, arg and label in exactly the order Proxy2 wrote them.
                    this.logEvent(data.readString(), data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setUserTag: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    this.setUserTag(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setPageName: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    this.setPageName(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setProperties: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    // readHashMap rebuilds the map, and the Stub subclass's class loader resolves
                    // any parcelable or serializable values inside it. A null map, sent as a
                    // negative count, arrives as null.
                    this.setProperties(data.readHashMap(this.getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setGlobalProps: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    this.setGlobalProps(data.readHashMap(this.getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_pause: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    this.pause();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_updateConfig: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    this.updateConfig(data.readHashMap(this.getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startSession: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    this.startSession();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopSession: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    this.stopSession();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getValue: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    // The result is written only after the header, matching Proxy2, which calls
                    // readException before readString.
                    String _result = this.getValue(data.readString());
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_init: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    this.init();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setDebugMode: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    // Booleans travel as ints. Any nonzero value is read as true, so 1 from Proxy2
                    // gives true and 0 gives false.
                    this.setDebugMode(0 != data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setUploadFlags: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    // Reads two ints as booleans and then two strings, in the order Proxy2's
                    // setUploadFlags writes them.
                    this.setUploadFlags(0 != data.readInt(), 0 != data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setExtras: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    this.setExtras(data.readHashMap(this.getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_flush: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    this.flush();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_destroy: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    this.destroy();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_clearCache: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    this.clearCache();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setSampling: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    this.setSampling(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setMode: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    this.setMode(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setSizeLimit: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    // The first int read becomes flushThreshold and the second becomes
                    // discardThreshold, matching the proxy's write order.
                    this.setSizeLimit(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendEventRecord: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    // A presence int of 0 means a null argument and nothing more to read. Any
                    // other value means an EventParcel body follows, and CREATOR reads it from the
                    // current position. The flag and the body must be read together so later
                    // fields stay aligned.
                    this.sendEventRecord(data.readString(), data.readString(), (data.readInt() != 0) ? EventParcel.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendEventSync: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    // The trailing boolean is read only after the optional EventParcel. With flag
                    // 0 the next int read is isPerformance. With flag 1, the EventParcel body is
                    // consumed first.
                    this.sendEventSync(data.readString(), data.readString(), (data.readInt() != 0) ? EventParcel.CREATOR.createFromParcel(data) : null, 0 != data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendEvent: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    // Two optional parcelables, each with its own presence flag, read one after
                    // the other. For example, flags 0 and 1 give a null eventData and a decoded
                    // ExtraParcel.
                    this.sendEvent(data.readString(), data.readString(), (data.readInt() != 0) ? EventParcel.CREATOR.createFromParcel(data) : null, (data.readInt() != 0) ? ExtraParcel.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendEventWithFlag: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    // The same two optional parcelables as sendEvent, followed by one more int
                    // decoded as the boolean flag.
                    this.sendEventWithFlag(data.readString(), data.readString(), (data.readInt() != 0) ? EventParcel.CREATOR.createFromParcel(data) : null, (data.readInt() != 0) ? ExtraParcel.CREATOR.createFromParcel(data) : null, 0 != data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_recordLatency: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    // Three strings and then three doubles, in the order Proxy2 writes page,
                    // module, point, latency, lowerBound and higherBound.
                    this.recordLatency(data.readString(), data.readString(), data.readString(), data.readDouble(), data.readDouble(), data.readDouble());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setBatchSize: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    this.setBatchSize(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setRetry: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    this.setRetry(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isTracked: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    boolean _result = this.isTracked(data.readString(), data.readString());
                    reply.writeNoException();
                    // Boolean results go back as int 1 or 0, which Proxy2 decodes with readInt()
                    // != 0.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_recordValue: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    // Two strings and then a double, the layout recordValue uses in Proxy2.
                    this.recordValue(data.readString(), data.readString(), data.readDouble());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_recordMetric: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    // Three strings and then a double. Changing the number of strings would shift
                    // the double out of place.
                    this.recordMetric(data.readString(), data.readString(), data.readString(), data.readDouble());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setPriority: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    this.setPriority(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setInterval: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    this.setInterval(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_hasPage: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    // The same boolean reply encoding as isTracked.
                    boolean _result = this.hasPage(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_recordGauge: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    // Two strings and a double, the same layout as recordCounter but under a
                    // different code.
                    this.recordGauge(data.readString(), data.readString(), data.readDouble());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setQueueSize: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    this.setQueueSize(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setThreshold: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    this.setThreshold(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_hasEvent: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    // The same boolean reply encoding as isTracked.
                    boolean _result = this.hasEvent(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setAccount: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    // Two strings in the order id, nick.
                    this.setAccount(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_logAlert: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    // Three strings, passed in arg, label, alertData order.
                    this.logAlert(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_recordTrace: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    // Four strings in the order Proxy2's recordTrace writes them.
                    this.recordTrace(data.readString(), data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_logEventWithTags: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    // Five strings. The fifth, tags, is the only difference from logEvent.
                    this.logEventWithTags(data.readString(), data.readString(), data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_recordException: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    // Three strings in format, exception, msg order.
                    this.recordException(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_logCrash: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    // Three strings in eventId, arg1, arg2 order.
                    this.logCrash(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setMaxCache: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    this.setMaxCache(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setLevel: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    this.setLevel(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isBlocked: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    // The same boolean reply encoding as isTracked.
                    boolean _result = this.isBlocked(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_recordCounter: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    // Two strings and a double, the same layout as recordGauge.
                    this.recordCounter(data.readString(), data.readString(), data.readDouble());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendCommit: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    // page and event are read into locals first because reading the optional
                    // parcel and the double has to happen between these reads and the sendCommit
                    // call.
                    String page = data.readString();
                    String event = data.readString();
                    // the parcelled task data is consumed but not forwarded
                    if (data.readInt() != 0) {
                        // Building the TaskParcel moves the read position past its body. Without
                        // this step, a client that sent flag 1 would have its parcel bytes read as
                        // the sample double. The object created here is discarded.
                        TaskParcel.CREATOR.createFromParcel(data);
                    }
                    // With Proxy2 as the client, the flag is always 0. The creation step is
                    // skipped, readDouble returns the sample the proxy wrote, and the
                    // implementation receives null for taskData.
                    this.sendCommit(page, event, null, data.readDouble());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendTransaction: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    String page = data.readString();
                    String key = data.readString();
                    // the parcelled task and result data are consumed but not forwarded
                    if (data.readInt() != 0) {
                        // As in sendCommit, reading the TaskParcel body keeps the next presence
                        // flag aligned for any client that sent one.
                        TaskParcel.CREATOR.createFromParcel(data);
                    }
                    if (data.readInt() != 0) {
                        // Reading the ResultParcel body consumes the rest of the request, so the
                        // result parcel's bytes are not left unread.
                        ResultParcel.CREATOR.createFromParcel(data);
                    }
                    this.sendTransaction(page, key, null, null);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_saveDimension: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    // The optional RecordParcel comes first with its presence flag, and the column
                    // string follows it. The cast matches the declared parameter type.
                    this.saveDimension((data.readInt() != 0) ? (RecordParcel) RecordParcel.CREATOR.createFromParcel(data) : null, data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_saveRecord: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    // Same layout as saveDimension, under the saveRecord code.
                    this.saveRecord((data.readInt() != 0) ? (RecordParcel) RecordParcel.CREATOR.createFromParcel(data) : null, data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getProperty: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    // The returned string follows the no-exception header, matching Proxy2's
                    // getProperty.
                    String _result = this.getProperty(data.readString());
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_removeKey: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    // Two strings, page then column.
                    this.removeKey(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeTag: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    this.removeTag(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_flushAll: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    this.flushAll();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_start: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    this.start();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stop: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    this.stop();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setDelay: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    // The long is read with readLong to match Proxy2's writeLong. A readInt here
                    // would misread the value.
                    this.setDelay(data.readLong());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setTimestamp: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    // Read as a long, as written by Proxy2's setTimestamp.
                    this.setTimestamp(data.readLong());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setHeaders: {
                    data.enforceInterface("com.alibaba.analytics.IAnalytics");
                    // Uses the same map decoding as setProperties.
                    this.setHeaders(data.readHashMap(this.getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes with no case here, including values absent from the table, go to
            // Binder.onTransact. It handles framework codes such as dump and returns false for any
            // code it does not recognise.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side implementation for a binder in another process. Each method obtains a
         * request and a reply Parcel, writes the interface token and arguments in the Stub's read
         * order, and makes a blocking transact call. It then reads the exception header and any
         * result, and recycles both parcels in finally.
         */
        private static class Proxy2 implements AnalyticsService {
            /**
             * The binder of the remote Stub. Every call goes through it, and it is set once in the
             * constructor.
             */
            private IBinder remote;

            Proxy2(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returning the wrapped remote binder means that passing this proxy into another
                // Binder call hands over the real service binder rather than the proxy.
                return this.remote;
            }

            @Override
            public void connect() throws RemoteException {
                // Parcel.obtain takes parcels from a shared pool. Each one must be recycled
                // exactly once, which the finally block guarantees on every path.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    // Flags 0 makes this a two-way call. The calling thread blocks until the
                    // service's onTransact returns and fills the reply.
                    this.remote.transact(TRANSACTION_connect, data, reply, 0);
                    // readException reads the header the Stub wrote. It rethrows an exception that
                    // the service side recorded, and returns quietly after writeNoException.
                    reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void logEvent(String page, String event, String arg, String label) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    // The four writes follow logEvent's parameter order. The Stub reads them back
                    // in that same order.
                    data.writeString(page);
                    data.writeString(event);
                    data.writeString(arg);
                    data.writeString(label);
                    this.remote.transact(TRANSACTION_logEvent, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void sendTransaction(String page, String key, TaskParcel taskData, ResultParcel resultData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    // Only page and key carry caller data. The two ints that follow are the
                    // parcelables' presence flags.
                    data.writeString(page);
                    data.writeString(key);
                    // task and result data are never sent
                    data.writeInt(0);
                    data.writeInt(0);
                    this.remote.transact(TRANSACTION_sendTransaction, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void logEventWithTags(String page, String event, String arg, String label, String tags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    data.writeString(page);
                    data.writeString(event);
                    data.writeString(arg);
                    data.writeString(label);
                    // tags is written last, matching the fifth readString in the Stub.
                    data.writeString(tags);
                    this.remote.transact(TRANSACTION_logEventWithTags, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void recordValue(String page, String tag, double value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    data.writeString(page);
                    data.writeString(tag);
                    // The double follows the two strings, and the Stub reads it with readDouble.
                    data.writeDouble(value);
                    this.remote.transact(TRANSACTION_recordValue, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void setUserTag(String userTag) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    // One string. A null userTag is sent as null.
                    data.writeString(userTag);
                    this.remote.transact(TRANSACTION_setUserTag, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void setPageName(String pageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    // One string. RemoteException is propagated to the caller.
                    data.writeString(pageName);
                    this.remote.transact(TRANSACTION_setPageName, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void setProperties(Map properties) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    // writeMap writes the entry count and then each key and value through
                    // writeValue. Unsupported value types fail here, before any transaction is
                    // sent.
                    data.writeMap(properties);
                    this.remote.transact(TRANSACTION_setProperties, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void setGlobalProps(Map globalProperties) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    // Same map encoding as setProperties.
                    data.writeMap(globalProperties);
                    this.remote.transact(TRANSACTION_setGlobalProps, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void pause() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    // No arguments after the token. Failures propagate.
                    this.remote.transact(TRANSACTION_pause, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void updateConfig(Map configMap) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    // Same map encoding as setProperties.
                    data.writeMap(configMap);
                    this.remote.transact(TRANSACTION_updateConfig, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void startSession() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    // No arguments. The service's startSession runs before transact returns.
                    this.remote.transact(TRANSACTION_startSession, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void stopSession() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    // No arguments. Failures propagate.
                    this.remote.transact(TRANSACTION_stopSession, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public String getValue(String page) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                // Declared outside the try so it can be returned after finally. It is only reached
                // when both transact and readException succeed.
                String result;
                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    data.writeString(page);
                    this.remote.transact(TRANSACTION_getValue, data, reply, 0);
                    reply.readException();
                    // The string is read after readException, mirroring the Stub writing the
                    // header before the result.
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public void init() {
                // Same parcel lifecycle as the other methods. Only the local names differ.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    this.remote.transact(Stub.TRANSACTION_init, _data, _reply, 0);
                    // Because init cannot throw RemoteException, a failed transaction is caught
                    // and ignored, and the method returns as if it had succeeded.
                    _reply.readException();
                } catch (RemoteException ignored) {
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public void flush() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    // No arguments. Failures propagate.
                    this.remote.transact(TRANSACTION_flush, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void setExtras(Map extraMap) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    // Same map encoding as setProperties.
                    data.writeMap(extraMap);
                    this.remote.transact(TRANSACTION_setExtras, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void setSampling(int sampleGrade) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    // One int. Failures propagate.
                    data.writeInt(sampleGrade);
                    this.remote.transact(TRANSACTION_setSampling, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void clearCache() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    // No arguments. Failures propagate.
                    this.remote.transact(TRANSACTION_clearCache, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void sendEventRecord(String page, String event, EventParcel event2) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    data.writeString(page);
                    data.writeString(event);
                    // The 1/0 presence flag tells the Stub whether to run EventParcel.CREATOR. A
                    // null event2 therefore arrives at the service as null.
                    if (event2 != null) {
                        data.writeInt(1);
                        event2.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // Any RemoteException from this call or from readException is swallowed by the
                    // catch below.
                    this.remote.transact(TRANSACTION_sendEventRecord, data, reply, 0);
                    reply.readException();
                } catch (RemoteException ignored) {
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void sendEventSync(String page, String event, EventParcel event2, boolean isPerformance) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    data.writeString(page);
                    data.writeString(event);
                    if (event2 != null) {
                        data.writeInt(1);
                        // writeToParcel with flags 0 writes the parcelable's fields directly after
                        // the presence flag.
                        event2.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // The boolean comes after the optional parcel, and the Stub reads it last in
                    // the same way.
                    data.writeInt(isPerformance ? 1 : 0);
                    this.remote.transact(TRANSACTION_sendEventSync, data, reply, 0);
                    reply.readException();
                } catch (RemoteException ignored) {
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void sendEvent(String page, String event, EventParcel eventData, ExtraParcel extra) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    data.writeString(page);
                    data.writeString(event);
                    // Each optional argument gets its own flag, so either one can be null on its
                    // own.
                    if (null != eventData) {
                        data.writeInt(1);
                        eventData.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // The second flag is written only after the first parcel's body, matching the
                    // Stub's read sequence.
                    if (null != extra) {
                        data.writeInt(1);
                        extra.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // RemoteException is swallowed by the catch below, so sendEvent returns
                    // normally even if the service is gone.
                    this.remote.transact(TRANSACTION_sendEvent, data, reply, 0);
                    reply.readException();
                } catch (RemoteException ignored) {
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void sendEventWithFlag(String page, String event, EventParcel event2, ExtraParcel extra, boolean flag) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    data.writeString(page);
                    data.writeString(event);
                    if (null != event2) {
                        data.writeInt(1);
                        event2.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    if (null != extra) {
                        data.writeInt(1);
                        extra.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // The flag goes last. Unlike sendEvent, this method lets RemoteException
                    // propagate.
                    data.writeInt(flag ? 1 : 0);
                    this.remote.transact(TRANSACTION_sendEventWithFlag, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void recordLatency(String page, String module, String point, double latency, double lowerBound, double higherBound) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    data.writeString(page);
                    data.writeString(module);
                    data.writeString(point);
                    // The three doubles follow the three strings in declaration order.
                    data.writeDouble(latency);
                    data.writeDouble(lowerBound);
                    data.writeDouble(higherBound);
                    this.remote.transact(TRANSACTION_recordLatency, data, reply, 0);
                    reply.readException();
                } catch (RemoteException remoteException) {

                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void setDebugMode(boolean isDebugMode) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    // Encoded as 1 or 0, which the Stub decodes as nonzero meaning true.
                    data.writeInt(isDebugMode ? 1 : 0);
                    this.remote.transact(TRANSACTION_setDebugMode, data, reply, 0);
                    reply.readException();
                } catch (RemoteException ignored) {
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setSizeLimit(int flushThreshold, int discardThreshold) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    // flushThreshold is written before discardThreshold, the order the Stub's two
                    // readInt calls expect.
                    data.writeInt(flushThreshold);
                    data.writeInt(discardThreshold);
                    this.remote.transact(TRANSACTION_setSizeLimit, data, reply, 0);
                    reply.readException();
                } catch (RemoteException remoteException) {

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setBatchSize(int batchSize) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    // One int. Failures are dropped.
                    data.writeInt(batchSize);
                    this.remote.transact(TRANSACTION_setBatchSize, data, reply, 0);
                    reply.readException();
                } catch (RemoteException remoteException) {

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setRetry(int retryCount) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    // One int. Failures are dropped.
                    data.writeInt(retryCount);
                    this.remote.transact(TRANSACTION_setRetry, data, reply, 0);
                    reply.readException();
                } catch (RemoteException remoteException) {

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setMode(int mode) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    // One int. Failures are dropped.
                    data.writeInt(mode);
                    this.remote.transact(TRANSACTION_setMode, data, reply, 0);
                    reply.readException();
                } catch (RemoteException remoteException) {

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setUploadFlags(boolean isWiFi, boolean isNow, String dbName, String tableName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    // The two booleans are written as ints ahead of the two strings, matching the
                    // Stub's read order.
                    data.writeInt(isWiFi ? 1 : 0);
                    data.writeInt(isNow ? 1 : 0);
                    data.writeString(dbName);
                    data.writeString(tableName);
                    this.remote.transact(TRANSACTION_setUploadFlags, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public boolean isTracked(String page, String event) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                // Holds the answer or the fallback value and is assigned on every path before the
                // return.
                boolean result;
                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    data.writeString(page);
                    data.writeString(event);
                    this.remote.transact(TRANSACTION_isTracked, data, reply, 0);
                    reply.readException();
                    // The service writes 1 or 0, and any nonzero value counts as true.
                    result = reply.readInt() != 0;
                } catch (RemoteException ignore) {
                    // A failed transaction is reported as false. Callers cannot tell a dead
                    // service from a negative answer.
                    result = false;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void setDelay(long delay) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    // Written with writeLong, to match the readLong in the Stub.
                    data.writeLong(delay);
                    this.remote.transact(TRANSACTION_setDelay, data, reply, 0);
                    reply.readException();
                } catch (RemoteException remoteException) {

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void recordMetric(String page, String module, String point, double metric) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    data.writeString(page);
                    data.writeString(module);
                    data.writeString(point);
                    // The double follows the three strings. Failures propagate.
                    data.writeDouble(metric);
                    this.remote.transact(TRANSACTION_recordMetric, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setPriority(int priority) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    // One int. Failures are dropped.
                    data.writeInt(priority);
                    this.remote.transact(TRANSACTION_setPriority, data, reply, 0);
                    reply.readException();
                } catch (RemoteException remoteException) {

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setInterval(int sessionDelay) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    // One int. Failures are dropped.
                    data.writeInt(sessionDelay);
                    this.remote.transact(TRANSACTION_setInterval, data, reply, 0);
                    reply.readException();
                } catch (RemoteException remoteException) {

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setTimestamp(long currentTime) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    // Written with writeLong. Failures propagate.
                    data.writeLong(currentTime);
                    this.remote.transact(TRANSACTION_setTimestamp, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean hasPage(String pageName, String pageId) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    data.writeString(pageName);
                    data.writeString(pageId);
                    this.remote.transact(TRANSACTION_hasPage, data, reply, 0);
                    reply.readException();
                    // The same decoding as isTracked.
                    result = reply.readInt() != 0;
                } catch (RemoteException ignored) {
                    // The same fallback as isTracked: false on transport failure.
                    result = false;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void setLevel(int level) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    // One int. Failures are dropped.
                    data.writeInt(level);
                    this.remote.transact(TRANSACTION_setLevel, data, reply, 0);
                    reply.readException();
                } catch (RemoteException remoteException) {

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setThreshold(int flushThreshold) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    // One int, read by the Stub's setThreshold case. Failures are dropped.
                    data.writeInt(flushThreshold);
                    this.remote.transact(TRANSACTION_setThreshold, data, reply, 0);
                    reply.readException();
                } catch (RemoteException remoteException) {

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isBlocked(String page, String event) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    data.writeString(page);
                    data.writeString(event);
                    this.remote.transact(TRANSACTION_isBlocked, data, reply, 0);
                    reply.readException();
                    // The same decoding and failure fallback as isTracked.
                    result = reply.readInt() != 0;
                } catch (RemoteException ignore) {
                    result = false;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean hasEvent(String page, String event) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    data.writeString(page);
                    data.writeString(event);
                    this.remote.transact(TRANSACTION_hasEvent, data, reply, 0);
                    reply.readException();
                    // The same decoding as isTracked. A failure below turns into false.
                    result = reply.readInt() != 0;
                } catch (RemoteException e) {
                    result = false;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public void setAccount(String id, String nick) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    data.writeString(id);
                    // id then nick. Failures are dropped.
                    data.writeString(nick);
                    this.remote.transact(TRANSACTION_setAccount, data, reply, 0);
                    reply.readException();
                } catch (RemoteException remoteException) {

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void logAlert(String arg, String label, String alertData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    data.writeString(arg);
                    data.writeString(label);
                    // Three strings. Failures propagate.
                    data.writeString(alertData);
                    this.remote.transact(TRANSACTION_logAlert, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void recordTrace(String format, String trace, String type, String value) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    data.writeString(format);
                    data.writeString(trace);
                    data.writeString(type);
                    // Four strings in declaration order. Failures are dropped.
                    data.writeString(value);
                    this.remote.transact(TRANSACTION_recordTrace, data, reply, 0);
                    reply.readException();
                } catch (RemoteException remoteException) {

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void recordGauge(String module, String point, double value) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    data.writeString(module);
                    data.writeString(point);
                    // The double follows the two strings.
                    data.writeDouble(value);
                    this.remote.transact(TRANSACTION_recordGauge, data, reply, 0);
                    reply.readException();
                } catch (RemoteException remoteException) {

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setQueueSize(int queueSize) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    // One int. Failures are dropped.
                    data.writeInt(queueSize);
                    this.remote.transact(TRANSACTION_setQueueSize, data, reply, 0);
                    reply.readException();
                } catch (RemoteException remoteException) {

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void recordException(String format, String exception, String msg) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    data.writeString(format);
                    data.writeString(exception);
                    // Three strings. Failures are dropped.
                    data.writeString(msg);
                    this.remote.transact(TRANSACTION_recordException, data, reply, 0);
                    reply.readException();
                } catch (RemoteException ignored) {
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void logCrash(String eventId, String arg1, String arg2) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    data.writeString(eventId);
                    data.writeString(arg1);
                    // Three strings. Failures are dropped.
                    data.writeString(arg2);
                    this.remote.transact(TRANSACTION_logCrash, data, reply, 0);
                    reply.readException();
                } catch (RemoteException ignored) {
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setMaxCache(int maxCache) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    // One int. Failures are dropped.
                    data.writeInt(maxCache);
                    this.remote.transact(TRANSACTION_setMaxCache, data, reply, 0);
                    reply.readException();
                } catch (RemoteException ignored) {
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendCommit(String page, String event, TaskParcel taskData, double sample) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    data.writeString(page);
                    data.writeString(event);
                    // task data is never sent
                    data.writeInt(0);
                    // sample follows the zero flag. The Stub reads it right after finding that no
                    // TaskParcel body follows.
                    data.writeDouble(sample);
                    this.remote.transact(TRANSACTION_sendCommit, data, reply, 0);
                    reply.readException();
                } catch (RemoteException ignored) {
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void recordCounter(String module, String point, double value) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    data.writeString(module);
                    data.writeString(point);
                    // Two strings then a double. Failures are dropped.
                    data.writeDouble(value);
                    this.remote.transact(TRANSACTION_recordCounter, data, reply, 0);
                    reply.readException();
                } catch (RemoteException ignored) {

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void saveDimension(RecordParcel update, String column) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    // The presence flag comes first. A null update sends only the flag 0, followed
                    // by the column string.
                    if (null != update) {
                        data.writeInt(1);
                        update.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // column follows the optional parcel whether or not update was null.
                    data.writeString(column);
                    this.remote.transact(TRANSACTION_saveDimension, data, reply, 0);
                    reply.readException();
                } catch (RemoteException ignored) {
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void saveRecord(RecordParcel record, String column) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    // The same optional-parcel encoding as saveDimension.
                    if (null != record) {
                        data.writeInt(1);
                        record.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The second string always follows the optional record.
                    data.writeString(column);
                    this.remote.transact(TRANSACTION_saveRecord, data, reply, 0);
                    reply.readException();
                } catch (RemoteException ignored) {
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getProperty(String key) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                String result;
                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    data.writeString(key);
                    this.remote.transact(TRANSACTION_getProperty, data, reply, 0);
                    reply.readException();
                    // Read after readException. A null written by the service comes back as null.
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public void removeKey(String page, String column) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    data.writeString(page);
                    // page then column. Failures propagate.
                    data.writeString(column);
                    this.remote.transact(TRANSACTION_removeKey, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removeTag(String column) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    // One string. Failures are dropped.
                    data.writeString(column);
                    this.remote.transact(TRANSACTION_removeTag, data, reply, 0);
                    reply.readException();
                } catch (RemoteException ignored) {
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void flushAll() {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    // No arguments. Failures are dropped, so callers get no signal that nothing
                    // was flushed.
                    this.remote.transact(TRANSACTION_flushAll, data, reply, 0);
                    reply.readException();
                } catch (RemoteException ignored) {
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void destroy() {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    // No arguments. Failures are dropped.
                    this.remote.transact(TRANSACTION_destroy, data, reply, 0);
                    reply.readException();
                } catch (RemoteException ignored) {
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void start() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    // No arguments. Failures propagate, unlike init and destroy.
                    this.remote.transact(TRANSACTION_start, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stop() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    // No arguments. Failures propagate.
                    this.remote.transact(TRANSACTION_stop, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setHeaders(Map sysHeaderMap) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.alibaba.analytics.IAnalytics");
                    // Same map encoding as setProperties. Failures propagate.
                    data.writeMap(sysHeaderMap);
                    this.remote.transact(TRANSACTION_setHeaders, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
