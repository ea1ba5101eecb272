/*
 * Opens a fresh TCP connection to the service's current tcpAddress on Constans.TcpPort, writes the
 * message as one newline-ended line and closes. The outcome goes into service.statusText: either a
 * success line or one of three failure texts chosen by exception type. Each failure text is also
 * passed to notifyIncomingCall and recorded as a ConnectError on a local PhoneSocket.
 */
package unnamed;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import pl.aldelin.soga.sogaphone.Constans;
import pl.aldelin.soga.sogaphone.PhoneService;
import pl.aldelin.soga.sogaphone.PhoneSocket;

/**
 * Sends one message as a UTF-8 line to the desktop program at the service's address.
 */
public class CommandThread implements Runnable {

    public final PhoneService service;
    public final String message;
    public final int timeout;

    public CommandThread(PhoneService service, String message, int timeout) {
        this.service = service;
        this.message = message;
        this.timeout = timeout;
    }

    @Override
    public final void run() {
        PhoneSocket phoneSocket = new PhoneSocket();
        // Try-with-resources closes the socket on every path, so the reader sees end of stream
        // right after the line.
        try (Socket socket = new Socket()) {
            phoneSocket.socket = socket;
            socket.connect(new InetSocketAddress(service.tcpAddress, Constans.TcpPort), timeout);
            phoneSocket.outputStream = socket.getOutputStream();
            phoneSocket.outputStream.write((message + "\n").getBytes(StandardCharsets.UTF_8));
            phoneSocket.outputStream.flush();
            service.statusText = "Wysłano: " + message;
        } catch (ConnectException e) {
            fail(phoneSocket, PhoneSocket.ConnectError.CONNECT_SERVER_IS_OFF, "Serwer jest wyłączony");
        } catch (SocketTimeoutException e) {
            fail(phoneSocket, PhoneSocket.ConnectError.CONNECT_TIMEOUT, "Serwer nie odpowiada");
        } catch (IOException e) {
            fail(phoneSocket, PhoneSocket.ConnectError.SOCKET_ERROR, "Błąd połączenia z serwerem");
        }
    }

    // The failure is also passed on as text, with no notice
    private void fail(PhoneSocket phoneSocket, PhoneSocket.ConnectError error, String text) {
        phoneSocket.connectError = error;
        service.statusText = text;
        service.notifyIncomingCall(text, false);
    }
}
