/*
 * Stores secret keys for each user in one password-encrypted, HMAC-checked file and reads them
 * back. Each synchronized entry point maps the user name to a file and takes an exclusive lock on
 * it. It then decrypts and parses the file into the static cachedKeys list through loadCache,
 * decryptCache, readKeyEntry and addToCache, and truncates the file. It changes the list, and
 * saveCache serializes it, prepends an HMAC, encrypts it, writes it back and clears the list. The
 * file is built from tag-length-value records of big-endian ints, and the list and the shared byte
 * buffer are only touched inside one such synchronized cycle.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.ilc.DalberexLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Holds no instance state: every member is static, so the lists and the scratch buffer are shared
 * across the JVM. The four synchronized entry points are what stop one load-modify-save cycle from
 * interleaving with another.
 */
public class NAEKeyCache {
    private static final DalberexLogger logger = 
        new DalberexLogger("dalberex.security.nae.NAEKeyCache");

    /**
     * Provider name passed to Mac.getInstance for the HMAC on both read and write; the PBE key
     * factory and the cipher use the default provider lookup.
     */
    private static String jceProvider = Config.s_JCEProvider;
    /**
     * Working list for the current call, kept in ascending getTime order by addToCache; loadCache
     * replaces it and saveCache empties it after writing, so it carries no keys from one call to
     * the next.
     */
    private static Vector cachedKeys = new Vector();
    /**
     * Replaced with an empty vector on each load; its size still counts toward the capacity limit
     * checked in addToCache.
     */
    private static Vector loadedKeys = new Vector();
    
    /**
     * Scratch buffer that saveCache and serializeKey write into through dataOut; every use calls
     * reset right after toByteArray, otherwise leftover bytes would be prepended to the next
     * record or payload.
     */
    private static ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
    private static DataOutputStream dataOut = new DataOutputStream(byteBuffer);
    
    /**
     * Rebuilds cachedKeys from the file. The decrypted payload must start with header tag 10 and a
     * length equal to the payload size minus those 8 bytes, then version tag 11, a length, and the
     * value 10. Any number of sections follow until the data runs out.
     */
    private static void loadCache(RandomAccessFile cache, char[] pswd) throws NAEException {
        // Both lists are reset first, so a load that fails partway leaves no entries from an
        // earlier call mixed with a half-read file.
        cachedKeys = new Vector();
        loadedKeys = new Vector();
        // dataIn is false only while a key entry is being read; an EOF in that window means the
        // file ended mid-entry and is reported as invalid data instead of as a normal end.
        boolean dataIn = true;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        byte[] cacheData = null;
        try{
            cacheData = decryptCache(cache, pswd);
            bais = new ByteArrayInputStream(cacheData);
            dis = new DataInputStream(bais);
            
            int tag = dis.readInt();
            if (tag != 10) {
                logger.error("loadCache", "Header tag is missing.");
                throw new NAEException("NAEKeyCache: Header tag is missing.");
            }
            int len = dis.readInt();
            // Example: a 120-byte payload must declare 112 here, the missing 8 being this tag and
            // this length field.
            if (len != (cacheData.length - 8)) {
                logger.error("loadCache", "Cache data length is wrong.");
                throw new NAEException("NAEKeyCache: Cache data length is wrong.");
            }
            tag = dis.readInt();
            if (tag != 11) {
                logger.error("loadCache", "Format version tag is missing.");
                throw new NAEException("NAEKeyCache: Format version tag is missing.");
            }
            // The version section's length is read only to advance the stream and is not checked;
            // the next int is the version value itself.
            len = dis.readInt();
            int version = dis.readInt();
            if (version != 10) {
                logger.error("loadCache", "Format version is invalid. Support only 1.0 version.");
                throw new NAEException("NAEKeyCache: Format version tag is invalid. Support only 1.0 version.");
            }
            
            // read each section and load key entries into the cache
            while (true) {
                // There is no end marker: the loop leaves only by exception, normally the
                // EOFException thrown by readInt once the whole payload has been consumed between
                // sections.
                tag = dis.readInt();
                switch (tag) {
                    case 20:
                        dataIn =false;
                        len = dis.readInt();
                        // readKeyEntry consumes the entry's declared number of bytes as field
                        // records and adds the key to cachedKeys unless it has expired.
                        readKeyEntry(dis, len);
                        dataIn = true;
                        break;
                    // Tags 30 and 40 are accepted and nothing further is read for them, so the
                    // next int is taken as the following section tag.
                    case 30:
                        break;
                    case 40:
                        break;
                    default:
                        logger.error("loadCache", "Unknown data tag.");
                        throw new NAEException("NAEKeyCache: Unknown data tag.");
                }
            
            } // end while      
        }catch (EOFException eof){
            if (!dataIn) {
                logger.error("loadCache", "Invalid data in persistent cache.");
                throw new NAEException("NAEKeyCache:Invalid data in persistent cache.");
            }
            logger.info("loadCache", "Loaded persistent key cache.");
        }catch (IOException io) {
                logger.error("loadCache", "Error reading in persistent cache. {}", io);
                throw new NAEException("NAEKeyCache: Error reading in persistent cache." 
                        + io.getMessage());
        }finally {
            // The finally block closes the streams and then zeroes the decrypted payload, and it
            // runs whether parsing finished or threw.
            try{
                if (dis != null) {
                    dis.reset();
                    dis.close();
                }
                if (bais != null) {
                    bais.reset();
                    bais.close();
                }
            }catch (IOException io) {
                logger.error("loadCache", "Error reading in persistent cache. {}", io);
                throw new NAEException("NAEKeyCache: Error reading in persistent cache." 
                        + io.getMessage());
            } 
            // Overwrites the decrypted payload so key material from the file does not stay in this
            // array after the load.
            if (cacheData != null && cacheData.length != 0) {
                for (int i = 0; i < cacheData.length; i++) {
                    cacheData[i] = 0;
                }
                cacheData = null;
            }
        }
    }
    
