/*
 * Accepts a JSON text only if it carries a valid ed25519 signature from one of the given public
 * keys, and returns the parsed record in that case. proverit parses the text with the strict
 * Razbor parser, removes "podpis", and rebuilds the rest with kanon as compact text with sorted
 * keys. It then encodes that text as UTF-8 and checks the 64-byte signature against each key with
 * ed25519. Curve points are BigInteger arrays in extended coordinates (X, Y, Z, T), and the
 * constants are computed once when the class loads. Failures during parsing, decoding or
 * arithmetic give null or false rather than an exception.
 */
package org.valranor.gram;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Проверка встроенной подписи.
 *
 * <p>Подпись ed25519 по канонической UTF-8 записи без поля 'podpis'. Чистая Java.
 */
final class Podpis {
    private Podpis() {
    }

    private static final int P_BITS = 255;
    /**
     * The field prime 2^255 - 19. All coordinates are reduced modulo it.
     */
    private static final BigInteger P = BigInteger.ONE.shiftLeft(P_BITS).subtract(BigInteger.valueOf(19));
    /**
     * The group order: the s half of a signature must be below it, and the SHA-512 value is
     * reduced modulo it.
     */
    private static final BigInteger L = BigInteger.ONE.shiftLeft(252)
        .add(new BigInteger("27742317777372353535851937790883648493"));
    /**
     * The curve constant d = -121665 / 121666 mod P, computed through a modular inverse.
     */
    private static final BigInteger D = BigInteger.valueOf(-121665)
        .multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P);
    /**
     * The constant 2d, used by add for the T product.
     */
    private static final BigInteger D2 = D.shiftLeft(1).mod(P);
    /**
     * 2^((P-1)/4) mod P, a square root of -1 modulo P. recoverX multiplies by it when the first
     * root candidate fails.
     */
    private static final BigInteger SQRT_M1 = BigInteger.valueOf(2)
        .modPow(P.subtract(BigInteger.ONE).shiftRight(2), P);
    /**
     * The base point: y = 4/5 mod P, x recovered with sign 0, and Z = 1. T = x·y is filled in by
     * the static block because it needs the first two elements.
     */
    private static final BigInteger[] BASE = {
        recoverX(BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(P)).mod(P), 0),
        BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(P)).mod(P),
        BigInteger.ONE,
        null
    };

    static {
        BASE[3] = BASE[0].multiply(BASE[1]).mod(P);
    }

    /**
     * Вернуть доверенную запись или null.
     */
    static Map<String, Object> proverit(String text, String[] klyuchi) {
        try {
            Object znachenie = new Razbor(text).znachenie();
            if (!(znachenie instanceof Map)) {
                return null;
            }
            Map<?, ?> zapis = (Map<?, ?>) znachenie;
            Object podpisBase64 = zapis.get("podpis");
            // Exactly 86 base64 characters plus "==", which is 88 characters in all. The 86
            // characters carry 516 bits, of which 512 fill 64 bytes.
            if (!(podpisBase64 instanceof String) || !((String) podpisBase64).matches("^[A-Za-z0-9+/]{86}==$")) {
                return null;
            }
            byte[] podpis = b64((String) podpisBase64);
            // The signed text is the record without "podpis". Changes go to a copy, so the
            // returned record still holds its signature. Because kanon sorts keys, the field order
            // of the input does not matter.
            Map<String, Object> bez = new LinkedHashMap<>((Map) zapis);
            bez.remove("podpis");
            byte[] tekst = kanon(bez).getBytes(StandardCharsets.UTF_8);
            // Keys are tried in order and the first one that verifies wins. Keys that do not
            // decode to 32 bytes are skipped. A key that is not base64 throws, and the outer catch
            // turns that into null.
            for (String klyuchBase64 : klyuchi) {
                byte[] klyuch = b64(klyuchBase64);
                if (klyuch.length == 32 && ed25519(klyuch, tekst, podpis)) {
                    return (Map<String, Object>) zapis;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Collects 6 bits per character and writes a byte whenever 8 or more bits are pending, after
     * stripping '='. Leftover bits are dropped. Example: "TWE" gives 19, 22 and 4, 18 bits in all,
     * which yield bytes 77 and 97 with 2 bits left over. buffer may overflow an int, but only its
     * low bits are read.
     */
    static byte[] b64(String text) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        text = text.replace("=", "");
        byte[] out = new byte[text.length() * 3 / 4];
        int o = 0;
        int buffer = 0;
        int bits = 0;
        for (int i = 0; i < text.length(); i++) {
            int value = alphabet.indexOf(text.charAt(i));
            if (value < 0) {
                throw new IllegalArgumentException("base64");
            }
            buffer = (buffer << 6) | value;
            bits += 6;
            if (bits >= 8) {
                out[o++] = (byte) ((buffer >> (bits - 8)) & 255);
                bits -= 8;
            }
        }
        // Trims the result when fewer bytes came out than the length estimate.
        return o == out.length ? out : Arrays.copyOf(out, o);
    }

    /**
     * JCS-подмножество: словарь как карта, строка, целое, логическое, null, список.
     */
    static String kanon(Object znachenie) {
        // The output must match the signed text byte for byte. It has no whitespace, object keys
        // sorted by Collections.sort in UTF-16 code unit order, and integers in decimal. Only Long
        // is accepted as a number, which is what Razbor produces; any other type throws. Example:
        // {"b":1,"a":[true,null]} becomes {"a":[true,null],"b":1}.
        if (znachenie == null) {
            return "null";
        }
        if (znachenie instanceof String) {
            return stroka((String) znachenie);
        }
        if (znachenie instanceof Boolean) {
            return (Boolean) znachenie ? "true" : "false";
        }
        if (znachenie instanceof Long) {
            return String.valueOf(znachenie);
        }
        if (znachenie instanceof List) {
            StringBuilder s = new StringBuilder("[");
            List<?> spisok = (List<?>) znachenie;
            for (int i = 0; i < spisok.size(); i++) {
                if (i > 0) {
                    s.append(',');
                }
                s.append(kanon(spisok.get(i)));
            }
            return s.append(']').toString();
        }
        if (znachenie instanceof Map) {
            Map<?, ?> slovar = (Map<?, ?>) znachenie;
            List<String> klyuchi = new ArrayList<>();
            for (Object klyuch : slovar.keySet()) {
                // A key that is not a String throws ClassCastException, which proverit turns into
                // null.
                klyuchi.add((String) klyuch);
            }
            Collections.sort(klyuchi);
            StringBuilder s = new StringBuilder("{");
            boolean pervoe = true;
            for (String klyuch : klyuchi) {
                if (!pervoe) {
                    s.append(',');
                }
                pervoe = false;
                s.append(stroka(klyuch)).append(':').append(kanon(slovar.get(klyuch)));
            }
            return s.append('}').toString();
        }
        throw new IllegalArgumentException(Yazyk.t("недопустимое значение"));
    }

    private static String stroka(String text) {
        StringBuilder s = new StringBuilder("\"");
        for (int i = 0; i < text.length(); i++) {
            char symbol = text.charAt(i);
            switch (symbol) {
                case '"':
                    s.append("\\\"");
                    break;
                case '\\':
                    s.append("\\\\");
                    break;
                case '\b':
                    s.append("\\b");
                    break;
                case '\f':
                    s.append("\\f");
                    break;
                case '\n':
                    s.append("\\n");
                    break;
                case '\r':
                    s.append("\\r");
                    break;
                case '\t':
                    s.append("\\t");
                    break;
                default:
                    if (symbol < 32) {
                        s.append(String.format("\\u%04x", (int) symbol));
                    } else if (Character.isHighSurrogate(symbol) && (i + 1 >= text.length() || !Character.isLowSurrogate(text.charAt(i + 1)))) {
                        s.append(String.format("\\u%04x", (int) symbol));
                    } else if (Character.isLowSurrogate(symbol) && (i == 0 || !Character.isHighSurrogate(text.charAt(i - 1)))) {
                        s.append(String.format("\\u%04x", (int) symbol));
                    } else {
                        s.append(symbol);
                    }
                    break;
            }
        }
        return s.append('"').toString();
    }

    /**
     * A recursive-descent JSON reader that shares the cursor i. Objects become LinkedHashMap in
     * input order, arrays become ArrayList and numbers become Long. A later duplicate key
     * overwrites the earlier one.
     */
    private static final class Razbor {
        private final String text;
        private int i;

        Razbor(String text) {
            this.text = text;
        }

        /**
         * The whole text must be a single value followed only by whitespace.
         */
        Object znachenie() {
            Object o = odno();
            probely();
            if (i != text.length()) {
                throw new IllegalArgumentException(Yazyk.t("лишнее в конце"));
            }
            return o;
        }

        private void probely() {
            while (i < text.length() && " \t\r\n".indexOf(text.charAt(i)) >= 0) {
                i++;
            }
        }

        private Object odno() {
            probely();
            if (i >= text.length()) {
                throw new IllegalArgumentException(Yazyk.t("конец"));
            }
            char symbol = text.charAt(i);
            if (symbol == '{') {
                i++;
                Map<String, Object> slovar = new LinkedHashMap<>();
                probely();
                // Reading past the end through charAt throws StringIndexOutOfBoundsException,
                // which proverit catches, so truncated input fails without a separate end check.
                if (text.charAt(i) == '}') {
                    i++;
                    return slovar;
                }
                do {
                    probely();
                    String klyuch = strokaJ();
                    probely();
                    if (text.charAt(i++) != ':') {
                        throw new IllegalArgumentException(":");
                    }
                    slovar.put(klyuch, odno());
                    probely();
                    char razdelitel = text.charAt(i++);
                    if (razdelitel == '}') {
                        return slovar;
                    }
                    if (razdelitel != ',') {
                        throw new IllegalArgumentException(",");
                    }
                } while (true);
            }
            if (symbol == '[') {
                i++;
                List<Object> spisok = new ArrayList<>();
                probely();
                if (text.charAt(i) == ']') {
                    i++;
                    return spisok;
                }
                do {
                    spisok.add(odno());
                    probely();
                    char razdelitel = text.charAt(i++);
                    if (razdelitel == ']') {
                        return spisok;
                    }
                    if (razdelitel != ',') {
                        throw new IllegalArgumentException(",");
                    }
                } while (true);
            }
            if (symbol == '"') {
                return strokaJ();
            }
            // Literals are matched by prefix, so "trueX" consumes "true" and then fails on the X.
            if (text.startsWith("true", i)) {
                i += 4;
                return Boolean.TRUE;
            }
            if (text.startsWith("false", i)) {
                i += 5;
                return Boolean.FALSE;
            }
            if (text.startsWith("null", i)) {
                i += 4;
                return null;
            }
            // A number is an optional minus followed by decimal digits. Fractions and exponents
            // are rejected, and an empty or too long digit run makes parseLong throw. Example:
            // "-12" gives -12L.
            int nachalo = i;
            if (text.charAt(i) == '-') {
                i++;
            }
            while (i < text.length() && Character.isDigit(text.charAt(i))) {
                i++;
            }
            if (i < text.length() && ".eE".indexOf(text.charAt(i)) >= 0) {
                throw new IllegalArgumentException(Yazyk.t("только целые числа"));
            }
            return Long.parseLong(text.substring(nachalo, i));
        }

        private String strokaJ() {
            if (text.charAt(i++) != '"') {
                throw new IllegalArgumentException("\"");
            }
            StringBuilder s = new StringBuilder();
            while (true) {
                char symbol = text.charAt(i++);
                if (symbol == '"') {
                    return s.toString();
                }
                if (symbol != '\\') {
                    s.append(symbol);
                    continue;
                }
                symbol = text.charAt(i++);
                switch (symbol) {
                    case '"':
                        s.append('"');
                        break;
                    case '\\':
                        s.append('\\');
                        break;
                    case '/':
                        s.append('/');
                        break;
                    case 'b':
                        s.append('\b');
                        break;
                    case 'f':
                        s.append('\f');
                        break;
                    case 'n':
                        s.append('\n');
                        break;
                    case 'r':
                        s.append('\r');
                        break;
                    case 't':
                        s.append('\t');
                        break;
                    case 'u':
                        s.append((char) Integer.parseInt(text.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default:
                        throw new IllegalArgumentException(Yazyk.t("экранирование"));
                }
            }
        }
    }

    /**
     * Solves x² = (y² - 1) / (d·y² + 1) mod P. It takes x2^((P+3)/8) as a root candidate, fixes it
     * with SQRT_M1 if its square misses, and gives up if the square still misses. It then flips to
     * P - x when the low bit disagrees with sign. Returns null for y ≥ P, when no root exists, and
     * for x = 0 with sign 1.
     */
    private static BigInteger recoverX(BigInteger y, int sign) {
        if (y.compareTo(P) >= 0) {
            return null;
        }
        BigInteger x2 = y.multiply(y).subtract(BigInteger.ONE)
            .multiply(D.multiply(y).multiply(y).add(BigInteger.ONE).modInverse(P)).mod(P);
        if (x2.signum() == 0) {
            return sign == 1 ? null : BigInteger.ZERO;
        }
        BigInteger x = x2.modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P);
        if (x.multiply(x).subtract(x2).mod(P).signum() != 0) {
            x = x.multiply(SQRT_M1).mod(P);
        }
        if (x.multiply(x).subtract(x2).mod(P).signum() != 0) {
            return null;
        }
        if (x.testBit(0) != (sign == 1)) {
            x = P.subtract(x);
        }
        return x;
    }

    /**
     * Reverses the bytes into the big-endian order BigInteger expects and reads them as unsigned.
     * Example: {0x01, 0x02} gives 0x0201 = 513.
     */
    private static BigInteger decodeLittleEndian(byte[] bytes, int offset, int octets) {
        byte[] reversed = new byte[octets];
        for (int i = 0; i < octets; i++) {
            reversed[i] = bytes[offset + octets - 1 - i];
        }
        return new BigInteger(1, reversed);
    }

    private static BigInteger[] unpack(byte[] point, int offset) {
        BigInteger y = decodeLittleEndian(point, offset, 32);
        // Bit 255 of the encoding holds the sign of x, and the lower 255 bits hold y.
        int sign = y.testBit(255) ? 1 : 0;
        y = y.clearBit(255);
        BigInteger x = recoverX(y, sign);
        if (x == null) {
            return null;
        }
        return new BigInteger[]{x, y, BigInteger.ONE, x.multiply(y).mod(P)};
    }

    /**
     * Extended-coordinate addition with a = (Y1-X1)(Y2-X2), b = (Y1+X1)(Y2+X2), c = 2d·T1·T2 and d
     * = 2·Z1·Z2. The same formula works for doubling, which multiply relies on.
     */
    private static BigInteger[] add(BigInteger[] p1, BigInteger[] p2) {
        BigInteger a = p1[1].subtract(p1[0]).multiply(p2[1].subtract(p2[0])).mod(P);
        BigInteger b = p1[1].add(p1[0]).multiply(p2[1].add(p2[0])).mod(P);
        BigInteger c = p1[3].multiply(D2).multiply(p2[3]).mod(P);
        BigInteger d = p1[2].shiftLeft(1).multiply(p2[2]).mod(P);
        BigInteger e = b.subtract(a);
        BigInteger f = d.subtract(c);
        BigInteger g = d.add(c);
        BigInteger h = b.add(a);
        return new BigInteger[]{
            e.multiply(f).mod(P),
            g.multiply(h).mod(P),
            f.multiply(g).mod(P),
            e.multiply(h).mod(P)
        };
    }

    /**
     * Double-and-add starting from the lowest bit, with q starting at the neutral point (0, 1, 1,
     * 0). Example: for scalar 5 (binary 101), q = p, then p doubles twice to 4p, and q = p + 4p =
     * 5p. A zero scalar returns the neutral point.
     */
    private static BigInteger[] multiply(BigInteger scalar, BigInteger[] point) {
        BigInteger[] q = {BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO};
        BigInteger[] p = point;
        while (scalar.signum() > 0) {
            if (scalar.testBit(0)) {
                q = add(q, p);
            }
            p = add(p, p);
            scalar = scalar.shiftRight(1);
        }
        return q;
    }

    private static boolean equalPoints(BigInteger[] p1, BigInteger[] p2) {
        // Cross-multiplying by the other point's Z compares points with different Z scalings
        // without a modular inverse.
        return p1[0].multiply(p2[2]).subtract(p2[0].multiply(p1[2])).mod(P).signum() == 0
            && p1[1].multiply(p2[2]).subtract(p2[1].multiply(p1[2])).mod(P).signum() == 0;
    }

    /**
     * Checks s·B = R + h·A, where R is the first 32 signature bytes and s is the last 32 read
     * little-endian. A is the key, and h = SHA-512(R, A, message) read little-endian mod L. If A
     * or R fails to decode, s ≥ L, or anything throws, the result is false.
     */
    static boolean ed25519(byte[] key, byte[] message, byte[] signature) {
        try {
            if (key.length != 32 || signature.length != 64) {
                return false;
            }
            BigInteger[] a = unpack(key, 0);
            BigInteger[] r = unpack(signature, 0);
            if (a == null || r == null) {
                return false;
            }
            BigInteger s = decodeLittleEndian(signature, 32, 32);
            if (s.compareTo(L) >= 0) {
                return false;
            }
            MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
            // The hash input order R, key, message decides h. Any other order gives a different
            // value and the check fails.
            sha512.update(signature, 0, 32);
            sha512.update(key);
            sha512.update(message);
            BigInteger h = decodeLittleEndian(sha512.digest(), 0, 64).mod(L);
            BigInteger[] left = multiply(s, BASE);
            BigInteger[] right = add(r, multiply(h, a));
            return equalPoints(left, right);
        } catch (Exception ignored) {
            return false;
        }
    }
}
