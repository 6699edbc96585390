package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVType;

import java.io.IOException;
import java.util.Calendar;

/**
 * Date-Time attribute backed by a TimeStamp that only the Calendar constructor creates.
 */
public class DestroyDate extends TTLVStructure implements TTLVEncoder {

  /**
   * KMIP DestroyDate structure.
   * 
   * <P>
   * Class implements KMIP DestroyDate structure.
   * 
   * <pre>
   *   Destroy Date 
      This structure defines the date and time when the Managed Object was destroyed.
   * </pre>
   * 
   */

  TimeStamp timeStamp = null;  
  
 public DestroyDate() {
   this.setTag(TTLVTag.TagValues.DestroyDate);
 }
 
 public DestroyDate(Calendar c) {
   this();
   this.timeStamp = new TimeStamp(c);
 }
 
 /**
  * With the no-arg constructor timeStamp is null until this sets it, so the getters and encode
  * throw NullPointerException before.
  */
 public void setDestroyDate(Calendar c) {
   timeStamp = new TimeStamp(c);
 }
 
 public Calendar getDestroyDate() {
   return timeStamp.getTimeStamp();
 }
 
 public TimeStamp getTimeStamp() {
   return timeStamp;
 }
 
 public byte[] encode() throws IOException {
   ttlvStream.writeKMIPTag(this.getTag().getValue());
   ttlvStream.writeKMIPType(TTLVType.TTLVtypes.DateTime);
   // Encoded first because the length must be written ahead of the bytes.
   byte[] encoded = timeStamp.encode();
   ttlvStream.writeKMIPLength(encoded.length);
   ttlvStream.write(encoded);
   return ttlvByteStream.toByteArray();
 }
	
	
}