    /**
     * Reads the whole file from the current position and decrypts it with a key derived from the
     * password. It splits the plaintext into a leading 20-byte HMAC-SHA1 value and the payload
     * after it. The payload is returned only when a fresh HMAC over it matches byte for byte, and
     * every crypto or IO failure is rethrown as NAEException.
     */
    private static byte[] decryptCache(RandomAccessFile cache, char[] pswd) throws NAEException {
        try{
            int i;
            byte[] saltData = {0, 0, 0, 0, 0, 0, 0, 0};
            byte[] salt;
            byte[] salt8;
        
            // create password salt
            int pLen = pswd.length;
            // The salt source is the first 8 password chars at most, each cast to its low 8 bits
            // and zero-padded; a 3-char password fills bytes 0 to 2 and leaves 5 zeros. saveCache
            // builds the same bytes, so both sides derive the same salt.
            for (i = 0; i < pLen && i < 8; i++) {
                saltData[i] = (byte)pswd[i];
            }
            MessageDigest md = MessageDigest.getInstance("SHA");
            salt = md.digest(saltData);
            salt8 = new byte[8];
            // Only the first 8 bytes of the SHA digest are kept as the PBE salt; saveCache must
            // use the same 8 bytes and 1000 iterations, or existing files stop decrypting.
            System.arraycopy(salt, 0 , salt8, 0, 8);
            
            // create encryption/decryption key
            PBEKeySpec spec = new PBEKeySpec(pswd, salt8, 1000, 168);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithSHA1AndDESede");
            SecretKey key = factory.generateSecret(spec);
            // clearPassword wipes the spec's internal copy of the password once the key has been
            // generated.
            spec.clearPassword();
            PBEParameterSpec pbeSpec = new PBEParameterSpec(salt8, 1000);
                    
            // initialize cipher
            Cipher decrypt = Cipher.getInstance("PBEWithSHA1AndDESede/CBC/PKCS5Padding");
            decrypt.init(Cipher.DECRYPT_MODE, key, pbeSpec);    
        
            // decrypt cache data
            byte[] data_c = new byte[(int)cache.length()];
            // The whole file is treated as one ciphertext; a length that is not a whole number of
            // cipher blocks makes doFinal throw, and that surfaces as NAEException in the handlers
            // below.
            cache.read(data_c);
            byte[] data = decrypt.doFinal(data_c);
            
            // get mac from data
            byte[] macValue = new byte[20];
            // Plaintext layout is the 20-byte HMAC-SHA1 value followed by the payload that
            // saveCache produced.
            System.arraycopy(data, 0, macValue, 0, macValue.length);
                // get cache data from data
            byte[] cacheData = new byte[data.length - macValue.length];
            System.arraycopy(data, macValue.length, cacheData, 0, cacheData.length);
            
            // zero out sensitive data
            if (data != null && data.length != 0) {
                // The combined plaintext and the salt source are zeroed before verification;
                // cacheData already holds its own copy of the payload.
                for (i = 0; i < data.length; i++) {
                    data[i] = 0;
                }
                data = null;
            }
            if (saltData != null && saltData.length != 0) {
                for (i = 0; i < saltData.length; i++) {
                    saltData[i] = 0;
                }
                saltData = null;
            }
        
            // verify data integrity using mac
            Mac hmac = Mac.getInstance("HmacSHA1", jceProvider);
            // The HMAC is keyed with the same PBE-derived key that drives the cipher, as in
            // saveCache.
            hmac.init(key);
            byte[] result = hmac.doFinal(cacheData);
            if (result.length != macValue.length) {
                logger.error("readCache", "HMAC verification failed.");
                throw new NAEException("NAEKeyCache: HMAC verification failed.");
            }
            // A single differing byte rejects the whole file, so nothing is parsed from a file
            // that changed after it was written.
            for (i = 0; i < result.length; i++) {
                if (result[i] != macValue[i]) {
                    logger.error("readCache", "HMAC verification failed.");
                    throw new NAEException("NAEKeyCache: HMAC verification failed.");
                }
            }
            return cacheData;
        }catch (NoSuchPaddingException e) {
            logger.error("readCache", "Not supported padding. {}", e);
            throw new NAEException("NAEKeyCache: Not supported padding. " + e.getMessage());
        }catch (NoSuchAlgorithmException e) {
            logger.error("readCache", "Not supported algorithm. {}", e);
            throw new NAEException("NAEKeyCache: Not supported algorithm. " + e.getMessage());
        }catch (InvalidAlgorithmParameterException e) {
            logger.error("readCache", "Not supported algorithm parameter. {}", e);
            throw new NAEException("NAEKeyCache: Not supported algorithm parameter. " + e.getMessage());
        }catch (InvalidKeySpecException e) {
            logger.error("readCache", "Invalid key spec. {}", e);
            throw new NAEException("NAEKeyCache: Invalid key spec. " + e.getMessage());
        }catch (InvalidKeyException e) {
            logger.error("readCache", "Invalid key. {}", e);
            throw new NAEException("NAEKeyCache: Invalid spec. " + e.getMessage());
        }catch (IOException e){
            logger.error("readCache", "Error reading in persistent cache. {}", e);
            throw new NAEException("NAEKeyCache: Error reading in persistent cache. " + e.getMessage());
        }catch (NoSuchProviderException e) {
            logger.error("readCache", "Error reading in persistent cache. {}", e);
            throw new NAEException("NAEKeyCache: Error reading in persistent cache. " + e.getMessage());
        }catch (IllegalBlockSizeException e) {
            logger.error("readCache", "Error reading in persistent cache. {}", e);
            throw new NAEException("NAEKeyCache: Error reading in persistent cache. " + e.getMessage());
        }catch (BadPaddingException e) {
            logger.error("readCache", "Error reading in persistent cache. {}", e);
            throw new NAEException("NAEKeyCache: Error reading in persistent cache. " + e.getMessage());
        }
    }
    
