// Stand-in for a network ESC/POS receipt printer (a device): run as
// `java stubs/NetworkPrinter.java PORT FILE`. It accepts raw TCP print jobs on 127.0.0.1:PORT,
// appends every byte it receives to FILE and prints the readable text among them.

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class NetworkPrinter {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
             OutputStream file = new FileOutputStream(args[1], true)) {
            System.out.println("printer stand-in on 127.0.0.1:" + port + ", writing to " + args[1]);
            while (true) {
                try (Socket job = server.accept(); InputStream in = job.getInputStream()) {
                    StringBuilder text = new StringBuilder();
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) >= 0; ) {
                        // Bytes are only stored; unlike a real ESC/POS printer, no command is
                        // carried out.
                        file.write(buf, 0, n);
                        for (int i = 0; i < n; i++) {
                            int b = buf[i] & 0xFF;
                            // Control bytes and command arguments are left out; printable ASCII and line feeds show.
                            if (b == '\n' || (b >= 0x20 && b < 0x7F)) text.append((char) b);
                        }
                    }
                    file.flush();
                    System.out.println(text);
                }
            }
        }
    }
}
