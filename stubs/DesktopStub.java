// Stand-in for the desktop program, which can't be had here: it listens on TCP and prints each line
// (a caller's number) that the app sends, with the time and the sender's address.
// Run: java stubs/DesktopStub.java [port]

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;

public class DesktopStub {

    public static void main(String[] args) throws IOException {
        // The default is Constans.TcpPort
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8585;
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("Listening on port " + port);
            while (true) {
                try (Socket client = server.accept();
                     BufferedReader in = new BufferedReader(
                             new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        System.out.println(LocalDateTime.now() + " " + client.getInetAddress().getHostAddress() + " " + line);
                    }
                }
            }
        }
    }
}
