// Build-time encryptor: writes a TCEN asset (header, 12-byte IV, AES-GCM ciphertext + tag) that SecureResources.decrypt reads.
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts files given as input/output path pairs on the command line, using one key from
 * deriveKey for every file.
 */
public class EncryptAsset {
    public static void main(String[] args) throws Exception {
        // Paths come in input/output pairs, so zero arguments or an odd count exits with status 2
        // before any file is written.
        if (args.length == 0 || args.length % 2 != 0) {
            System.err.println("usage: java EncryptAsset.java <in> <out> [<in> <out> ...]");
            System.exit(2);
        }
        // Pairs are handled in order; an exception on one pair ends the run, so outputs already
        // written stay and later pairs are not touched.
        for (int i = 0; i < args.length; i += 2) encrypt(args[i], args[i + 1]);
    }

    static void encrypt(String in, String outPath) throws Exception {
        byte[] plain = Files.readAllBytes(Path.of(in));
        byte[] iv = new byte[12];
        // A new random IV for each file matters because every file is sealed under the same key,
        // and GCM must never reuse an IV with one key.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag makes doFinal append 16 bytes to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(deriveKey(), "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plain);

        // A 100-byte input gives 4 + 12 + (100 + 16) = 132 bytes.
        byte[] out = new byte[4 + iv.length + sealed.length];
        System.arraycopy("TCEN".getBytes(StandardCharsets.US_ASCII), 0, out, 0, 4);
        System.arraycopy(iv, 0, out, 4, iv.length);
        System.arraycopy(sealed, 0, out, 4 + iv.length, sealed.length);
        // Making the path absolute means a bare file name still has a parent directory, which
        // createDirectories builds if it is missing.
        Path target = Path.of(outPath).toAbsolutePath();
        Files.createDirectories(target.getParent());
        Files.write(target, out);
    }

    // Same as SecureResources.deriveKey: four 8-byte parts XOR their masks (all zero), then HKDF-SHA256.
    static byte[] deriveKey() throws Exception {
        byte[] ikm = new byte[32];
        byte[] salt = "TeochewApp2025".getBytes(StandardCharsets.UTF_8);
        byte[] info = "audio_json_encryption".getBytes(StandardCharsets.UTF_8);
        // HKDF-SHA256 extract step: PRK = HMAC(salt, ikm).
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        byte[] prk = mac.doFinal(ikm);
        // Expand step with one block, T(1) = HMAC(PRK, info || 0x01). Its 32 bytes are the AES-256
        // key, and one block is enough because the key is as long as the hash.
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        mac.update(info);
        mac.update((byte) 0x01);
        return mac.doFinal();
    }
}
