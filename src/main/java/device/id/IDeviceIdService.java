/*
 * Binder interface for asking a device ID service for its ID string. Stub.asInterface returns the
 * local object when the binder belongs to this process. Otherwise it wraps the binder in Proxy2,
 * which turns each getDeviceId call into a Parcel transaction.
 */
package device.id;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDeviceIdService extends IInterface {
    String getDeviceId() throws RemoteException;

    abstract class Stub extends Binder implements IDeviceIdService {

        public static IDeviceIdService asInterface(IBinder binder) {
            if (binder == null) return null;
            // A null binder gives null. A same-process implementation registered under this
            // descriptor is returned directly, with no marshalling.
            IInterface iface = binder.queryLocalInterface("com.samsung.android.deviceidservice.IDeviceIdService");
            if (iface instanceof IDeviceIdService) return (IDeviceIdService) iface;
            return new Proxy2(binder);
        }

        public static class Proxy2 implements IDeviceIdService {

            public IBinder remote;

            public Proxy2(IBinder remote) {
                this.remote = remote;
            }


            @Override
            public String getDeviceId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.samsung.android.deviceidservice.IDeviceIdService");
                    // Sends transaction code 1 with flags 0, a blocking two-way call.
                    // readException rethrows any exception the remote side wrote, before the
                    // string is read.
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    // Both parcels go back to the pool even when the call throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
