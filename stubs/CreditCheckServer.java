/*
 * Stand-in for the credit-check server, which can't be had here; not the real service.
 * Answers GET /pares/?px=...&auth=...&akp=... on 127.0.0.1:8099 with an HTML page holding
 * STATUS, WERT, GUELTIGBIS and DECKUNGSBETRAG, computed from the INI in akp (px.Crypto's scheme, key auth).
 * Start: java stubs/CreditCheckServer.java
 */

import static java.nio.charset.StandardCharsets.UTF_8;

import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpServer;

public class CreditCheckServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8099), 0);
        server.createContext("/pares/", exchange -> {
            int code = 200;
            String page;
            try {
                page = answer(exchange.getRequestURI().getRawQuery());
            } catch (Exception e) {
                code = 400;
                page = "<html><body>Fehler: " + e + "</body></html>";
            }
            System.out.println(code + " " + page);
            byte[] body = page.getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Bonitaetspruefung (Stand-in) auf http://127.0.0.1:8099/pares/");
    }

    static String answer(String query) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        String ini = decrypt(params.get("akp"), params.get("auth"));
        String wert = "2";
        String gueltigBis = "null";
        String deckung = "null";
        if (!value(ini, "LASTNAME=").isEmpty() && !value(ini, "BIRTHDAY=").isEmpty()) {
            long cent = Long.parseLong(value(ini, "BETRAG="));
            if (cent <= 500000) {
                wert = "0";
                deckung = String.valueOf(cent / 100);
                gueltigBis = LocalDate.now().plusDays(90).format(DateTimeFormatter.BASIC_ISO_DATE);
            } else {
                wert = "1";
                deckung = "0";
            }
        }
        return "<html><body><p>STATUS=0=STATUS</p><p>WERT=" + wert + "=WERT</p><p>GUELTIGBIS=" + gueltigBis
                + "=GUELTIGBIS</p><p>DECKUNGSBETRAG=" + deckung + "=DECKUNGSBETRAG</p></body></html>";
    }

    // akp is the Base64 of the Base64 text that px.Crypto.encrypt gives
    static String decrypt(String akp, String auth) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(auth.getBytes(UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"));
        byte[] encrypted = Base64.getDecoder().decode(new String(Base64.getDecoder().decode(akp), UTF_8));
        return new String(cipher.doFinal(encrypted), UTF_8);
    }

    // the first line "key=value" with a value: invoice recipient before patient
    static String value(String ini, String key) {
        return ini.lines().filter(line -> line.startsWith(key) && line.length() > key.length())
                .map(line -> line.substring(key.length()).trim()).findFirst().orElse("");
    }
}
