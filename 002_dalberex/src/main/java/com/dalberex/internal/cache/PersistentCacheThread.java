package com.dalberex.internal.cache;

/**
 * The PersistentCacheThread class writes the given cache out to disk once, in its own thread,
 * started as soon as the object is constructed.
 */
public class PersistentCacheThread implements Runnable
{

  private ConcurrentPersistantEncryptingHashMap<String, NAECachedKey> cache;
  private char[] passPhrase;
  private String userName;
  
  public PersistentCacheThread(ConcurrentPersistantEncryptingHashMap map, String userName,char[] passphrase)
  {
    cache = map;
    this.userName = userName;
    this.passPhrase = passphrase;
    Thread t = new Thread(this);
    t.start();
  }

  
  @Override
  public void run()
  {
    try {
      PersistentCache.writeToDisk(cache, userName, passPhrase);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

}
