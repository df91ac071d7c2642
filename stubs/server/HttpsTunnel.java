// Stand-in (part of the replacement server, see ReplacementServer): the code's https hosts. The JVM's https proxy
// is pointed here; each CONNECT tunnel is joined to an HTTPS server that holds the replacement server's own
// certificate (data/server.p12, which the run also names as its trust store) and hands requests to the same routes.
package server;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

class HttpsTunnel {
    private HttpsServer https;
    private ServerSocket proxy;

    HttpsTunnel(File data, HttpHandler handler) throws IOException {
        try {
            open(new File(data, "server.p12"), handler);
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private void open(File store, HttpHandler handler) throws IOException, java.security.GeneralSecurityException {
        // named before any TLS use: the default trust managers, once made, are kept for the whole JVM
        System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "replacement");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        char[] password = "replacement".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", handler);
        https.start();
        proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        thread(() -> {
            while (!proxy.isClosed()) tunnel(proxy.accept());
        });
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
    }

    /** Answers the CONNECT request and then passes the bytes both ways between the client and the HTTPS server. */
    private void tunnel(Socket client) throws Exception {
        InputStream in = client.getInputStream();
        // Only the blank line that ends the CONNECT request is looked for, and the host and port
        // it names are never read, so unlike a real proxy, which opens a tunnel to the host named,
        // every tunnel here joins the local HTTPS server whatever host the client asked for.
        for (int last = 0, c; last != 0x0d0a0d0a && (c = in.read()) >= 0; ) last = (last << 8) | c;
        Socket target = new Socket("127.0.0.1", https.getAddress().getPort());
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        thread(() -> pipe(in, target.getOutputStream(), target));
        thread(() -> pipe(target.getInputStream(), client.getOutputStream(), client));
    }

    private static void pipe(InputStream in, OutputStream out, Socket closeAfter) throws Exception {
        try (Socket socket = closeAfter) {
            in.transferTo(out);
        }
    }

    interface Job {
        void run() throws Exception;
    }

    private static void thread(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                // a closed tunnel or server ends its thread
            }
        }, "https-tunnel");
        thread.setDaemon(true);
        thread.start();
    }

    void stop() {
        try {
            proxy.close();
        } catch (IOException e) {
            // already closed
        }
        https.stop(0);
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }
}