    /**
     * Parses one key entry of length bytes made of field records (tag, length, value) and hands
     * the key to addToCache, or drops it if expired. Fields may come in any order, and a repeated
     * field overwrites the earlier value.
     */
    private static void readKeyEntry(DataInputStream dis, int length) throws NAEException{
        int index = 0;
        int len = 0;
        String keyName = null;
        String defaultIV = null;
        
        byte[] keyData = null;
        boolean saveKey = true;
        int version = 0;
        long expDate = 0;
        String algName = null;
        byte[] name = null;
        byte[] iv = null;
        
        try{
            // index counts bytes consumed: each record adds its 8 bytes of tag and length plus its
            // declared length, so an entry written by serializeKey ends exactly at length.
            while (index < length){
               
                int tag = dis.readInt();
                switch (tag) {
                    case 21: // key name
                        len = dis.readInt();
                        name = new byte[len];
                        dis.read(name);
                        keyName = DalberexProvider.toString(name);
                        break;
                    case 22: // key data
                       len = dis.readInt();
                       keyData = new byte[len];
                       dis.read(keyData);
                       break;
                    case 23: // key expiration date
                        len = dis.readInt();
                        // Stored times are in seconds, and Config.s_persistCacheExpiryKeys is
                        // added to them. Example: stored 1000, limit 500 and now 1600 give 1500 <
                        // 1600, so the entry is still read but not kept. A limit of 0 keeps every
                        // entry.
                        expDate = dis.readLong();
                        long expKey = Config.s_persistCacheExpiryKeys;
                        if (expKey != 0) {
                            long now = System.currentTimeMillis() /1000;
                            if ((expDate + expKey) < now)
                                saveKey = false;
                        }
                        break;
                    case 24: // key version
                        len = dis.readInt();
                        version = dis.readInt();
                        break;
                    case 25: // key algorithm name
                        len = dis.readInt();
                        name = new byte[len];
                        dis.read(name);
                        algName = DalberexProvider.toString(name);
                        break;
                    case 26: // key default IV
                        len = dis.readInt();
                        iv = new byte[len];
                        dis.read(iv);
                        // The IV is held on the key as hex text; serializeKey turns it back into
                        // bytes with hex2ByteArray.
                        defaultIV = DalberexProvider.byteArray2Hex(iv);
                        break;
                    default:{
                        logger.error("readKey", "Unknown key tag." );
                        throw new NAEException("NAEKeyCache: Unknown key tag.");
                    }
                }
                // Example: a name record with 2 name bytes adds 10, the expiration record adds 16
                // and the version record adds 12.
                index += (len + 8);
            } // end while loop
            
            // Expired entries skip the required-field check, so a dropped entry with missing
            // fields does not fail the load.
            if (saveKey){
                if (keyName == null || keyData == null || algName == null) {
                    logger.error("readKey", "Missing key data." );
                    throw new NAEException("NAEKeyCache: Missing key data.");
                }
                NAESecretKey key = new NAESecretKey(keyName, null);
                key.setKeyData(keyData);
                key.setAlgorithm(algName);
                key.setTime(expDate);
                key.setVersion(version);
                key.setDefaultIV(defaultIV);
                addToCache(key);
            }
            
        }catch (IOException e) {
            logger.error("readKey", "Error reading in persistent cache. {}", e);
            throw new NAEException("NAEKeyCache: Error reading in persistent cache. " + e.getMessage());
        }finally {
            // zero out key data 
            if (keyData != null && keyData.length != 0) {
                // The local key bytes are zeroed whether the entry was kept, dropped or failed to
                // read.
                for (int i = 0; i < keyData.length; i++) {
                    keyData[i] = 0;
                }
                keyData = null;
            }
        }
    }
    
   
    /**
     * Writes cachedKeys to the file as MAC-then-encrypt. The payload is the header section, the
     * version section and the serialized entries; its HMAC-SHA1 goes in front, and the whole is
     * encrypted with the same password-derived key and salt rule as decryptCache. NAEException
     * must be unchecked, since this method throws it with no throws clause, and any failure,
     * including one already wrapped by serializeKeys, is wrapped again.
     */
    private static void saveCache(RandomAccessFile cache, char[] pswd) {
        byte[] keyData = null;
        byte[] saltData = {0, 0, 0, 0, 0, 0, 0, 0};
        try {
            keyData = serializeKeys();
            
            // construct key composite stream
            int dataLength = keyData.length + 12;
            // dataLength adds 12 for the version section (tag, length and value, three ints); the
            // header's own 8 bytes are left out, which matches the check in loadCache. Example:
            // 100 bytes of entries give 112 here and a 120-byte payload.
            dataOut.writeInt(10); // header tag
            dataOut.writeInt(dataLength);
            
            dataOut.writeInt(11); // data format version
            dataOut.writeInt(4);
            dataOut.writeInt(10); // version 1.0
           
            dataOut.write(keyData); // write in key data
            
            dataOut.flush();
            byte[] data = byteBuffer.toByteArray();
            // Reset so the same buffer can assemble the MAC-plus-payload block below.
            byteBuffer.reset();
            
            int i;
            byte[] salt;
            byte[] salt8;
            
            // create salt
            int pLen = pswd.length;
            // Same salt derivation as decryptCache; a change made in only one of the two places
            // makes existing files undecryptable.
            for (i = 0; i < pLen && i < 8; i++) {
                saltData[i] = (byte)pswd[i];
            }
            MessageDigest md = MessageDigest.getInstance("SHA");
            salt = md.digest(saltData);
            salt8 = new byte[8];
            System.arraycopy(salt, 0 ,salt8, 0, 8);
                    
            // create encryption key
            PBEKeySpec spec = new PBEKeySpec(pswd, salt8, 1000, 168);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithSHA1AndDESede");
            SecretKey key = factory.generateSecret(spec);
            
            // generate MAC value 
            Mac hmac = Mac.getInstance("HmacSHA1", jceProvider);
            spec.clearPassword();
            hmac.init(key);
            byte[] result = hmac.doFinal(data);
            // MAC first, then payload: this 20-byte prefix is what decryptCache splits off before
            // verifying.
            byteBuffer.write(result);
            byteBuffer.write(data);
            byte[] cacheData = byteBuffer.toByteArray();
            byteBuffer.reset();
                    
            // init cipher
            PBEParameterSpec pbeSpec = new PBEParameterSpec(salt8, 1000);
            Cipher encrypt = Cipher.getInstance("PBEWithSHA1AndDESede/CBC/PKCS5Padding");
            encrypt.init(Cipher.ENCRYPT_MODE, key, pbeSpec);
            
            // encrypt out data
            byte[] cipherData = encrypt.doFinal(cacheData);
            // Writing starts at the file pointer; callers truncate with setLength(0) first, which
            // also moves the pointer back to 0 after loadCache read to the end. The list is
            // cleared only after a successful write.
            cache.write(cipherData);
            cachedKeys.clear();
        }catch (Exception e) {
            logger.error("writeCache", "Error writing out persistent cache. {}", e);
            throw new NAEException("NAEKeyCache: Error writing out  persistent cache. " + e.getMessage());
        }finally {
            // zero out data values
            if (keyData != null && keyData.length != 0) {
                for (int i = 0; i < keyData.length; i++) {
                    keyData[i] = 0;
                }
                keyData = null;
            }
            if (saltData != null && saltData.length != 0) {
                for (int i = 0; i < saltData.length; i++) {
                    saltData[i] = 0;
                }
                saltData = null;
            }
        }

    }
    
