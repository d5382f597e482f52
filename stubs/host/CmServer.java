package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the configuration-management REST server: HTTPS on this machine's port 8443 (the
 * code's cmPort) with a certificate for 127.0.0.1 from the stand-in CA (stubs/keychain/
 * cmserver.p12). It serves the paths ConfMgrRestApi builds from the documents in stubs/cm, which
 * a run may change: the policy list (policies.xml), each policy (NAME.xml), and their revision
 * documents, made from the revisions those files carry; an unknown name is 404. Every answer
 * carries the schedule hints of server.properties, unless a run drops them. Started once per JVM,
 * on the first boot.
 */
public final class CmServer {

    public static final int PORT = 8443;
    public static final File DIR = new File("stubs/cm");

    private static final Pattern POLICY = Pattern.compile("/rest/1/policy(?:/([^/]+))?(/rev)?");
    private static HttpsServer sServer;
    private static final java.util.Map<String, String> sOverrides = new java.util.concurrent.ConcurrentHashMap<String, String>();
    private static volatile boolean sHints = true;

    /** A run makes the server answer a REST path with this body instead. */
    public static void override(String path, String body) {
        sOverrides.put(path, body);
    }

    /** A run makes the server answer without the schedule hints from now on. */
    public static void withoutHints() {
        sHints = false;
    }

    private CmServer() {
    }

    static synchronized void start() {
        sOverrides.clear();
        sHints = true;
        if (sServer != null) {
            return;
        }
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(HostSecurity.KEYCHAIN_DIR, "cmserver.p12"))) {
                keys.load(in, "device".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "device".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 16);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/rest/1/policy", CmServer::handle);
            server.start();
            sServer = server;
        } catch (Exception e) {
            System.err.println("CM server stand-in not started: " + e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = sOverrides.containsKey(path) ? sOverrides.get(path) : answer(path);
        Properties hints = new Properties();
        try (InputStream in = new FileInputStream(new File(DIR, "server.properties"))) {
            hints.load(in);
        }
        if (sHints) {
            exchange.getResponseHeaders().add("MVPNCM-ScheduleAccessHint-TimerMin", hints.getProperty("timer.min"));
            exchange.getResponseHeaders().add("MVPNCM-ScheduleAccessHint-TimerMax", hints.getProperty("timer.max"));
        }
        byte[] bytes = (body == null ? "Not found" : body).getBytes("UTF-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The document for a REST path, or null when there is none. */
    static String answer(String path) throws IOException {
        Matcher m = POLICY.matcher(path);
        if (!m.matches()) {
            return null;
        }
        String name = m.group(1);
        boolean revision = m.group(2) != null;
        if (name == null || (name.equals("rev") && !revision)) {
            String list = read("policies.xml");
            return (name == null) ? list
                    : "<policyListRevision>" + element(list, "policyListRevision") + "</policyListRevision>";
        }
        String policy = read(name + ".xml");
        if (policy == null) {
            return null;
        }
        return revision ? "<policyRevision>" + element(policy, "policyRevision") + "</policyRevision>" : policy;
    }

    private static String read(String file) throws IOException {
        File f = new File(DIR, file);
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : null;
    }

    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : "";
    }
}
