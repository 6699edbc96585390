package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;
import java.util.Calendar;

/**
 * Optional Date-Time attribute. The date lives in a TimeStamp created only by the Calendar
 * constructor.
 */
public class CompromiseOccurenceDate extends TTLVStructure implements TTLVEncoder  {

	/**
	 * KMIP CompromiseOccurrenceDate structure.
	 * 
	 * <P>
	 *   Class implements KMIP CompromiseOccurrenceDate.
	 * <pre>
	 * <code>
	 * Tag           REQ (R/O)     Type         
	 * Compromise Occurrence Date
	 *                  O           Date-Time    
	 * </code>
	 * </pre>
	 * 
	 */
	
	
	TimeStamp timeStamp = null;  
	
 public CompromiseOccurenceDate() {
   this.setTag(TTLVTag.TagValues.CompromiseOccurrenceDate);
 }
 
 public CompromiseOccurenceDate(Calendar c) {
   this();
   this.timeStamp = new TimeStamp(c);
 }
 
 /**
  * Also sets the date after the no-arg constructor; until then timeStamp is null and the getters
  * and encode throw NullPointerException.
  */
 public void setCompromiseOccurenceDate(Calendar c) {
   timeStamp = new TimeStamp(c);
 }
 
 public Calendar getCompromiseOccurenceDate() {
   return timeStamp.getTimeStamp();
 }
 
 public TimeStamp getTimeStamp() {
   return timeStamp;
 }
 
 public byte[] encode() throws IOException {
   ttlvStream.writeKMIPTag(this.getTag().getValue());
   ttlvStream.writeKMIPDateTime(timeStamp.getTimeStamp());
   return ttlvByteStream.toByteArray();
 }
	
	
}
