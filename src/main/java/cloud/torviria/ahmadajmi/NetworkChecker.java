package cloud.torviria.ahmadajmi;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Whether downloads can start: a network to fetch from and storage to put the files on.
 */
public final class NetworkChecker {
    private NetworkChecker() {
    }

    /**
     * True when a network interface other than the loopback is up and has an address.
     */
    public static boolean isConnected() {
        try {
            for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (face.isUp() && !face.isLoopback() && face.getInetAddresses().hasMoreElements()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interfaces to list.
        }
        return false;
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
