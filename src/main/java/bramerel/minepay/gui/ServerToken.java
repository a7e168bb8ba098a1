/*
 * Stores the server token encrypted with AES in data/token, with the key in a separate file next
 * to it, both written as Base64 text. saveToken reuses the key file or makes a new one, encrypts
 * the token, writes it and caches it in the static token field. loadToken returns the cache or
 * moves root-level files into the token directory, then decrypts from disk. hasToken and
 * deleteToken look in both the root and token directory locations, and deleteToken clears the
 * cache so the next load reads disk again.
 */
package bramerel.minepay.gui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import bramerel.minepay.MinePay;

public final class ServerToken {
  private static final String tokenDirName = "data" + File.separator + "token";
  
  /**
   * Cache shared by every method; null means not loaded yet or deleted.
   */
  private static String token = null;
  
  public static void saveToken(String token) {
    try {
      File tokenDir = new File(MinePay.getInstance().getDataFolder(), tokenDirName);
      if (!tokenDir.exists())
        tokenDir.mkdirs(); 
      File tokenFile = new File(tokenDir, "server_token.dat");
      SecretKey secretKey = null;
      File keyFile = new File(tokenDir, ".token_key.dat");
      // Reusing an existing key keeps the key file matching whatever token is written with it.
      if (keyFile.exists()) {
        secretKey = readKey(keyFile);
      } else {
        secretKey = generateKey(keyFile);
      } 
      // loadToken uses the same transformation string, so encryption and decryption use the same
      // provider default.
      Cipher cipher = Cipher.getInstance("AES");
      cipher.init(Cipher.ENCRYPT_MODE, secretKey);
      // getBytes here and new String in loadToken both use the platform default charset.
      byte[] tokenBytes = cipher.doFinal(token.getBytes());
      try (FileOutputStream fos = new FileOutputStream(tokenFile)) {
        fos.write(Base64.getEncoder().encode(tokenBytes));
      } 
      ServerToken.token = token;
      MinePay.getInstance().getLogger().info("Server token saved and encrypted successfully");
    } catch (Throwable throwable) {
      // Any failure, checked exceptions included, reaches the caller unchanged, and the cache is
      // left as it was.
      throw rethrow(throwable);
    }
  }
  
  public static String loadToken() {
    // A cached token is returned without looking at the files, so files removed on disk go
    // unnoticed until deleteToken.
    if (token != null)
      return token; 
    // Move token files left in the plugin root into the token directory
    File oldTokenFile = new File(MinePay.getInstance().getDataFolder(), "server_token.dat");
    File oldKeyFile = new File(MinePay.getInstance().getDataFolder(), ".token_key.dat");
    if (oldTokenFile.exists() || oldKeyFile.exists())
      try {
        File tokenDir = new File(MinePay.getInstance().getDataFolder(), tokenDirName);
        if (!tokenDir.exists()) {
          tokenDir.mkdirs();
        }
        if (oldTokenFile.exists()) {
          File newTokenFile = new File(tokenDir, "server_token.dat");
          // With no copy options this throws if a token file already exists in the directory; the
          // key file move below is then skipped and the catch logs a warning.
          Files.move(oldTokenFile.toPath(), newTokenFile.toPath(), new java.nio.file.CopyOption[0]);
          MinePay.getInstance().getLogger().info("Migrated server token to new location: " + tokenDirName);
        } 
        if (oldKeyFile.exists()) {
          File newKeyFile = new File(tokenDir, ".token_key.dat");
          Files.move(oldKeyFile.toPath(), newKeyFile.toPath(), new java.nio.file.CopyOption[0]);
          // On Windows the moved key file is marked hidden with attrib; any failure there is
          // ignored.
          if (System.getProperty("os.name").toLowerCase().contains("windows")) {
            try {
              Runtime.getRuntime().exec("attrib +H \"" + newKeyFile.getAbsolutePath() + "\"");
            } catch (Exception exception) {}
          } 
        } 
      } catch (Exception e) {
        MinePay.getInstance().getLogger().warning("Failed to migrate token files: " + e.getMessage());
        e.printStackTrace();
      }  
    File tokenDir = new File(MinePay.getInstance().getDataFolder(), tokenDirName);
    File tokenFile = new File(tokenDir, "server_token.dat");
    File keyFile = new File(tokenDir, ".token_key.dat");
    // Both files are needed: a token without its key cannot be decrypted, so null is returned.
    if (!tokenFile.exists() || !keyFile.exists())
      return null; 
    try {
      SecretKey secretKey = readKey(keyFile);
      byte[] tokenBytes = Files.readAllBytes(tokenFile.toPath());
      byte[] decodedTokenBytes = Base64.getDecoder().decode(tokenBytes);
      Cipher cipher = Cipher.getInstance("AES");
      cipher.init(Cipher.DECRYPT_MODE, secretKey);
      // A wrong or damaged key makes doFinal throw; the catch logs it and returns null without
      // caching.
      byte[] decryptedBytes = cipher.doFinal(decodedTokenBytes);
      token = new String(decryptedBytes);
      return token;
    } catch (Exception e) {
      MinePay.getInstance().getLogger().severe("Failed to load server token: " + e.getMessage());
      e.printStackTrace();
      return null;
    } 
  }
  
