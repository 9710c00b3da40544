// Stand-in for the tunnel's native core (the WireGuard bridge library, a device-side engine that is
// not rebuilt here). It keeps the eight static members vpn/GoTunnelEngine calls. start() runs a real
// HTTP proxy on 127.0.0.1 (CONNECT and plain requests) that forwards directly; there is no
// WireGuard and the peer endpoints are never contacted. Connections to a loopback target leave
// from 127.0.0.2, the tunnel's "exit address", so a local server can tell proxied traffic apart.
package com.minelin.wgtunnel;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Wgtunnel {
    private static final String EXIT_ADDRESS = "127.0.0.2";

    private static ServerSocket server;
    private static String config;
    private static String endpoint;
    private static volatile long lastHandshakeSec;
    private static final Set<Socket> open = ConcurrentHashMap.newKeySet();

    private Wgtunnel() {}

    /** A Curve25519 key pair as JSON {"public","private"}, both base64 of the raw 32 bytes. */
    public static String generateKeyPair() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("X25519").generateKeyPair();
        byte[] pub = pair.getPublic().getEncoded();
        byte[] priv = pair.getPrivate().getEncoded();
        Base64.Encoder b64 = Base64.getEncoder();
        return new JSONObject()
                .put("public", b64.encodeToString(Arrays.copyOfRange(pub, pub.length - 32, pub.length)))
                .put("private", b64.encodeToString(Arrays.copyOfRange(priv, priv.length - 32, priv.length)))
                .toString();
    }

    /** Starts the loopback proxy for this config and returns its port. */
    public static synchronized long start(String configJson) throws Exception {
        JSONObject json = new JSONObject(configJson);
        if (server != null) throw new IllegalStateException("already started");
        config = configJson;
        endpoint = json.optString("endpoint", "");
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        server = socket;
        lastHandshakeSec = System.currentTimeMillis() / 1000L;
        Thread accept = new Thread(() -> acceptLoop(socket), "wgtunnel-proxy");
        accept.setDaemon(true);
        accept.start();
        return socket.getLocalPort();
    }

    public static synchronized void reconfigure(String configJson) throws Exception {
        requireRunning();
        config = new JSONObject(configJson).toString();
        endpoint = new JSONObject(configJson).optString("endpoint", endpoint);
    }

    public static synchronized void setEndpoint(String hostPort) throws Exception {
        requireRunning();
        if (hostPort == null || hostPort.isEmpty()) throw new IllegalArgumentException("empty endpoint");
        endpoint = hostPort;
        lastHandshakeSec = System.currentTimeMillis() / 1000L;
    }

    public static synchronized String stats() throws Exception {
        return new JSONObject()
                .put("lastHandshakeSec", server == null ? 0 : lastHandshakeSec)
                .put("endpoint", endpoint == null ? "" : endpoint)
                .put("connections", open.size())
                .toString();
    }

    /** True when the proxy answers a request addressed to itself within the timeout. */
    public static boolean probe(long timeoutMs) throws Exception {
        int port;
        synchronized (Wgtunnel.class) {
            if (server == null) return false;
            port = server.getLocalPort();
        }
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), (int) timeoutMs);
            s.setSoTimeout((int) timeoutMs);
            s.getOutputStream().write("HEAD / HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            boolean ok = readHead(s.getInputStream()).startsWith("HTTP/1.1 200");
            if (ok) lastHandshakeSec = System.currentTimeMillis() / 1000L;
            return ok;
        } catch (IOException e) {
            return false;
        }
    }

    /** Re-binds after a network change: open relays are dropped and reopened by their clients. */
    public static void bindUpdate() throws Exception {
        requireRunning();
        closeAll();
    }

    public static synchronized void stop() throws Exception {
        if (server != null) server.close();
        server = null;
        config = null;
        endpoint = null;
        closeAll();
    }

    private static void requireRunning() {
        if (server == null) throw new IllegalStateException("not started");
    }

    private static void closeAll() {
        for (Socket s : open) close(s);
        open.clear();
    }

    private static void acceptLoop(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                open.add(client);
                Thread t = new Thread(() -> serve(client), "wgtunnel-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void serve(Socket client) {
        Socket upstream = null;
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String head = readHead(in);
            String[] line = head.split("\r\n", 2)[0].split(" ");
            if (line.length < 3) return;
            if (line[0].equals("CONNECT")) {
                upstream = connect(line[1]);
                out.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            } else if (line[1].startsWith("http://")) {
                URI uri = URI.create(line[1]);
                upstream = connect(uri.getHost() + ":" + (uri.getPort() < 0 ? 80 : uri.getPort()));
                String path = uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
                if (uri.getRawQuery() != null) path += "?" + uri.getRawQuery();
                String rest = head.substring(head.indexOf("\r\n") + 2);
                upstream.getOutputStream().write((line[0] + " " + path + " " + line[2] + "\r\n" + rest)
                        .getBytes(StandardCharsets.ISO_8859_1));
            } else {
                // A request to the proxy itself: the liveness answer probe() looks for.
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            Socket up = upstream;
            open.add(up);
            Thread pump = new Thread(() -> copy(in, up), "wgtunnel-pump");
            pump.setDaemon(true);
            pump.start();
            copy(up.getInputStream(), client);
        } catch (IOException e) {
            // The client or the target went away: both sides are closed below.
        } finally {
            if (upstream != null) {
                open.remove(upstream);
                close(upstream);
            }
            open.remove(client);
            close(client);
        }
    }

    private static Socket connect(String hostPort) throws IOException {
        int colon = hostPort.lastIndexOf(':');
        InetAddress target = InetAddress.getByName(hostPort.substring(0, colon));
        Socket s = new Socket();
        if (target.isLoopbackAddress()) s.bind(new InetSocketAddress(EXIT_ADDRESS, 0));
        s.connect(new InetSocketAddress(target, Integer.parseInt(hostPort.substring(colon + 1))), 10000);
        return s;
    }

    private static void copy(InputStream in, Socket to) {
        byte[] buf = new byte[16 * 1024];
        try {
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            close(to);
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c, last4 = 0;
        while ((c = in.read()) != -1) {
            head.write(c);
            last4 = (last4 << 8) | c;
            if (last4 == 0x0d0a0d0a) break; // "\r\n\r\n" ends the head
        }
        return head.toString(StandardCharsets.ISO_8859_1.name());
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
