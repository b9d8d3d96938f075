/*
 * Stand-in for the site's live-location API (https://livemap.example/api/live/), which belongs to
 * the site and can't be had here. It is not the site: it keeps live shares in memory and answers
 * LiveService the way the site's rules say.
 *
 *   POST /api/live            {"for":seconds}      opens a share as the site's page would before it
 *                                                  calls startLive: {"id","tok","until"}
 *   POST /api/live/<id>       {"tok",…} or {"tok","stop":1}
 *                                                  404 unknown id, 403 wrong tok, 410 stopped or
 *                                                  expired, else 200 (a stop ends the share)
 *   GET  /api/live/<id>       what the share holds and every body it was sent, with its answer
 *
 * Run as root (port 443): java stubs/LiveApi.java target/live.p12 (the build makes that key store;
 * its password is changeit). It prints "ready" once it listens on 127.0.0.1:443.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LiveApi {
    static final class Share {
        String tok;
        long until;
        boolean stopped;
        final List<String> got = new ArrayList<>();
    }

    static final Map<String, Share> SHARES = new ConcurrentHashMap<>();
    static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args.length > 0 ? args[0] : "target/live.p12")) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/live", LiveApi::handle);
        server.start();
        System.out.println("ready");
    }

    static void handle(HttpExchange x) {
        try {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = x.getRequestURI().getPath();
            String id = path.startsWith("/api/live/") ? path.substring("/api/live/".length()) : "";
            if (id.isEmpty() && "POST".equals(x.getRequestMethod())) {
                answer(x, 200, open(number(body, "for", 3600)));
                return;
            }
            Share s = SHARES.get(id);
            if (s == null) { answer(x, 404, "{}"); return; }
            synchronized (s) {
                if ("GET".equals(x.getRequestMethod())) { answer(x, 200, report(id, s)); return; }
                int code;
                if (!s.tok.equals(text(body, "tok"))) code = 403;
                else if (s.stopped || System.currentTimeMillis() >= s.until) code = 410;
                else code = 200;
                if (code == 200 && number(body, "stop", 0) == 1) s.stopped = true;
                s.got.add("{\"code\":" + code + ",\"body\":" + body + "}");
                answer(x, code, "{}");
            }
        } catch (Exception e) {
            try { answer(x, 400, "{}"); } catch (Exception ignored) { }
        }
    }

    /** A new share: an id as the app accepts them (16 of a–z, 2–7), a random tok, an end time. */
    static String open(long seconds) {
        String abc = "abcdefghijklmnopqrstuvwxyz234567";
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 16; i++) id.append(abc.charAt(RANDOM.nextInt(abc.length())));
        Share s = new Share();
        s.tok = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
        s.until = System.currentTimeMillis() + seconds * 1000;
        SHARES.put(id.toString(), s);
        return "{\"id\":\"" + id + "\",\"tok\":\"" + s.tok + "\",\"until\":" + s.until + "}";
    }

    static String report(String id, Share s) {
        return "{\"id\":\"" + id + "\",\"tok\":\"" + s.tok + "\",\"until\":" + s.until
                + ",\"stopped\":" + s.stopped + ",\"got\":[" + String.join(",", s.got) + "]}";
    }

    static String text(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static long number(String json, String key, long otherwise) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(-?\\d+)").matcher(json);
        return m.find() ? Long.parseLong(m.group(1)) : otherwise;
    }

    static void answer(HttpExchange x, int code, String json) throws Exception {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("content-type", "application/json");
        x.sendResponseHeaders(code, out.length);
        x.getResponseBody().write(out);
        x.close();
    }
}