    /**
     * Concatenates serializeKey output for each cached key in list order, so entries are written
     * oldest timestamp first and appending them again on reload keeps that order. An empty list
     * gives an empty array and a file holding only the header and version sections.
     */
    private static byte[] serializeKeys(){
        ByteArrayOutputStream keysOS = new ByteArrayOutputStream();
            
        try{
            for (int i = 0; i< cachedKeys.size(); i++){
                keysOS.write(serializeKey((NAESecretKey)cachedKeys.elementAt(i)));
            }        
            byte[] returnData = keysOS.toByteArray();
            return returnData;
        } catch (IOException e) {
            logger.error("writeKeys", "Error reading in persistent cache. {}", e);
            throw new NAEException("NAEKeyCache: Error reading in persistent cache. " + e.getMessage());
        }finally {
            try{
                keysOS.reset();
                keysOS.close();
            }catch (IOException e) {
                logger.error("writeKeys", "Error reading in persistent cache. {}", e);
                throw new NAEException("NAEKeyCache: Error reading in persistent cache. " + e.getMessage());
            }
        }
    }
    
    /**
     * Builds one entry as tag 20, a total length, then field records 21 to 25 and an optional 26.
     * Each record is captured from the shared buffer on its own, so the entry length is known
     * before the entry header is written.
     */
    private static byte[] serializeKey(NAESecretKey key){
        byte[] keyAlg = DalberexProvider.toByteArray(key.getAlgorithm());
        byte[] keyData = key.getKeyData();
        // A key with no stored bytes is exported with doXMLExport(false), and that output becomes
        // the key data written to the file.
        if (keyData == null) {
            keyData = key.doXMLExport(false);
        } 
        byte[] keyName = DalberexProvider.toByteArray(key.getName());
        long expiration = key.getTime();
        // A zero timestamp is replaced by the current time in seconds, the same unit readKeyEntry
        // uses for its expiry check.
        if (expiration == 0) {
            expiration = System.currentTimeMillis() /1000;
        }
        int keyVersion = key.getKeyV();
        byte[] defaultIV = null;
        // Algorithms whose name starts with Hmac get no IV record; any other algorithm has its
        // default IV converted from hex and written as tag 26.
        if (!(key.getAlgorithm().startsWith("Hmac"))) {
            defaultIV = DalberexProvider.hex2ByteArray(key.getDefaultIV());
        }
        byte[] returnData = null;
        try {
            dataOut.writeInt(21); // key name
            dataOut.writeInt(keyName.length);
            dataOut.write(keyName);
            dataOut.flush();
            byte[] name = byteBuffer.toByteArray();
            byteBuffer.reset();
            
            dataOut.writeInt(22); // key data
            dataOut.writeInt(keyData.length);
            dataOut.write(keyData);
            dataOut.flush();
            byte[] data = byteBuffer.toByteArray();
            byteBuffer.reset();
                    
            dataOut.writeInt(23); // expiration time 
            dataOut.writeInt(8);
            dataOut.writeLong(expiration);
            dataOut.flush();
            byte[] expTime = byteBuffer.toByteArray();
            byteBuffer.reset();
                    
            dataOut.writeInt(24); // key version 
            dataOut.writeInt(4);
            dataOut.writeInt(keyVersion);
            dataOut.flush();
            byte[] version = byteBuffer.toByteArray();
            byteBuffer.reset();
                    
            dataOut.writeInt(25); // key algorithm
            dataOut.writeInt(keyAlg.length);
            dataOut.write(keyAlg);
            dataOut.flush();
            byte[] alg = byteBuffer.toByteArray();
            byteBuffer.reset();
    
            byte[] iv = null;
            if (defaultIV != null) {
                dataOut.writeInt(26); // default IV
                dataOut.writeInt(defaultIV.length);
                dataOut.write(defaultIV);
                dataOut.flush();
                iv = byteBuffer.toByteArray();
                byteBuffer.reset();
            }
                    
            int ivLen = 0;
            if (iv != null) {
                ivLen = iv.length;
            }
            // The entry length is the sum of the field records, each with its own 8-byte header.
            // Example: a 2-byte name, 24-byte data, 6-byte algorithm and no IV give 10 + 32 + 16 +
            // 12 + 14 = 84, so the entry takes 92 bytes of payload.
            dataOut.writeInt(20); // key entry
            dataOut.writeInt(name.length + data.length + expTime.length
                    + version.length + alg.length + ivLen);
            dataOut.write(name);
            dataOut.write(data);
            dataOut.write(expTime);
            dataOut.write(version);
            dataOut.write(alg);
            if (iv != null) {
                dataOut.write(iv);
            }   
            dataOut.flush();
            returnData = byteBuffer.toByteArray();
            byteBuffer.reset();
        }
        catch(IOException e) {
            logger.error("writeKey", "Error writing key to persistent cache. {}", e);
            throw new NAEException("NAEKeyCache: Error writing key to  persistent cache. " + e.getMessage());
        }finally {
            // Zeroes the local keyData array once the entry has been captured or the write failed.
            if (keyData != null && keyData.length != 0) {
                for (int i = 0; i < keyData.length; i++) {
                    keyData[i] = 0;
                }
                keyData = null;
            }
        }
        return returnData;
    }    
    
