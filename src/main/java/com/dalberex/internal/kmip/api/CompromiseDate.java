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
public class CompromiseDate extends TTLVStructure implements TTLVEncoder  {

	/**
	 * KMIP CompromiseDate structure.
	 * 
	 * <P>
	 * Class implements KMIP CompromiseDate.
	 * 
	 * <pre>
	 * <code>
	 * Tag           REQ (R/O)     Type         
	 * Compromise Date
	 *                  R           Date-Time    
	 * </code>
	 * </pre>
	 * 
	 */
	
	
	TimeStamp timeStamp = null;  
	
 public CompromiseDate() {
   this.setTag(TTLVTag.TagValues.CompromiseDate);
 }
 
 public CompromiseDate(Calendar c) {
   this();
   this.timeStamp = new TimeStamp(c);
 }
 
 /**
  * Sets the date, also on an object from the no-arg constructor; until then timeStamp is null and
  * the getters and encode throw NullPointerException.
  */
 public void setCompromiseDate(Calendar c) {
   timeStamp = new TimeStamp(c);
 }
 
 public Calendar getCompromiseDate() {
   return timeStamp.getTimeStamp();
 }
 
 public TimeStamp getTimeStamp() {
   return timeStamp;
 }
 
 public byte[] encode() throws IOException {
   ttlvStream.writeKMIPTag(this.getTag().getValue());
   ttlvStream.writeKMIPType(TTLVType.TTLVtypes.DateTime);
   // TimeStamp is encoded first so its byte count can be written as the length ahead of the bytes.
   byte[] encoded = timeStamp.encode();
   ttlvStream.writeKMIPLength(encoded.length);
   ttlvStream.write(encoded);
   return ttlvByteStream.toByteArray();
 }
	
	
}
