package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVType;

import java.io.IOException;
import java.util.Calendar;

/**
 * Date-Time attribute whose value is held by a TimeStamp built from a Calendar.
 */
public class DeactivationDate extends TTLVStructure implements TTLVEncoder  {

	/**
	 * KMIP Deactivation Date structure.
	 * 
	 * <P>
	 * Class implements KMIP Deactivation Date.
	 * 
	 * <pre>
	 * <code>
	 * Tag           REQ (R/O)     Type         
	 * Deactivation Date
	 *                  R           Date-Time
	 * </code>
	 * </pre>
	 * 
	 */
	
	TimeStamp timeStamp = null;  
	
 public DeactivationDate() {
   this.setTag(TTLVTag.TagValues.DeactivationDate);
 }
 
 public DeactivationDate(Calendar c) {
   this();
   this.timeStamp = new TimeStamp(c);
 }
 
 /**
  * Sets the date, also after the no-arg constructor; until then timeStamp is null, and the getters
  * and encode throw NullPointerException.
  */
 public void setDeactivationDate(Calendar c) {
   timeStamp = new TimeStamp(c);
 }
 
 public Calendar getDeactivationDate() {
   return timeStamp.getTimeStamp();
 }
 
 public TimeStamp getTimeStamp() {
   return timeStamp;
 }
 
 public byte[] encode() throws IOException {
   ttlvStream.writeKMIPTag(this.getTag().getValue());
   ttlvStream.writeKMIPType(TTLVType.TTLVtypes.DateTime);
   // Encoded before writing so its byte count can precede the bytes as the length.
   byte[] encoded = timeStamp.encode();
   ttlvStream.writeKMIPLength(encoded.length);
   ttlvStream.write(encoded);
   return ttlvByteStream.toByteArray();
 }
	
	
}
