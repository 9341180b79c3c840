package stubs.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the network label printer (a device, not rebuilt): a TCP listener on 127.0.0.1
 * that keeps the bytes of each connection as one job.
 */
public class PrinterStub {
    private final ServerSocket socket;
    public final List<byte[]> jobs = Collections.synchronizedList(new ArrayList<>());

    public PrinterStub(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept(); InputStream in = client.getInputStream()) {
                    ByteArrayOutputStream job = new ByteArrayOutputStream();
                    in.transferTo(job);
                    jobs.add(job.toByteArray());
                    System.out.println("job of " + job.size() + " bytes");
                } catch (IOException e) {
                    // closed
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() throws IOException {
        socket.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1470;
        new PrinterStub(port);
        System.out.println("printer stand-in on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
