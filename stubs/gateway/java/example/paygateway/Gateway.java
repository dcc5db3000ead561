/*
 * Stand-in for the payment gateway that the app reaches at ws., m. and pro.paygateway.example
 * (the real service can't be had). One HTTPS listener on the loopback address, port 443, serves
 * all three names and picks by the Host header: ws = XML web services (WebServices), m = sign-up
 * pages (SignupSite), pro = live merchant site behind client certificates (LiveSite).
 * It serves the chain [server, intermediate] from stubs/keys (see its README); the intermediate
 * also signs the client certificates of activation. Merchants, devices and brands are seeded from
 * stubs/gateway/data and kept in memory.
 */
package example.paygateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

public final class Gateway {

    public static final String SERVICE_HOST = "ws.paygateway.example";
    public static final String SIGNUP_HOST = "m.paygateway.example";
    public static final String LIVE_HOST = "pro.paygateway.example";

    /** A merchant: its activation key, name, phone and the device it activated, if any. */
    public static final class Merchant {
        public final String key;
        public final String name;
        public final String phone;
        volatile String deviceGuid;

        Merchant(String key, String name, String phone, String deviceGuid) {
            this.key = key;
            this.name = name;
            this.phone = phone;
            this.deviceGuid = deviceGuid;
        }

        public String deviceGuid() {
            return deviceGuid;
        }
    }

    /** A sale taken on the live site, kept by its receipt ID. */
    public static final class Sale {
        public final String receiptId;
        public final String merchantName;
        public final String amount;
        public final String maskedPan;
        public final String cardHolder;
        public final String authCode;

        Sale(String receiptId, String merchantName, String amount, String maskedPan, String cardHolder, String authCode) {
            this.receiptId = receiptId;
            this.merchantName = merchantName;
            this.amount = amount;
            this.maskedPan = maskedPan;
            this.cardHolder = cardHolder;
            this.authCode = authCode;
        }
    }

    private static Gateway running;

    final Map<String, Merchant> merchants = new ConcurrentHashMap<>();
    final Map<String, Merchant> signups = new ConcurrentHashMap<>();
    final Map<BigInteger, Merchant> issued = new ConcurrentHashMap<>();
    final Map<String, String[]> devices = new ConcurrentHashMap<>();
    final Map<String, String> brands = new ConcurrentHashMap<>();
    final Map<String, byte[]> signatures = new ConcurrentHashMap<>();
    final Map<String, Sale> sales = new ConcurrentHashMap<>();
    final AtomicLong sequence = new AtomicLong(100000);
    final SecureRandom random = new SecureRandom();

    final X509Certificate intermediate;
    private final PrivateKey caKey;
    private final HttpsServer server;
    private final WebServices webServices = new WebServices(this);
    private final SignupSite signupSite = new SignupSite(this);
    private final LiveSite liveSite = new LiveSite(this);

    /** Starts the gateway seeded from the default data files; see {@link #start(File)}. */
    public static Gateway start() {
        return start(null);
    }

    /**
     * Starts the gateway once per JVM and returns it; later calls return the running instance.
     * Its files are under the directory named by the system property gateway.home (default
     * "stubs"). A given merchants file is read in addition to data/merchants.txt, also when the
     * gateway already runs.
     */
    public static synchronized Gateway start(File merchantsFile) {
        try {
            if (running == null) {
                releasePort();
                running = new Gateway(new File(System.getProperty("gateway.home", "stubs")));
                holder = new Thread(Gateway::hold, HOLDER);
                holder.setDaemon(true);
                holder.start();
            }
            if (merchantsFile != null) {
                running.loadMerchants(merchantsFile);
            }
            return running;
        } catch (Exception e) {
            throw new IllegalStateException("Stand-in gateway did not start: " + e, e);
        }
    }

    private static final String HOLDER = "stand-in gateway";
    private static volatile Thread holder;

