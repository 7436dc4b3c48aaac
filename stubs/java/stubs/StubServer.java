/*
 * Stand-in for the outside podcast host and internet radio, for tests and the start command.
 *
 * A JDK HttpServer on localhost (default port 47810) that serves the files under stubs/www by path
 * (the system property stubs.www may name another folder), a live stream at /stream and the stream's
 * SHOUTcast v1 style status page /7.html, computed from the listeners it serves; 404 otherwise.
 * Start by hand: mvn -q compile && java -cp target/classes stubs.StubServer [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer
{
    public static final int DEFAULT_PORT = 47810;
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 64;
    static final String SONG_TITLE = "Stub Radio Song";
    // The stream loops the samples of this file (8 kHz mono 8-bit, 8000 bytes a second)
    static final String STREAM_SOURCE = "files/remote1.wav";
    static final int CHUNK = 800;
    static final long CHUNK_MILLIS = 100;

    private final Path root;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private volatile boolean running = true;

    // Listener counts for /7.html, guarded by this
    private int currentListeners, peakListeners;
    private final Set<String> listenerAddresses = new HashSet<>();

    private StubServer(int port) throws IOException
    {
        root = Paths.get(System.getProperty("stubs.www", "stubs/www")).toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static StubServer start(int port) throws IOException
    {
        return new StubServer(port);
    }

    public void stop()
    {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("StubServer serving " + System.getProperty("stubs.www", "stubs/www")
            + " on http://localhost:" + port + "/");
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/stream"))
            {
                stream(exchange);
            }
            else if (path.equals("/7.html"))
            {
                send(exchange, 200, "text/html", status().getBytes(StandardCharsets.UTF_8));
            }
            else
            {
                Path file = root.resolve(path.substring(1)).normalize();
                if (!file.startsWith(root) || !Files.isRegularFile(file))
                {
                    send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
                }
                else
                {
                    send(exchange, 200, contentType(file.toString()), Files.readAllBytes(file));
                }
            }
        }
        finally
        {
            exchange.close();
        }
    }

    private static String contentType(String name)
    {
        if (name.endsWith(".wav"))
            return "audio/x-wav";
        if (name.endsWith(".xml"))
            return "application/rss+xml";
        return "text/html";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (exchange.getRequestMethod().equals("HEAD"))
        {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    /** SHOUTcast v1 7.html: currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle */
    private synchronized String status()
    {
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
            + listenerAddresses.size() + "," + BITRATE + "," + SONG_TITLE + "</body></html>";
    }

    /** Sends a WAV header of unknown length, then the source's samples in a loop while the listener stays. */
    private void stream(HttpExchange exchange) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
        if (exchange.getRequestMethod().equals("HEAD"))
        {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        // sox writes a plain 44-byte header; the RIFF and data sizes become "unknown" (0xFFFFFFFF)
        byte[] wav = Files.readAllBytes(root.resolve(STREAM_SOURCE));
        byte[] header = Arrays.copyOf(wav, 44);
        Arrays.fill(header, 4, 8, (byte)0xFF);
        Arrays.fill(header, 40, 44, (byte)0xFF);
        byte[] samples = Arrays.copyOfRange(wav, 44, wav.length);

        synchronized (this)
        {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try
        {
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(header);
            int offset = 0;
            while (running)
            {
                int length = Math.min(CHUNK, samples.length - offset);
                out.write(samples, offset, length);
                out.flush();
                offset = (offset + length) % samples.length;
                Thread.sleep(CHUNK_MILLIS);
            }
        }
        catch (IOException | InterruptedException e)
        {
            // the listener went away, or the server stops
        }
        finally
        {
            synchronized (this)
            {
                currentListeners--;
            }
        }
    }
}
