/*
 * Encrypts a whole key-cache map with a key derived from a passphrase, writes it to a per-user
 * file, and reads it back the same way. writeToDisk and readFromDisk resolve the user's file name
 * and open a stream after checking that the passphrase is non-empty. They then hand the stream to
 * writeCache or readCache, which derive the same salt and triple-DES PBE key from the passphrase,
 * so reading needs the passphrase that wrote the file. Writes are serialized on the class object
 * and hold an exclusive file lock while bytes go out, and the caller closes each stream in a
 * finally block.
 */
package com.dalberex.internal.cache;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.config.InvalidConfigValueException;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.ilc.DalberexUtils;
import com.dalberex.security.nae.NAEKey;
import com.dalberex.security.nae.NAESecretKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * The PersistentCache class is used to persist cached objects to disk when
 * configured with the file name and passphrase.
 */
public class PersistentCache
{
  /**
   * Set once at class load from the configured JCE provider; if the algorithm or provider is
   * missing, the error is only logged and the field stays null.
   */
  static Mac                     mac        = null; 
  NAESecretKey secretKey = null;
  static byte[] cacheBytes = null;
  private static final DalberexLogger logger = new DalberexLogger("dalberex.internal.cache.PersistentCache");

  static {
    try {
      mac = Mac.getInstance("HmacSHA1", Config.s_JCEProvider);
    }
    catch (NoSuchAlgorithmException e) {
      logger.error("PersistentCacheinitialization", e.getMessage());
    }catch (NoSuchProviderException e) {			
      logger.error("PersistentCacheinitialization", e.getMessage());
    }
  }

  /**
   * Takes given cache and writes to disk converting to a byte stream first.
   * 
   * @param cache The map that serves as the the cache.
   * @param userName
   * @param passphrase
   * @throws Exception
   */
  static public void writeToDisk(
      ConcurrentPersistantEncryptingHashMap<String, NAECachedKey> cache, String userName, char[] passphrase)
          throws Exception
  {
    // Locks on the class so two writers in this JVM, such as separate PersistentCacheThread
    // instances, cannot interleave opening, truncating and writing the same file.
    synchronized (PersistentCache.class) 
    {
      logger.debug("writeToDisk","Writetodisk");
      FileOutputStream fos = openOutputStream(getCacheFile2(userName), passphrase);
      try {
        writeCache(fos, passphrase, cache);
      } finally {
        // Runs even when encryption or writing fails, and the exception still reaches the caller.
        fos.close();
      }
    }
  }

  /**
   * Reads the cache from disk and return it as a Map type.
   * 
   * @param userName
   * @param passphrase
   * @return THe persistant cache.
   * @throws Exception
   */
  public ConcurrentPersistantEncryptingHashMap<String, NAECachedKey> readFromDisk(String userName, char[] passphrase)
      throws Exception
  {
    // Throws InvalidConfigValueException for a null or empty passphrase, and FileNotFoundException
    // when the user's cache file does not exist.
    FileInputStream fis = openInputStream(getCacheFile2(userName), passphrase);
    logger.debug("readFromDisk", "FIS " + fis);
    if (fis != null)
      logger.debug("readFromDisk","FD" + fis.getFD());

    ConcurrentPersistantEncryptingHashMap<String, NAECachedKey> cache;
    try {
      cache = readCache(fis, passphrase);
    } finally {
      fis.close();
    }

    return cache;
  }

  /**
   * Prefixes each upper-case letter with #, so "aB" becomes "a#B" and the file is keycache_a#B,
   * while a null user gives keycache_no#user. The directory string is joined without a separator,
   * so it must end with one.
   */
  private static File getCacheFile2(String userName)      
  {
    String fileName = "no#user";
    logger.debug("getCacheFile" , "getCacheFile() : Username " + userName);

    if (userName != null) 
    {
      fileName = "";
      char chars[] = userName.toCharArray();
      for (char c : chars)
        if(Character.isUpperCase(c))
        {
          fileName += ((Character.isUpperCase(c)) ? "#":"") + c;
        }
        else
        {
          fileName += String.valueOf(c);
        }
    }

    logger.debug("getCacheFile"  , "FileName : " + fileName);

    File f = new File(Config.s_persistCacheDirectory + "keycache_" + fileName);

    logger.debug("getCacheFile" ,"getCacheFile" + f);
    if (f!= null)
      logger.debug("getCacheFile","getCacheFile exists" + f.exists());

    return f;

  }

  private static FileOutputStream openOutputStream(File persistentCacheFile, char[] pswd)
      throws InvalidConfigValueException, FileNotFoundException
  {
    FileLock lock = null;
    // Checked before the FileOutputStream is created, because creating it truncates an existing
    // file; a rejected passphrase leaves the old cache untouched.
    if(pswd == null || pswd.length == 0 )
    {
      logger.error("cacheOutputStream" , "Passphrase is not set for persistent cache.");
      throw new InvalidConfigValueException("PersistentCache: persistent cache passphrase is not set.");
    }

    FileOutputStream cache = new FileOutputStream(persistentCacheFile);
    return cache;		
  }

  private static FileInputStream openInputStream(File persistentCacheFile, char[] pswd)
      throws InvalidConfigValueException, FileNotFoundException
  {
    FileLock lock = null;

    if(pswd == null || pswd.length == 0 )
    {
      logger.error("cacheInputStream" , "Passphrase is not set for persistent cache.");
      throw new InvalidConfigValueException("PersistentCache: persistent cache passphrase is not set.");
    }
    FileInputStream cache = new FileInputStream(persistentCacheFile);
    return cache;		
  }

