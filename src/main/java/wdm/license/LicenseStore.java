/*
 * Stores the license token and a high-water mark in seconds as one AES-GCM encrypted JSON object.
 * The key is a SHA-256 digest of the device fingerprint, so a file copied to another device fails
 * to decrypt. Callers set the two package-visible fields and call save(), or call load() to refill
 * them; both methods are synchronized. The file holds a 12-byte random IV followed by the
 * ciphertext and its tag.
 */
package wdm.license;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/** Verschlüsselt in ~/.wdm/license.dat abgelegt, Schlüssel an das Geraet gebunden. Best-effort. */
final class LicenseStore {

  private final File file;
  private final byte[] key;

  String token = "";
  /**
   * LicenseManager raises this to its trusted time; load restores it, or sets 0 when the value is
   * absent or not a number.
   */
  long maxWallSeconds = 0;

  LicenseStore(File file, String fingerprint) {
    this.file = file;
    try {
      this.key = MessageDigest.getInstance("SHA-256")
          .digest(("wdm-lic-store|" + fingerprint).getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  static File defaultFile() {
    File dir = new File(System.getProperty("user.home"), ".wdm");
    dir.mkdirs();
    return new File(dir, "license.dat");
  }

  synchronized void load() {
    try {
      if (!file.exists()) return;
      byte[] all = Files.readAllBytes(file.toPath());
      // A valid file needs 12 IV bytes, the 16-byte tag and at least one ciphertext byte; a
      // shorter file leaves both fields unchanged.
      if (all.length < 12 + 16 + 1) return;
      byte[] iv = new byte[12];
      System.arraycopy(all, 0, iv, 0, 12);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
          new GCMParameterSpec(128, iv));
      byte[] plain = cipher.doFinal(all, 12, all.length - 12);
      JSONObject json = (JSONObject) new JSONParser().parse(
          new String(plain, StandardCharsets.UTF_8));
      token = String.valueOf(json.get("t"));
      Object wall = json.get("w");
      maxWallSeconds = wall instanceof Number ? ((Number) wall).longValue() : 0;
    } catch (Exception e) {
      // A wrong device key, a failed tag check or unreadable JSON all reset both fields instead of
      // keeping partial values.
      token = "";
      maxWallSeconds = 0;
    }
  }

  synchronized void save() {
    try {
      JSONObject json = new JSONObject();
      json.put("t", token);
      json.put("w", maxWallSeconds);
      byte[] iv = new byte[12];
      // Each save draws a fresh IV, because GCM must never reuse an IV under the same key.
      new SecureRandom().nextBytes(iv);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
          new GCMParameterSpec(128, iv));
      byte[] enc = cipher.doFinal(json.toJSONString().getBytes(StandardCharsets.UTF_8));
      byte[] out = new byte[12 + enc.length];
      System.arraycopy(iv, 0, out, 0, 12);
      System.arraycopy(enc, 0, out, 12, enc.length);
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), out);
    } catch (Exception e) {
      // best-effort
    }
  }
}