  public static boolean hasToken() {
    if (token != null)
      return true; 
    // Reports true for a token file still in the root, before migration has run, and checks no key
    // file.
    File oldTokenFile = new File(MinePay.getInstance().getDataFolder(), "server_token.dat");
    if (oldTokenFile.exists())
      return true; 
    File tokenDir = new File(MinePay.getInstance().getDataFolder(), tokenDirName);
    File tokenFile = new File(tokenDir, "server_token.dat");
    DebugLog.debugf("Checking for token at: %s", new Object[] { tokenFile.getAbsolutePath() });
    DebugLog.debugf("Token file exists: %s", new Object[] { Boolean.valueOf(tokenFile.exists()) });
    return tokenFile.exists();
  }
  
  public static void deleteToken() {
    File tokenDir = new File(MinePay.getInstance().getDataFolder(), tokenDirName);
    File tokenFile = new File(tokenDir, "server_token.dat");
    File keyFile = new File(tokenDir, ".token_key.dat");
    if (tokenFile.exists())
      tokenFile.delete(); 
    if (keyFile.exists())
      keyFile.delete(); 
    File oldTokenFile = new File(MinePay.getInstance().getDataFolder(), "server_token.dat");
    File oldKeyFile = new File(MinePay.getInstance().getDataFolder(), ".token_key.dat");
    if (oldTokenFile.exists())
      oldTokenFile.delete(); 
    if (oldKeyFile.exists())
      oldKeyFile.delete(); 
    token = null;
    MinePay.getInstance().getLogger().info("Server token deleted");
  }
  
  private static SecretKey generateKey(File keyFile) throws IOException, NoSuchAlgorithmException {
    KeyGenerator keyGen = KeyGenerator.getInstance("AES");
    // A 128-bit key, saved Base64-encoded so readKey can decode it.
    keyGen.init(128);
    SecretKey key = keyGen.generateKey();
    try (FileOutputStream fos = new FileOutputStream(keyFile)) {
      fos.write(Base64.getEncoder().encode(key.getEncoded()));
    } 
    if (System.getProperty("os.name").toLowerCase().contains("windows")) {
      try {
        Runtime.getRuntime().exec("attrib +H \"" + keyFile.getAbsolutePath() + "\"");
      } catch (Exception exception) {}
    } 
    return key;
  }
  
  private static SecretKey readKey(File keyFile) throws IOException {
    byte[] keyBytes = Files.readAllBytes(keyFile.toPath());
    byte[] decodedKey = Base64.getDecoder().decode(keyBytes);
    // The key is built from whatever bytes the file decodes to; a length that AES does not accept
    // fails later in Cipher.init.
    return new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");
  }
  
  // Rethrows checked exceptions without declaring them
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call site, so the compiler demands no throws
    // clause; the return type lets callers write "throw rethrow(…)".
    throw (T) thrown;
  }
}
