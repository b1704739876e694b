// Stand-in for the Alibaba network SDK (networksdk/anet, not served on Maven): network state
// (connected / VPN), read from ConnectivityManager. Only the members the repo's copies of
// networksdk internals (anet/*, talravan/ProbeReporter) use.
package anet.channel.status;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import anet.channel.GlobalAppRuntimeInfo;

public final class NetworkStatusHelper {
    private NetworkStatusHelper() {
    }

    private static NetworkCapabilities capabilities() {
        Context context = GlobalAppRuntimeInfo.getContext();
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
    }

    public static boolean isConnected() {
        NetworkCapabilities caps = capabilities();
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public static boolean isVpn() {
        NetworkCapabilities caps = capabilities();
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }
}