    /**
     * Persists every other Active version of the key alongside what the user's file already holds.
     * The versioned copies are fetched and exported before the file is locked. Then the usual
     * cycle runs: lock, load, truncate, add each copy, save. The key passed in is not itself added
     * here.
     */
    protected static synchronized void cacheAllVersions(NAESecretKey key, String userName) {
        KeyInfoData[] infoData = key.getKeyInfoData(true);
        String keyName = key.getName();
        int version = key.getKeyVersion();
        NAESessionInterface session = key.getSession();
        Vector versionedKeys = new Vector();
   
        // create keys for all other active key versions
        for (int i = 0; i < infoData.length; i++) {
            // The current version is skipped, and only versions whose state string equals Active
            // are copied; each one is looked up by the name form keyName#version.
            if (version != infoData[i].getKeyVersion() && 
                    infoData[i].getKeyVersionState().equals("Active")) {
                String name = keyName + "#" + infoData[i].getKeyVersion();
                NAESecretKey secKey = NAEKey.getSecretKey(name, session);
                // setCacheOK(false) is called before the export, and the exported bytes become the
                // key data that serializeKey writes.
                secKey.setCacheOK(false);
                byte[] data = secKey.doXMLExport(false);
                secKey.setKeyData(data);
                versionedKeys.addElement(secKey);
            }
        }
        RandomAccessFile cache =  null;
        FileLock lock = null;
        try {
            // create key cache pathname from user name
            if (userName == null) {
                // Null names map to no#user; otherwise each uppercase letter below becomes # plus
                // its lowercase form, so AdminUser becomes #admin#user and names differing only in
                // case land in different files.
                userName = "no#user";
            }else {
                char[] array = userName.toCharArray();
                StringBuffer sb = new StringBuffer(array.length*2);
                    
                for (int i = 0; i < array.length; i++) {
                    if (Character.isUpperCase(array[i])) {
                        sb.append('#');
                        sb.append(Character.toLowerCase(array[i]));
                    } else {
                        sb.append(array[i]);
                    }
                }
                userName = sb.toString();
            }
            // The directory value is joined with no separator added, so it must end with one to
            // name a file inside that directory.
            String fileName = Config.s_persistCacheDirectory + "keycache_" + userName;
       
            // get password information from the session to use to encrypt cache
            char[] pswd = key.getSession().getPassphrase();
            // The session passphrase is the password for both decryption and encryption; a null or
            // empty one is rejected before the file is opened.
            if (pswd == null || pswd.length == 0) {
                logger.error("cacheAllVersions", "Passphrase is not set for persistent cache.");
                throw new NAEException("NAEKeyCache: persistent cache passphrase is not set.");
            }
        
           
            // open cache file with read write access - create if not existant
            cache = new RandomAccessFile(fileName, "rw");
            // get exclusive lock on the cache file
            FileChannel fc = cache.getChannel();
            // FileChannel.lock blocks until an exclusive lock on the whole file is granted.
            // Together with synchronized, this serializes access among threads and among processes
            // that also lock the file.
            lock = fc.lock();
            
            // load keys from the cache
            if (cache.length() != 0) {
                // A file that mode rw has just created has length 0, so loading is skipped.
                // Loading runs before the truncation below, so a file that fails to decrypt or
                // parse is left as it was. Once the file is truncated, saveCache has to succeed,
                // or the file stays empty.
                loadCache(cache, pswd);
            }
            // clear the cache file
            cache.setLength(0);
    
            // add the other active key versions to the cache
            for (int i = 0; i < versionedKeys.size(); i++){
                addToCache((NAESecretKey)versionedKeys.elementAt(i));
            }
            // write the cached keys to the persistent file
            saveCache(cache, pswd);
            
        }catch (FileNotFoundException e) {
            logger.error("cacheAllVersions", "Error saving keys in persistent cache. {}", e);
            throw new NAEException("NAEKeyCache: Error saving keys in persistent cache. " + e.getMessage());
        }catch (IOException e) {
            logger.error("cacheAllVersions", "Error saving keys in persistent cache. {}", e); 
            throw new NAEException("NAEKeyCache: Error saving keys in persistent cache. " + e.getMessage());
        }finally {
            try{
                // The lock is released before the file is closed; an IOException here replaces any
                // exception already propagating from the try block.
                if (lock != null) {
                    lock.release();
                }
                if (cache != null) {
                    cache.close();
                }
            }catch (IOException e) {
                logger.error("cacheAllVersions", "Error saving key in persistent cache. {}", e);
                throw new NAEException("NAEKeyCache: Error saving key in persistent cache. " + e.getMessage());
            }
        }
    }
    
