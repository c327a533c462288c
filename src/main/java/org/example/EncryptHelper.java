package org.example;

import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptHelper {
    // Placeholder of the key of the anti-cheat licence (anti.secret)
    private static final String KEY4AntiKey = "YOUR_ANTI_SECRET_KEY";
    // MAC address prefixes of VMware and VirtualBox network adapters
    private static final List<String> VM_MAC_PREFIXES = List.of("00:05:69", "00:0C:29", "00:1C:14", "00:50:56", "08:00:27");

    public static boolean isVirtualMachine() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = networkInterface.getHardwareAddress();
                if (mac == null || mac.length < 3) {
                    continue;
                }
                String prefix = String.format("%02X:%02X:%02X", mac[0], mac[1], mac[2]);
                if (VM_MAC_PREFIXES.contains(prefix)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // AES (ECB, PKCS5 padding) over Base64 text; the AES key is the first 16 bytes of the key string
    public static String decrypt(String text, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16), "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
    }

    public static String decryptAntiKey(String text) throws Exception {
        return decrypt(text, KEY4AntiKey);
    }
}
