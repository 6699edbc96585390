/*
 * Holds a Calendar and encodes it as a TTLV element with the TimeStamp tag and a date-time value.
 * toString renders the same value as month.day.year followed by 24-hour time.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeStamp extends TTLVStructure implements TTLVEncoder {

	
	/**
	 * Null after the no-argument constructor until setTimeStamp is called.
	 */
	public Calendar timeStamp = null;
	SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd.yyyy HH:mm:ss");
	
	public TimeStamp(Calendar timeStamp) {
		this();
		this.timeStamp = timeStamp;
	}
			
	public TimeStamp() {
		setTag(TTLVTag.TagValues.TimeStamp);
	}

	public Calendar getTimeStamp() {
		return timeStamp;
	}
	
	public void setTimeStamp(Calendar value) {
		this.timeStamp = value;
	}
	
	public String toString() {
		// Throws NullPointerException when no Calendar has been set.
		return dateFormat.format(this.timeStamp.getTime());
	}

	@Override
	public byte[] encode() throws IOException {
		this.ttlvStream.writeKMIPTag(getTag().getValue());
		this.ttlvStream.writeKMIPDateTime(timeStamp);
		return this.ttlvByteStream.toByteArray();	
	}

	
	
}
