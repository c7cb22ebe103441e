/*
 * Reports whether the device has an active network that is connected, by asking the system
 * ConnectivityManager.
 */
package studenti.test.besmart.it.mobilestudenti.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DetectConnection {
    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so the null check comes
        // first and yields false.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