  private static void writeCache(FileOutputStream cacheStream, char[] pswd, 
      ConcurrentPersistantEncryptingHashMap<String, NAECachedKey> cache) throws Exception
      {
    Map<String, NAECachedKey> map=null;
    FileLock lock = null ;
    byte[] saltData = {0, 0, 0, 0, 0, 0, 0, 0};
    try 
    {
      // Up to the first eight passphrase chars, each cut to its low byte, fill saltData, and
      // shorter passphrases leave the rest zero. For "abc" this is 97, 98, 99 and then five zeros;
      // SHA-1 hashes it and the first 8 of the 20 digest bytes become the salt.
      int pLen = pswd.length;
      for(int i=0; i < pLen && i < 8; i++)
      {
        saltData[i] = (byte)pswd[i];
      }

      MessageDigest md = MessageDigest.getInstance ("SHA");
      byte[] salt = md.digest(saltData);
      byte[] salt8 = new byte[8];
      System.arraycopy(salt, 0, salt8, 0, 8);

      //  Create the key
      PBEKeySpec spec = new PBEKeySpec(pswd, salt8, 1000, 168);
      // Uses the passphrase, that salt, 1000 iterations and a requested length of 168 bits.
      // readCache repeats these exact parameters, so any change here must be mirrored there or
      // existing files stop decrypting.
      SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithSHA1AndDESede");
      SecretKey hmacKey = factory.generateSecret(spec);
      // Clears the spec's own copy of the password once the key exists; the caller's char array is
      // not touched.
      spec.clearPassword();

      PBEParameterSpec pbeSpec = new PBEParameterSpec(salt8, 1000);
      Cipher encrypt = Cipher.getInstance("PBEWithSHA1AndDESede/CBC/PKCS5Padding");
      encrypt.init(Cipher.ENCRYPT_MODE, hmacKey, pbeSpec);

      // The whole map is serialized at once and encrypted with a single doFinal, so the file holds
      // only ciphertext with no header or length field.
      byte[] cipherData = encrypt.doFinal(DalberexUtils.getObjectToByteArray(cache));            

      FileChannel fc = cacheStream.getChannel();
      // The exclusive lock is taken after encryption and held only for the write; it is released
      // in finally before the caller closes the stream.
      lock = fc.lock();
      cacheStream.write(cipherData);
    }
    catch(Exception e)
    {
      logger.error("writeCache", "Error writing out  persistent cache.", e);
      // The failure is logged, then rethrown as a plain Exception that carries the message text
      // but not the original exception as its cause.
      throw new Exception("Error writing out  persistent cache. " + e.getMessage());
    }
    finally
    {
      if(lock != null) lock.release();

      // The salt input bytes are zeroed whether or not the write succeeded.
      if( saltData != null && saltData.length != 0 )
      {
        for(int i = 0 ; i < saltData.length ; i++)
          saltData[i]=0;

        saltData = null;
      }
      cleanupFromMemory(map);
    }
      }

  /**
   * When persistence is enabled, walks the map, replaces each key's data with a one-byte array and
   * removes the entry through the iterator, so the key set must support removal. A null map or
   * disabled persistence does nothing.
   */
  private static void cleanupFromMemory(Map<String, NAECachedKey> pKeyCache) {
    // Clean up the keys from cache.
    if(Config.s_persistCacheEnabled && pKeyCache != null) {


      Set<String> set = pKeyCache.keySet();
      if(set == null || set.isEmpty()) return ;
      Iterator<String> iter = set.iterator();
      while(iter.hasNext()) {
        logger.debug("forceCleanupFromMemory", "iterating cleanupFromMemory");
        String keyName = iter.next();
        NAECachedKey n = pKeyCache.get(keyName);
        NAEKey key = n.getKey();
        if(key != null) {
          byte arr[] = new byte[1];
          key.setKeyData(arr);
        }
        logger.debug("forceCleanupFromMemory", "Removing data from map: " + keyName);
        iter.remove();
      }
    }

  }

  @SuppressWarnings("unchecked")
  private  ConcurrentPersistantEncryptingHashMap<String, NAECachedKey> readCache(FileInputStream cacheStream, char[] pswd)
      throws Exception
      {
    byte[] saltData = {0, 0, 0, 0, 0, 0, 0, 0};
    // Must derive the salt and key exactly as writeCache does; a different passphrase gives a
    // different key, so decryption or deserialization then throws.
    int pLen = pswd.length;
    for(int i=0; i < pLen && i < 8; i++)
    {
      saltData[i] = (byte)pswd[i];
    }

    MessageDigest md = MessageDigest.getInstance ("SHA");
    byte[] salt = md.digest(saltData);
    byte[] salt8 = new byte[8];
    System.arraycopy(salt, 0, salt8, 0, 8);

    //  Create the key
    PBEKeySpec spec = new PBEKeySpec(pswd, salt8, 1000, 168);
    SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithSHA1AndDESede");
    SecretKey key = factory.generateSecret(spec);
    spec.clearPassword();

    PBEParameterSpec pbeSpec = new PBEParameterSpec(salt8, 1000);
    Cipher decrypt = Cipher.getInstance("PBEWithSHA1AndDESede/CBC/PKCS5Padding");

    decrypt.init(Cipher.DECRYPT_MODE, key, pbeSpec);
    // Sizes the buffer from available() and fills it with one read, so the whole file is expected
    // to arrive in that call.
    byte[] data_c = new byte[cacheStream.available()];

    cacheStream.read(data_c);
    byte[] data = decrypt.doFinal(data_c);

    // Deserialized bytes are cast without a type check on the map's contents; a file holding some
    // other object type fails here with a ClassCastException.
    ConcurrentPersistantEncryptingHashMap<String, NAECachedKey> cache = (ConcurrentPersistantEncryptingHashMap<String, NAECachedKey>) 
        DalberexUtils.getByteToObject(data);
    
    return cache;
      }
}
