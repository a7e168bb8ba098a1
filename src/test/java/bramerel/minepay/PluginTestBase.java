/*
 * Gives each test a fresh plug-in folder and a running server. The plugins folder is wiped,
 * config.yml is written with a free webhook port, prepare lets a subclass add or overwrite data
 * files, and only then is the server started. write and read work relative to the plug-in's data
 * folder, and http and httpTicking send requests to the webhook port.
 */
package bramerel.minepay;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import standin.StandInServer;

/** Starts the plug-in in the stand-in server, as the server loads it, in a clean server folder. */
public abstract class PluginTestBase {
    protected final Path serverDir = Path.of("").toAbsolutePath();
    protected final Path dataFolder = serverDir.resolve("plugins/MinePay");
    protected StandInServer server;
    protected int webhookPort;

    @BeforeEach
    void startServer() throws Exception {
        Path plugins = serverDir.resolve("plugins");
        if (Files.exists(plugins)) {
            try (Stream<Path> files = Files.walk(plugins)) {
                // Reverse order deletes children before their folders, since a folder must be
                // empty before it can be deleted.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Files.createDirectories(dataFolder);
        // Port 0 asks the system for a free port. The socket is closed at once so the plug-in can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            webhookPort = socket.getLocalPort();
        }
        write("config.yml", "webhook:\n  port: " + webhookPort + "\n");
        // Runs after the default config.yml is written, so a subclass that writes config.yml
        // replaces it.
        prepare();
        server = StandInServer.start(serverDir);
    }

    /** Writes the data files a test needs before the plug-in starts. */
    protected void prepare() throws IOException {
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    protected void write(String name, String text) throws IOException {
        Files.createDirectories(dataFolder.resolve(name).getParent());
        Files.writeString(dataFolder.resolve(name), text);
    }

    protected String read(String name) throws IOException {
        return Files.readString(dataFolder.resolve(name));
    }

    protected HttpResponse<String> http(String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + webhookPort + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json").build();
        // get() blocks the calling thread until the response arrives.
        return HttpClient.newHttpClient().sendAsync(request, HttpResponse.BodyHandlers.ofString()).get();
    }

    /** http(...) off the test thread, while the test thread (the server's main thread) ticks until the answer is in. */
    protected HttpResponse<String> httpTicking(String method, String path, String body) throws Exception {
        java.util.concurrent.CompletableFuture<HttpResponse<String>> answer = java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            try {
                return http(method, path, body);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Waits up to tickUntil's 10000 limit; answer.get() then returns the response or rethrows
        // the request's failure.
        server.tickUntil(answer::isDone, 10000);
        return answer.get();
    }
}
