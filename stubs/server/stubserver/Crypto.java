// Replacement for the app's backend (a stand-in): the login envelope (RSA-OAEP + AES-CBC) and the Artemis x-ca signature check.
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Crypto {
    private final PrivateKey key;

    Crypto(Path pem) throws Exception {
        String text = new String(Files.readAllBytes(pem), StandardCharsets.US_ASCII);
        String b64 = text.substring(text.indexOf("-----BEGIN PRIVATE KEY-----") + 27, text.indexOf("-----END")).replaceAll("\\s", "");
        key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(b64)));
    }

    /** A decrypted login request: the JSON and the AES key and iv the client picked for it. */
    static final class Envelope {
        String aesKey, iv;
        JsonObject json;
    }

    /** {"data","salt","version"}: salt = RSA-OAEP(SHA-1) of a 40-char string, key = chars 0-15, iv = chars 20-35. */
    Envelope open(String body) throws Exception {
        JsonObject o = JsonParser.parseString(body).getAsJsonObject();
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.DECRYPT_MODE, key);
        String r = new String(rsa.doFinal(Base64.getMimeDecoder().decode(o.get("salt").getAsString())), StandardCharsets.US_ASCII);
        Envelope e = new Envelope();
        e.aesKey = r.substring(0, 16);
        e.iv = r.substring(20, 36);
        byte[] plain = aes(Cipher.DECRYPT_MODE, e, Base64.getMimeDecoder().decode(o.get("data").getAsString()));
        e.json = JsonParser.parseString(new String(plain, StandardCharsets.UTF_8)).getAsJsonObject();
        return e;
    }

    /** Base64(AES-CBC-PKCS7(key, iv, utf8(plain))), what the app decrypts as "secures". */
    static String seal(Envelope e, String plain) throws Exception {
        return Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, e, plain.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] aes(int mode, Envelope e, byte[] in) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(e.aesKey.getBytes(StandardCharsets.US_ASCII), "AES"),
                new IvParameterSpec(e.iv.getBytes(StandardCharsets.US_ASCII)));
        return c.doFinal(in);
    }

    /**
     * Artemis signature: Base64(HMAC-SHA256(secret, METHOD\n Accept\n Content-Type\n name:value\n (the headers named in
     * X-Ca-Signature-Headers, sorted) path)). Both ways of treating the absent Content-MD5 and Date are accepted:
     * left out, or as empty lines.
     */
    static boolean artemisOk(String secret, String method, String path, Headers h) throws Exception {
        String sig = h.getFirst("X-Ca-Signature"), names = h.getFirst("X-Ca-Signature-Headers");
        if (sig == null || names == null) return false;
        List<String> list = new ArrayList<>();
        for (String n : names.split(",")) if (!n.trim().isEmpty()) list.add(n.trim().toLowerCase(Locale.ROOT));
        Collections.sort(list);
        StringBuilder signed = new StringBuilder();
        for (String n : list) signed.append(n).append(':').append(nz(h.getFirst(n))).append('\n');
        String accept = h.getFirst("Accept"), md5 = h.getFirst("Content-MD5"), type = h.getFirst("Content-Type"), date = h.getFirst("Date");
        StringBuilder skip = new StringBuilder(method.toUpperCase(Locale.ROOT)).append('\n');
        for (String v : new String[]{accept, md5, type, date}) if (v != null) skip.append(v).append('\n');
        String empty = method.toUpperCase(Locale.ROOT) + "\n" + nz(accept) + "\n" + nz(md5) + "\n" + nz(type) + "\n" + nz(date) + "\n";
        for (String head : new String[]{skip.toString(), empty}) {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String mine = Base64.getEncoder().encodeToString(mac.doFinal((head + signed + path).getBytes(StandardCharsets.UTF_8)));
            if (mine.equals(sig)) return true;
        }
        return false;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