    /**
     * Adds one key to the user's file with the same lock, load, truncate, add and save cycle as
     * cacheAllVersions. A key whose name and version are already cached is not added a second
     * time, and the file is rewritten with the list as loaded.
     */
    protected static synchronized void cacheKey(String userName, NAESecretKey key) {
        
        RandomAccessFile cache =  null;
        FileLock lock = null;
       
        try {
            // create key cache pathname from user name
            if (userName == null) {
                // Every entry point repeats this user-name-to-file mapping, and all copies must
                // stay identical for them to reach the same file.
                userName = "no#user";
            }else {
                char[] array = userName.toCharArray();
                StringBuffer sb = new StringBuffer(array.length*2);
            
                for (int i = 0; i < array.length; i++) {
                    if (Character.isUpperCase(array[i])) {
                        sb.append('#');
                        sb.append(Character.toLowerCase(array[i]));
                    } else {
                        sb.append(array[i]);
                    }
                }
                userName = sb.toString();
            }
            String fileName = Config.s_persistCacheDirectory + "keycache_" + userName;
        
            // check if passphrase is set
            char[] pswd = key.getSession().getPassphrase();
            if (pswd == null || pswd.length == 0) {
                logger.error("cacheKey", "Passphrase is not set for persistent cache.");
                throw new NAEException("NAEKeyCache: persistent cache passphrase is not set.");
            }
        
            // open cache file with read write access - create if not existant
            cache = new RandomAccessFile(fileName, "rw");
            // get exclusive lock on the cache file
            FileChannel fc = cache.getChannel();
            lock = fc.lock();
            
            // load cache data
            
            if (cache.length() != 0) {
                loadCache(cache, pswd);
            }
            // clear the cache file
            cache.setLength(0);
    
            // addToCache may first remove the oldest entry when the list is at capacity.
            addToCache(key);
            saveCache(cache, pswd);
            
        }catch (FileNotFoundException e) {
            logger.error("cacheKey", "Error saving key in persistent cache. {}", e);
            throw new NAEException("NAEKeyCache: Error saving key in persistent cache. " + e.getMessage());
        }catch (IOException e) {
            logger.error("cacheKey", "Error saving key in persistent cache. {}", e); 
            throw new NAEException("NAEKeyCache: Error saving key in persistent cache. " + e.getMessage());
        }finally {
            try{
                if (lock != null) {
                    lock.release();
                }
                if (cache != null) {
                    cache.close();
                }
            }catch (IOException e) {
                logger.error("cacheKey", "Error saving key in persistent cache. {}", e);
                throw new NAEException("NAEKeyCache: Error saving key in persistent cache. " + e.getMessage());
            }
        }
    }
    