    /**
     * A gateway started under another class loader (a second Robolectric sandbox) holds the port;
     * its holder thread stops it when interrupted.
     */
    private static void releasePort() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (HOLDER.equals(t.getName())) {
                t.interrupt();
                t.join(5000);
            }
        }
    }

    private static void hold() {
        try {
            Thread.sleep(Long.MAX_VALUE);
        } catch (InterruptedException e) {
            if (holder == Thread.currentThread()) {
                stop();
            }
        }
    }

    /** Stops the running gateway, if any. */
    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
        Thread t = holder;
        holder = null;
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
        }
    }

    public Merchant merchant(String key) {
        return key == null ? null : merchants.get(normalizeKey(key));
    }

    public Map<String, Merchant> merchants() {
        return merchants;
    }

    public byte[] signature(String receiptId) {
        return signatures.get(receiptId);
    }

    public Sale sale(String receiptId) {
        return sales.get(receiptId);
    }

    private Gateway(File home) throws Exception {
        File keys = new File(home, "keys");
        X509Certificate leaf = readCertificate(new File(keys, "server.pem"));
        intermediate = readCertificate(new File(keys, "inter.pem"));
        caKey = readKey(new File(keys, "inter.key"));
        PrivateKey serverKey = readKey(new File(keys, "server.key"));

        File data = new File(home, "gateway/data");
        loadMerchants(new File(data, "merchants.txt"));
        for (String[] f : readTable(new File(data, "devices.txt"), 4)) {
            devices.put(deviceKey(f[0], f[1]), new String[] {f[2], f[3]});
        }
        for (String[] f : readTable(new File(data, "brands.txt"), 2)) {
            brands.put(f[0].toUpperCase(Locale.ROOT), f[1]);
        }

        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        char[] password = "gateway".toCharArray();
        store.setKeyEntry("server", serverKey, password, new Certificate[] {leaf, intermediate});
        // Default providers: under Robolectric that is Conscrypt, with which the JDK's own TLS
        // fails to start.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
        kmf.init(store, password);
        // Client certificates are asked for on every host and checked per request on the live
        // host, so a refused one gets a 403 rather than a failed handshake.
        X509TrustManager clients = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[] {intermediate};
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), new javax.net.ssl.TrustManager[] {clients}, random);

        server = bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443));
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters p = getSSLContext().getDefaultSSLParameters();
                p.setWantClientAuth(true);
                params.setSSLParameters(p);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gateway");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::dispatch);
        server.start();
    }

    /** Waits up to five minutes while another process (another test run) holds the port. */
    private static HttpsServer bind(InetSocketAddress address) throws Exception {
        long deadline = System.currentTimeMillis() + 300000;
        while (true) {
            try {
                return HttpsServer.create(address, 0);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            if (host.equals(SERVICE_HOST)) {
                webServices.handle(ex);
            } else if (host.equals(SIGNUP_HOST)) {
                signupSite.handle(ex);
            } else if (host.equals(LIVE_HOST)) {
                liveSite.handle(ex);
            } else {
                send(ex, 421, "text/plain", "Unknown host " + host);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", "Gateway error: " + e);
        } finally {
            ex.close();
        }
    }

    // ---- merchants and certificates

    synchronized Merchant addMerchant(String name, String phone, String deviceGuid) {
        String key;
        do {
            StringBuilder b = new StringBuilder();
            String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
            for (int i = 0; i < 9; i++) {
                if (i > 0 && i % 3 == 0) {
                    b.append('-');
                }
                b.append(alphabet.charAt(random.nextInt(alphabet.length())));
            }
            key = b.toString();
        } while (merchants.containsKey(normalizeKey(key)));
        Merchant m = new Merchant(key, name, phone, deviceGuid);
        merchants.put(normalizeKey(key), m);
        return m;
    }

    private void loadMerchants(File file) throws IOException {
        for (String[] f : readTable(file, 3)) {
            merchants.putIfAbsent(normalizeKey(f[0]), new Merchant(f[0], f[1], f[2], null));
        }
    }

    /** Signs a PEM or Base64 PKCS#10 request with the intermediate, keeping its subject. */
    X509Certificate signRequest(String csrText, Merchant merchant) throws Exception {
        PKCS10CertificationRequest csr;
        if (csrText.contains("-----BEGIN")) {
            csr = (PKCS10CertificationRequest) new PEMParser(new java.io.StringReader(csrText)).readObject();
        } else {
            csr = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(csrText.trim()));
        }
        if (csr == null || !csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
            throw new IllegalArgumentException("certificate request is not valid");
        }
        JcaPKCS10CertificationRequest request = new JcaPKCS10CertificationRequest(csr);
        long now = System.currentTimeMillis();
        BigInteger serial = new BigInteger(63, random);
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(intermediate, serial,
                new Date(now - 86400000L), new Date(now + 2L * 365 * 86400000L), csr.getSubject(), request.getPublicKey());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth));
        builder.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(intermediate.getPublicKey()));
        builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(request.getPublicKey()));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)));
        issued.put(serial, merchant);
        return cert;
    }

    /** The client certificate of the exchange when this gateway's CA issued it, else null. */
    X509Certificate clientCertificate(HttpExchange ex) {
        try {
            Certificate[] chain = ((HttpsExchange) ex).getSSLSession().getPeerCertificates();
            X509Certificate cert = (X509Certificate) chain[0];
            cert.checkValidity();
            cert.verify(intermediate.getPublicKey());
            return cert;
        } catch (Exception e) {
            return null;
        }
    }

    static String normalizeKey(String key) {
        return key.replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
    }

    static String deviceKey(String serial, String type) {
        return serial.trim().toUpperCase(Locale.ROOT) + "|" + type.trim().toUpperCase(Locale.ROOT);
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    // ---- files

    private static X509Certificate readCertificate(File f) throws Exception {
        try (InputStream in = Files.newInputStream(f.toPath())) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    private static PrivateKey readKey(File f) throws Exception {
        String pem = new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII)
                .replaceAll("-----[A-Z ]+-----", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem.trim())));
    }

    /** Lines of "a|b|c"; blank lines and lines starting with # are skipped. */
    private static List<String[]> readTable(File f, int columns) throws IOException {
        List<String[]> rows = new java.util.ArrayList<>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            String[] f2 = line.split("\\|", -1);
            if (f2.length < columns) {
                throw new IOException(f + ": expected " + columns + " fields in \"" + line + "\"");
            }
            for (int i = 0; i < f2.length; i++) {
                f2[i] = f2[i].trim();
            }
            rows.add(f2);
        }
        return rows;
    }

    // ---- HTTP helpers shared by the three sites

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Query and urlencoded body parameters, body last. */
    static Map<String, String> params(HttpExchange ex, String body) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String part : new String[] {ex.getRequestURI().getRawQuery(), body}) {
            if (part == null || part.isEmpty()) {
                continue;
            }
            for (String pair : part.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                out.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    static void send(HttpExchange ex, int code, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(303, -1);
    }

    /** Escapes text for HTML and XML content and attribute values. */
    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static boolean isPng(byte[] data) {
        byte[] magic = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
        if (data == null || data.length < magic.length) {
            return false;
        }
        return java.util.Arrays.equals(java.util.Arrays.copyOf(data, magic.length), magic);
    }
}
