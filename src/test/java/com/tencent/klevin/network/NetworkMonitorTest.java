/*
 * Tests NetworkMonitor against Robolectric's ConnectivityManager. The active network is set before
 * the monitor is built, and changes are announced by broadcasting CONNECTIVITY_ACTION and idling
 * the main looper. The test checks that the initial type is read at construction, that a listener
 * registered twice hears each change once, and that a repeated type is not reported again.
 */
package com.tencent.klevin.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void change(NetworkInfo info) {
        // Sets the active network before the broadcast, so the receiver reads the new state.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        app.sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Delivers the broadcast, which is queued on the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static NetworkInfo connected(int type) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
    }

    @Test
    public void tellsTheTypeAndTellsListenersOncePerChange() {
        // Set before construction, because getNetworkType is expected to report WIFI straight
        // away.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(connected(ConnectivityManager.TYPE_WIFI));
        NetworkMonitor monitor = new NetworkMonitor(app);
        assertEquals(NetworkType.WIFI, monitor.getNetworkType());
        final List<NetworkType> heard = new ArrayList<>();
        NetworkChangeListener listener = new NetworkChangeListener() {
            @Override
            public void onNetworkChanged(NetworkType type) {
                heard.add(type);
            }
        };
        monitor.addListener(listener);
        // The second add must not double the callbacks, as the expected list at the end shows.
        monitor.addListener(listener);

        change(connected(ConnectivityManager.TYPE_MOBILE));
        // The same type again must not be reported.
        change(connected(ConnectivityManager.TYPE_MOBILE));
        // A null active network is expected to be reported as NO_NETWORK.
        change(null);
        assertEquals(Arrays.asList(NetworkType.MOBILE, NetworkType.NO_NETWORK), heard);
        assertEquals(NetworkType.NO_NETWORK, monitor.getNetworkType());
    }
}