    /**
     * Looks up or deletes a key in the user's file. With delete true, matching entries are removed
     * by removeKey and null is returned; otherwise findKey picks the entry for key.getKeyV(). The
     * list is saved in both branches because the file was already truncated, and null comes back
     * when nothing matches.
     */
    protected static synchronized NAESecretKey getKey(String userName, NAEKey key, boolean delete){
        RandomAccessFile cache =  null;
        FileLock lock = null;
        
        try {
            // create key cache pathname from user name
            if (userName == null) {
                userName = "no#user";
            }else {
                char[] array = userName.toCharArray();
                StringBuffer sb = new StringBuffer(array.length*2);
                    
                for (int i = 0; i < array.length; i++) {
                    if (Character.isUpperCase(array[i])) {
                        sb.append('#');
                        sb.append(Character.toLowerCase(array[i]));
                    } else {
                        sb.append(array[i]);
                    }
                }
                userName = sb.toString();
            }
            String fileName = Config.s_persistCacheDirectory + "keycache_" + userName;
       
            // get password information from the session to use to encrypt cache
            char[] pswd = key.getSession().getPassphrase();
            if (pswd == null || pswd.length == 0) {
                logger.error("getKey", "Passphrase is not set for persistent cache.");
                throw new NAEException("NAEKeyCache: persistent cache passphrase is not set.");
            }
        
            // open cache file with read write access - create if not existant
            cache = new RandomAccessFile(fileName, "rw");
            // get exclusive lock on the cache file
            FileChannel fc = cache.getChannel();
            lock = fc.lock();
            
            // load keys from the cache
            if (cache.length() != 0) {
                loadCache(cache, pswd);
            }
            // clear the cache file
            cache.setLength(0);
            
            NAESecretKey secretKey = null;
            // delete keys or if not delete search through ordered cached keys 
            if (delete) {
                removeKey(key.getName());
            }else{
                secretKey = findKey(key.getName(), key.getKeyV());
            }
            saveCache(cache, pswd);
            return secretKey;
            
        }catch (FileNotFoundException e) {
            logger.error("getKey", "Error getting key from persistent cache. {}", e);
            throw new NAEException("NAEKeyCache: Error getting key from persistent cache. " + e.getMessage());
        }catch (IOException e) {
            logger.error("getKey", "Error getting key from persistent cache. {}", e); 
            throw new NAEException("NAEKeyCache: Error getting key from persistent cache. " + e.getMessage());
        }finally {
            try{
                if (lock != null) {
                    lock.release();
                }
                if (cache != null) {
                    cache.close();
                }
            }catch (IOException e) {
                logger.error("getKey", "Error getting key from persistent cache. {}", e);
                throw new NAEException("NAEKeyCache: Error getting key from persistent cache. " + e.getMessage());
            }
        }
    }
    
