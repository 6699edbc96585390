package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVOutputStream;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVType;
import com.dalberex.internal.ttlv.TTLVType.TTLVtypes;
import com.dalberex.security.nae.KMIPNameAttribute;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The value of an attribute. It is either one primitive value, whose TTLV type the last typed
 * setter chose, or a structure of members added one by one. The decoder fills a primitive value
 * through "set" + type name + "Val", e.g. setTextStringVal(String).
 */
public class AttributeValue extends TTLVStructure implements TTLVEncoder {

	/**
	 * Unknown until a value or a member is set.
	 */
	TTLVtypes type = TTLVtypes.Unknown;
	Object value = null;
	ArrayList<TTLVEncoder> attributes = new ArrayList<TTLVEncoder>();

	public AttributeValue() {
		setTag(TTLVTag.TagValues.AttributeValue);
	}

	private void setTypedValue(TTLVtypes type, Object value) {
		this.type = type;
		this.value = value;
	}

	/**
	 * @return the TTLV type code of the value: 1 for a structure, 2 to 10 for a primitive value, 0
	 *         when nothing is set
	 */
	public int getType() {
		return type.getType();
	}

	public void setIntegerVal(int i) {
		setTypedValue(TTLVtypes.Integer, i);
	}

	public int getIntegerVal() {
		return (Integer) value;
	}

	public void setLongIntegerVal(long l) {
		setTypedValue(TTLVtypes.LongInteger, l);
	}

	/**
	 * Same as setLongIntegerVal.
	 */
	public void setLongVal(long l) {
		setLongIntegerVal(l);
	}

	public long getLongVal() {
		return (Long) value;
	}

	public void setBigIntegerVal(BigInteger b) {
		setTypedValue(TTLVtypes.BigInteger, b);
	}

	public BigInteger getBigIntegerVal() {
		return (BigInteger) value;
	}

	/**
	 * The decoder's setter for an enumeration, which it reads as an int.
	 */
	public void setEnumerationVal(int e) {
		setEnumerationVal((long) e);
	}

	public void setEnumerationVal(long e) {
		setTypedValue(TTLVtypes.Enumeration, e);
	}

	public long getEnumerationVal() {
		return (Long) value;
	}

	public void setBooleanVal(boolean b) {
		setTypedValue(TTLVtypes.Boolean, b);
	}

	public boolean getBooleanVal() {
		return (Boolean) value;
	}

	public void setTextStringVal(String s) {
		setTypedValue(TTLVtypes.TextString, s);
	}

	public String getTextStringVal() {
		return (String) value;
	}

	public void setByteStringVal(byte[] b) {
		setTypedValue(TTLVtypes.ByteString, b);
	}

	public byte[] getByteStringVal() {
		return (byte[]) value;
	}

	public void setDateTimeVal(Calendar c) {
		setTypedValue(TTLVtypes.DateTime, c);
	}

	/**
	 * Same as setDateTimeVal.
	 */
	public void setCalendarVal(Calendar c) {
		setDateTimeVal(c);
	}

	public Calendar getDateTimeVal() {
		return (Calendar) value;
	}

	public void setIntervalVal(long l) {
		setTypedValue(TTLVtypes.Interval, l);
	}

	public long getIntervalVal() {
		return (Long) value;
	}

	/**
	 * Returns the primitive value as the caller's type; the argument only names that type. A value
	 * of another type throws ClassCastException at the caller.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getValue(T type) {
		return (T) value;
	}

	/**
	 * Adds a member, which makes this value a structure.
	 */
	public void addAttribute(TTLVEncoder member) {
		this.type = TTLVtypes.Sequence;
		attributes.add(member);
	}

	/**
	 * Same as addAttribute; the decoder adds the members of a structure value through it.
	 */
	public void add(TTLVEncoder member) {
		addAttribute(member);
	}

	/**
	 * Takes the members (name value and name type) of the given name attribute.
	 */
	public void setNameAttributeValue(KMIPNameAttribute nameAttribute) {
		for (TTLVEncoder member : nameAttribute.getAttributeValue().getAttributes()) {
			addAttribute(member);
		}
	}

	/**
	 * @return the live list of members of a structure value
	 */
	public ArrayList<TTLVEncoder> getAttributes() {
		return attributes;
	}

	public String toString() {
		return (type == TTLVtypes.Sequence) ? attributes.toString() : String.valueOf(value);
	}

	@Override
	public byte[] encode() throws IOException {
		if (type == TTLVtypes.Unknown) {
			throw new IOException("Attribute Value has no value");
		}
		ttlvStream.writeKMIPTag(getTag().getValue());
		switch (type) {
		case Sequence:
			// Members are encoded first because their total byte length must be written before
			// them.
			ByteArrayOutputStream memberBytes = new ByteArrayOutputStream();
			TTLVOutputStream ttlv = new TTLVOutputStream(memberBytes);
			for (TTLVEncoder member : attributes) {
				ttlv.write(member.encode());
			}
			ttlvStream.writeKMIPType(TTLVType.TTLVtypes.Sequence);
			ttlvStream.writeKMIPLength(memberBytes.toByteArray().length);
			ttlvStream.write(memberBytes.toByteArray());
			break;
		case Integer:
			ttlvStream.writeKMIPInteger(getIntegerVal());
			break;
		case LongInteger:
			ttlvStream.writeKMIPLongInteger(getLongVal());
			break;
		case BigInteger:
			ttlvStream.writeKMIPBigInteger(getBigIntegerVal());
			break;
		case Enumeration:
			ttlvStream.writeKMIPEnumeration(getEnumerationVal());
			break;
		case Boolean:
			ttlvStream.writeKMIPBoolean(getBooleanVal());
			break;
		case TextString:
			ttlvStream.writeKMIPTextString(getTextStringVal());
			break;
		case ByteString:
			ttlvStream.writeKMIPByteString(getByteStringVal());
			break;
		case DateTime:
			ttlvStream.writeKMIPDateTime(getDateTimeVal());
			break;
		case Interval:
			ttlvStream.writeKMIPInterval(getIntervalVal());
			break;
		default:
			break;
		}
		return ttlvByteStream.toByteArray();
	}
}
