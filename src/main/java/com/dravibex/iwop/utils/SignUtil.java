package com.dravibex.iwop.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Artemis API gateway signature: Base64(HmacSHA256(secret, string to sign)).
 */
public class SignUtil {

    /**
     * The string to sign is the method, then Accept, Content-MD5, Content-Type and Date (each only
     * when present), each followed by "\n", then the signed headers as "key:value\n" sorted by key
     * (the x-ca-* headers, or those starting with an entry of signHeaderPrefixList; never the
     * signature headers), then the path with the sorted query and form parameters.
     */
    public static String sign(String secret, String method, String path, Map<String, String> headers,
                              Map<String, String> querys, Map<String, String> bodys, List<String> signHeaderPrefixList) {
        StringBuilder sb = new StringBuilder(method.toUpperCase()).append("\n");
        Map<String, String> signHeaders = new TreeMap<>();
        if (headers != null) {
            for (String name : new String[]{"Accept", "Content-MD5", "Content-Type", "Date"}) {
                if (headers.get(name) != null) {
                    sb.append(headers.get(name)).append("\n");
                }
            }
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (isSignHeader(e.getKey(), signHeaderPrefixList)) {
                    signHeaders.put(e.getKey(), e.getValue());
                }
            }
        }
        for (Map.Entry<String, String> e : signHeaders.entrySet()) {
            sb.append(e.getKey()).append(":").append(e.getValue() == null ? "" : e.getValue()).append("\n");
        }
        Map<String, String> params = new TreeMap<>();
        if (querys != null) params.putAll(querys);
        if (bodys != null) params.putAll(bodys);
        sb.append(path);
        String sep = "?";
        for (Map.Entry<String, String> e : params.entrySet()) {
            sb.append(sep).append(e.getKey());
            if (e.getValue() != null && !e.getValue().isEmpty()) {
                sb.append("=").append(e.getValue());
            }
            sep = "&";
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] result = mac.doFinal(sb.toString().getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean isSignHeader(String name, List<String> prefixList) {
        String lower = name.toLowerCase();
        if (lower.equals("x-ca-signature") || lower.equals("x-ca-signature-headers")) {
            return false;
        }
        if (lower.startsWith("x-ca-")) {
            return true;
        }
        if (prefixList != null) {
            for (String prefix : prefixList) {
                if (lower.startsWith(prefix.toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }
}