    private static void addToCache(NAESecretKey key){
        
        // check if number of cache entries exceed cache size - if yes delete oldest entry
        if ((cachedKeys.size() + loadedKeys.size()) >= Config.s_persistCacheMaxSize){
            // When the two lists together hold at least Config.s_persistCacheMaxSize entries, the
            // entry at index 0, which has the earliest timestamp, is removed. This runs before the
            // duplicate check below.
            cachedKeys.removeElementAt(0);
        }

        // order keys by timestamp
        int i = 0;
        String keyName = key.getName();
        int version = key.getKeyV();
        // A version of -1 is kept as is; otherwise getKeyVersion is tried, with getKeyV as the
        // fallback when it throws NAEException.
        if (version != -1) {
            try{
                version = key.getKeyVersion();
            }catch (NAEException e) {
                version = key.getKeyV();
            }
        }
        
        // A key with the same name and version as a cached entry is not added; cached entries are
        // compared by their stored getKeyV.
        for (i = 0; i < cachedKeys.size(); i++){
            String name = ((NAESecretKey)cachedKeys.elementAt(i)).getName();
            int v = ((NAESecretKey)cachedKeys.elementAt(i)).getKeyV();
            if (keyName.equals(name) && version == v) {
                return;
            }
        }
                
        long keyTime = key.getTime();
        // Inserts before the first entry with a strictly later time, so equal times keep arrival
        // order: times 5 and 9 plus a new 7 give 5, 7, 9. After an insert, i is below the new
        // size, so the append below runs only when no later entry was found.
        for (i = 0; i < cachedKeys.size(); i++){
            if (keyTime < ((NAESecretKey)cachedKeys.elementAt(i)).getTime() ) {
                cachedKeys.add(i,key);
                break;
            }   
        }   
        if (i == cachedKeys.size()) {
            cachedKeys.add(key);
        }
    }   
    
    
    /**
     * Prints each cached key's name, its version when nonzero, its algorithm and its timestamp to
     * standard output, then writes the list back because the file was truncated. Unlike the other
     * entry points, it takes the password as an argument instead of from a session.
     */
    protected static synchronized void printSecretKeys(String userName, char[] pswd){
        RandomAccessFile cache =  null;
        FileLock lock = null;
        
        try {
            // create key cache pathname from user name
            if (userName == null) {
                userName = "no#user";
            }else {
                char[] array = userName.toCharArray();
                StringBuffer sb = new StringBuffer(array.length*2);
                    
                for (int i = 0; i < array.length; i++) {
                    if (Character.isUpperCase(array[i])) {
                        sb.append('#');
                        sb.append(Character.toLowerCase(array[i]));
                    } else {
                        sb.append(array[i]);
                    }
                }
                userName = sb.toString();
            }
            String fileName = Config.s_persistCacheDirectory + "keycache_" + userName;
       
           
            if (pswd == null || pswd.length == 0) {
                logger.error("printSecretKeys", "Passphrase is not set for persistent cache.");
                throw new NAEException("NAEKeyCache: persistent cache passphrase is not set.");
            }
        
            // open cache file with read write access - create if not existant
            cache = new RandomAccessFile(fileName, "rw");
            // get exclusive lock on the cache file
            FileChannel fc = cache.getChannel();
            lock = fc.lock();
            
            // load keys from the cache
            if (cache.length() != 0) {
                loadCache(cache, pswd);
            }
            // clear the cache file
            cache.setLength(0);
            
           // print keys to screen
           for (int i =0; i < cachedKeys.size(); i++){
               // Stored times are seconds; multiplying by 1000 gives the milliseconds that Date
               // expects.
               long stamp = ((NAESecretKey)cachedKeys.elementAt(i)).getTime() * 1000;
               System.out.print("Key name : " + ((NAESecretKey)cachedKeys.elementAt(i)).getName() + "; ");
               if (((NAESecretKey)cachedKeys.elementAt(i)).getKeyV() != 0) {
                   System.out.print(" Key version : " + ((NAESecretKey)cachedKeys.elementAt(i)).getKeyV());
               }
               System.out.println(" Key Algorithm : " + ((NAESecretKey)cachedKeys.elementAt(i)).getAlgorithm() +";  Key timestamp : " 
                       + new Date(stamp).toString()); 
            }
            saveCache(cache, pswd);
        } catch (FileNotFoundException e) {
            logger.error("printSecretKeys", "Error printing key from persistent cache. {}", e);
            throw new NAEException("NAEKeyCache: Error printing key from persistent cache. " + e.getMessage());
        }catch (IOException e) {
            logger.error("printSecretKeys", "Error printing key from persistent cache. {}", e); 
            throw new NAEException("NAEKeyCache: Error printing key from persistent cache. " + e.getMessage());
        }finally {
            try{
                if (lock != null) {
                    lock.release();
                }
                if (cache != null) {
                    cache.close();
                }
            }catch (IOException e) {
                logger.error("printSecretKeys", "Error printing key from persistent cache. {}", e);
                throw new NAEException("NAEKeyCache: Error printing key from persistent cache. " + e.getMessage());
            }
        }

    }
    
    /**
     * Version -1 or 0 asks for the current key: the first unversioned entry with the name is
     * returned at once, otherwise the versioned match with the highest getKeyV. Any other version
     * must match exactly. Example: with A v1 and A v3 cached, version 0 returns A v3 and version 2
     * returns null.
     */
    private static NAESecretKey findKey(String keyName, int keyVersion){
        NAESecretKey tempKey = null;
        int i = 0;
        for (i = 0; i < cachedKeys.size(); i++){
            if (((NAESecretKey)cachedKeys.elementAt(i)).getName().equals(keyName)){
                if (keyVersion == -1 || keyVersion == 0) {
                    if (((NAESecretKey)cachedKeys.elementAt(i)).isVersioned() == false) {
                        return (NAESecretKey)cachedKeys.elementAt(i);
                    }else if (tempKey == null || tempKey.getKeyV() < ((NAESecretKey)cachedKeys.elementAt(i)).getKeyV()) {
                        tempKey = (NAESecretKey)cachedKeys.elementAt(i);
                    }
                }else if (((NAESecretKey)cachedKeys.elementAt(i)).getKeyV() == keyVersion) {
                    return (NAESecretKey)cachedKeys.elementAt(i);
                }             
            }      
        }
        return tempKey; 
    }
    
    /**
     * Removes entries with the given name in list order, stopping right after it removes an
     * unversioned one; without such an entry, every versioned entry with that name is removed.
     */
    private static void removeKey(String keyName){
        int i = 0;
        for (i = 0; i < cachedKeys.size(); i++){
            if (((NAESecretKey)cachedKeys.elementAt(i)).getName().equals(keyName)){
                NAESecretKey removed = (NAESecretKey)cachedKeys.remove(i);
                if (removed.isVersioned() == false) {
                    return;
                }  
                // stay on the same index, the next entry has shifted into it
                i--;
            }      
        }
    }
}
