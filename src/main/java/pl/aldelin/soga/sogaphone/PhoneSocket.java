/*
 * Holds a socket, its input and output streams, and a ConnectError kind telling how a connect
 * attempt failed.
 */
package pl.aldelin.soga.sogaphone;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class PhoneSocket {
    public static enum ConnectError {
        SOCKET_ERROR,
        CONNECT_TIMEOUT,
        CONNECT_SERVER_IS_OFF,
    }

    public Socket socket;
    public InputStream inputStream;
    public OutputStream outputStream;
    public ConnectError connectError;
}
