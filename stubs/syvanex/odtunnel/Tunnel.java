/*
 * Stand-in for the native VPN tunnel engine (a device library, not served here). connectSsl really
 * opens a TCP connection to host:port; run pumps the TUN adapter's packets over it. Status changes
 * are reported on the main looper: CONNECTING -> CONNECTED (-> RUNNING after run), UNDEFINED when
 * the server can't be reached, ERROR when the connection breaks, DISCONNECTED after close.
 */
package syvanex.odtunnel;

import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Tunnel {

    public enum STATUS {
        ERROR, UNDEFINED, DISCONNECTED, CONNECTING, RECONNECTING, RUNNING, CONNECTED
    }

    public interface onStatusChangedListener {
        void onStatusChanged(Tunnel sender, STATUS status);
    }

    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static String dataPath;

    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile STATUS status = STATUS.DISCONNECTED;
    private volatile Socket socket;
    private onStatusChangedListener listener;

    public static void setDataPath(String path) {
        dataPath = path;
    }

    public STATUS status() {
        return status;
    }

    public void setOnStatusChangedListener(onStatusChangedListener listener) {
        this.listener = listener;
    }

    public void connectSsl(final String host, final int port) {
        close();
        final Socket s = new Socket();
        socket = s;
        setStatus(STATUS.CONNECTING);
        new Thread(() -> {
            try {
                s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                if (socket == s) {
                    setStatus(STATUS.CONNECTED);
                }
            } catch (IOException e) {
                if (socket == s) {
                    socket = null;
                    setStatus(STATUS.UNDEFINED);
                }
            }
        }, "tunnel-connect").start();
    }

    /** The descriptor of the connection to the server, or -1 when there is none. */
    public int connectionFd() {
        Socket s = socket;
        if (s == null || !s.isConnected()) {
            return -1;
        }
        try {
            return ParcelFileDescriptor.fromSocket(s).detachFd();
        } catch (Throwable e) {
            return -1;
        }
    }

    /** Carries the adapter's packets to the server and the server's back, until close. */
    public void run(ParcelFileDescriptor adapter) {
        final Socket s = socket;
        if (s == null || !s.isConnected()) {
            setStatus(STATUS.ERROR);
            return;
        }
        setStatus(STATUS.RUNNING);
        new Thread(() -> {
            try {
                pump(s.getInputStream(), new FileOutputStream(adapter.getFileDescriptor()));
            } catch (IOException ignored) {
            }
            // The server ended the connection while the tunnel was still wanted.
            if (socket == s) {
                socket = null;
                closeQuietly(s);
                setStatus(STATUS.ERROR);
            }
        }, "tunnel-down").start();
        new Thread(() -> {
            try {
                pump(new FileInputStream(adapter.getFileDescriptor()), s.getOutputStream());
            } catch (IOException ignored) {
            }
        }, "tunnel-up").start();
    }

    public void close() {
        Socket s = socket;
        socket = null;
        if (s != null) {
            closeQuietly(s);
        }
        if (status != STATUS.DISCONNECTED) {
            setStatus(STATUS.DISCONNECTED);
        }
    }

    private static void pump(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[32767];
        for (int n; (n = in.read(buffer)) >= 0; ) {
            if (n > 0) {
                out.write(buffer, 0, n);
                out.flush();
            }
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    private void setStatus(final STATUS newStatus) {
        status = newStatus;
        main.post(() -> {
            onStatusChangedListener l = listener;
            if (l != null) {
                l.onStatusChanged(Tunnel.this, newStatus);
            }
        });
    }
}
