/*
 * Pairs a key with the moment it was cached. The time is held in a Calendar but read and written
 * as epoch milliseconds, and the class is Serializable so cache maps holding these entries can be
 * written to disk.
 */
package com.dalberex.internal.cache;

import com.dalberex.security.nae.NAEKey;

import java.io.Serializable;
import java.util.Calendar;

public class NAECachedKey implements Serializable
{
  Calendar  timeStamp = Calendar.getInstance();
  NAEKey    key       = null;

  /**
   * Leaves the key null, and the timestamp stays at the time of construction.
   */
  public NAECachedKey()
  {
  }

  public NAECachedKey(NAEKey key)
  {
    this.key = key;
    this.timeStamp.setTimeInMillis(System.currentTimeMillis());
  }

  public NAEKey getKey()
  {
    return this.key;
  }

  public long getTimeStamp()
  {
    return this.timeStamp.getTimeInMillis();
  }

  public void setTimeStamp(long time)
  {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(time);
    this.timeStamp = cal;
  }

  public void setKey(NAEKey key)
  {
    this.key = key;
  }
}
