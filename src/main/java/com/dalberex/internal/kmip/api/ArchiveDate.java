/*
 * Wraps a TimeStamp as the ArchiveDate attribute and encodes it as a DateTime item whose length
 * comes from the TimeStamp's own encoding, the same layout ActivationDate uses.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVType;

import java.io.IOException;
import java.util.Calendar;

public class ArchiveDate extends TTLVStructure implements TTLVEncoder {

  TimeStamp timeStamp = null;

  public ArchiveDate() {
    setTag(TTLVTag.TagValues.ArchiveDate);
  }

  public ArchiveDate(Calendar cal) {
    this();
    this.timeStamp = new TimeStamp(cal);
  }

  public void setArchiveDate(Calendar cal) {
    timeStamp = new TimeStamp(cal);

  }

  /**
   * The no-argument constructor leaves timeStamp null, so this throws NullPointerException until a
   * date is set; encode has the same requirement.
   */
  public Calendar getArchiveDate() {
    return timeStamp.getTimeStamp();
  }

  public TimeStamp getTimeStamp() {
    return timeStamp;
  }

  @Override
  public byte[] encode() throws IOException {
    ttlvStream.writeKMIPTag(this.getTag().getValue());
    ttlvStream.writeKMIPType(TTLVType.TTLVtypes.DateTime);
    byte[] timeStampBin = this.timeStamp.encode();
    ttlvStream.writeKMIPLength(timeStampBin.length);
    ttlvStream.write(timeStampBin);

    return ttlvByteStream.toByteArray();
  }
}
