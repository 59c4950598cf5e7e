package net.fenrirel.upload;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the analytics upload server: HTTPS on 127.0.0.1 at a free port, with the
 * self-signed key that the build makes with keytool (target/upload-stub.p12). It reads the
 * multipart POST that Utils.fileUpload sends, stores the "file" part under the path in the "key"
 * field inside its own folder and answers "ok"; a request it cannot read gets 400.
 */
public class UploadServer {

    public static final String KEYSTORE = "target/upload-stub.p12";
    public static final String PASSWORD = "changeit";

    private final HttpsServer mServer;
    private final File mFolder;

    public UploadServer(File folder) throws Exception {
        mFolder = folder;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String getUrl() {
        return "https://127.0.0.1:" + mServer.getAddress().getPort() + "/upload";
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        boolean stored = false;
        try (InputStream in = exchange.getRequestBody()) {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = in.readAllBytes();
            if ("POST".equals(exchange.getRequestMethod()) && contentType != null
                    && contentType.contains("boundary=")) {
                stored = store(body, contentType.substring(contentType.indexOf("boundary=") + 9));
            }
        }
        byte[] answer = (stored ? "ok" : "bad request").getBytes(StandardCharsets.US_ASCII);
        exchange.sendResponseHeaders(stored ? 200 : 400, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /**
     * Bytes are read as ISO-8859-1, one char each, so the binary file part comes back unchanged. A
     * body that does not end its parts with the close delimiter, "--" + boundary + "--", is cut
     * short and is not read.
     */
    private boolean store(byte[] body, String boundary) throws IOException {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        if (!text.contains("\r\n--" + boundary + "--"))
            return false;
        Map<String, String> fields = new HashMap<>();
        for (String part : text.split("--" + boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameStart = part.indexOf("name=\"");
            if (headerEnd < 0 || nameStart < 0 || nameStart > headerEnd || !part.endsWith("\r\n"))
                continue;
            String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
            fields.put(name, part.substring(headerEnd + 4, part.length() - 2));
        }
        String key = fields.get("key");
        String file = fields.get("file");
        if (key == null || key.isEmpty() || file == null)
            return false;
        File target = new File(mFolder, key);
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), file.getBytes(StandardCharsets.ISO_8859_1));
        return true;
    }
}
