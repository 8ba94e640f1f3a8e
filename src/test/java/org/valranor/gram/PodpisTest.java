package org.valranor.gram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class PodpisTest {

    /**
     * Returns the last 32 bytes of the key's X.509 encoding, which for Ed25519 is the raw public
     * key after the fixed header, as Base64. This is the key form that proverit is given.
     */
    private static String klyuch(KeyPair para) {
        byte[] x509 = para.getPublic().getEncoded();
        return Base64.getEncoder().encodeToString(Arrays.copyOfRange(x509, x509.length - 32, x509.length));
    }

    @Test
    public void podpisannayaZapisVozvrashchaetsyaIzmenyonnayaNet() throws Exception {
        KeyPair para = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // LinkedHashMap keeps the order versiya, kod, punkty, while the text below puts kod first.
        Map<String, Object> zapis = new LinkedHashMap<>();
        zapis.put("versiya", "1.2");
        zapis.put("kod", 12L);
        zapis.put("punkty", Arrays.asList("Быстрее", true, null));
        Signature s = Signature.getInstance("Ed25519");
        s.initSign(para.getPrivate());
        s.update(Podpis.kanon(zapis).getBytes(StandardCharsets.UTF_8));
        String podpis = Base64.getEncoder().encodeToString(s.sign());
        String tekst = "{\"kod\": 12, \"versiya\":\"1.2\", \"punkty\":[\"\\u0411ыстрее\",true,null],"
                + " \"podpis\":\"" + podpis + "\"}";
        String[] klyuchi = {klyuch(para)};

        // The returned map holds the parsed values, with kod as a Long and the signature field
        // itself.
        Map<String, Object> vernul = Podpis.proverit(tekst, klyuchi);
        assertEquals(12L, vernul.get("kod"));
        assertEquals(podpis, vernul.get("podpis"));

        // After signing, the text is edited so that 13 stands for 12, and proverit must return
        // null.
        assertNull(Podpis.proverit(tekst.replace("12", "13"), klyuchi));
        assertNull(Podpis.proverit(tekst, new String[]{klyuch(KeyPairGenerator.getInstance("Ed25519").generateKeyPair())}));
        // The test expects 12.0 in place of 12 to be rejected as well, so the number's written
        // form matters and not only its value.
        assertNull(Podpis.proverit(tekst.replace("12", "12.0"), klyuchi));
    }
}
