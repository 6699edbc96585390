package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVType;

import java.io.IOException;
import java.util.Calendar;

/**
 * A kmip data object for activation date
 * 
 */
public class ActivationDate extends TTLVStructure implements TTLVEncoder {

  /**
   * Stays null after the no-argument constructor. Only the Calendar constructor creates it.
   */
  TimeStamp timeStamp = null;

  public ActivationDate() {
    setTag(TTLVTag.TagValues.ActivationDate);
  }

  public ActivationDate(Calendar cal) {
    this();
    this.timeStamp = new TimeStamp(cal);
  }

  /**
   * sets the time stamp of the activation date object
   * 
   * @param cal
   */
  public void setActivationDate(Calendar cal) {
    // A new TimeStamp, so an object from the no-arg constructor takes the date too.
    timeStamp = new TimeStamp(cal);
  }

  /**
   * gets the time stamp of the activation date object
   */
  public Calendar getActivationDate() {
    return timeStamp.getTimeStamp();
  }

  public TimeStamp getTimeStamp() {
    return timeStamp;
  }

  @Override
  public byte[] encode() throws IOException {
    ttlvStream.writeKMIPTag(this.getTag().getValue());
    ttlvStream.writeKMIPType(TTLVType.TTLVtypes.DateTime);
    // The DateTime length comes from the encoded timestamp bytes, so the header always matches the
    // payload that follows.
    byte[] timeStampBin = this.timeStamp.encode();
    ttlvStream.writeKMIPLength(timeStampBin.length);
    ttlvStream.write(timeStampBin);

    return ttlvByteStream.toByteArray();
  }
}
