/*
 * Builds a TemplateAttribute structure from an optional name attribute and a list of attributes,
 * optionally followed by a nested Template. encode writes the name and then the attributes into a
 * scratch buffer to size the sequence header. It then appends the encoded template, if any, after
 * the sequence rather than inside it, so the template is not counted in the written length. The
 * constructor taking a string and a KMIPTemplate copies that template's attributes into a new
 * Template and appends a Name attribute built from the string.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.kmip.annotation.KMIPElement;
import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVOutputStream;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVType;
import com.dalberex.security.nae.KMIPAttributeNames;
import com.dalberex.security.nae.KMIPNameAttribute;
import com.dalberex.security.nae.KMIPTemplate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

@KMIPElement
public class TemplateAttribute extends TTLVStructure implements TTLVEncoder {

	KMIPNameAttribute nameAttribute = null;
	ArrayList<Attribute> attributes = new ArrayList<Attribute>();
	Template template = null;


	public TemplateAttribute() {
		setTag(TTLVTag.TagValues.TemplateAttribute);
	}

	/**
	 * Replaces the tag set by the constructor, so the same members encode under a different tag
	 * value.
	 */
	public void templateType(TTLVTag.TagValues tag) {
		setTag(tag);
	}


	public TemplateAttribute(KMIPNameAttribute na, ArrayList<Attribute> attrs) {
		this();
		nameAttribute = na;
		// The list is stored as given, not copied; encodeMembers tolerates a null list, but add
		// then throws NullPointerException.
		attributes = attrs;
	}

	public TemplateAttribute(String name) {
		this();
		nameAttribute = new KMIPNameAttribute(name);
	}

	

	public TemplateAttribute(String name, KMIPTemplate t) throws Exception {
		this();
		t.getAttributes();
		Attribute templateName = new Attribute();
		templateName.setAttributeName(new AttributeName(KMIPAttributeNames.KMIPAttribute.Name));
		AttributeValue av = new AttributeValue();
		// The name type is fixed to UninterpretedTextString and is added before the name value.
		av.add(new NameType(KMIPNameAttribute.NameTypes.UninterpretedTextString));
		av.add(new NameValue(name));
		templateName.setAttributeValue(av);
				
		template = new Template();

		for (Attribute attribute : t.getAttributes().attributes) {
			template.add(attribute);
		}
		// The generated name is added after all the copied attributes, so it is encoded last
		// within the template.
		template.add(templateName);
		
	}



	public void addName(KMIPNameAttribute n) {
		this.nameAttribute = n;		
	}
	
	public NameAttribute getName() {
		return nameAttribute;
	}

	public void add(Attribute attr) {
		attributes.add(attr);
	}

	public void add(TTLVEncoder t) {
		if (t == null)
			throw new NullPointerException("Payload item cannot be null");
		
		// A non-Attribute encoder fails this cast with ClassCastException.
		attributes.add((Attribute) t);
	}


	public ArrayList<Attribute> getAttributes() {
		return attributes;
	}

	@Override
	public byte[] encode() throws IOException {
		ByteArrayOutputStream memberBytes = encodeMembers();
  		this.ttlvStream.writeKMIPTag(getTag().getValue());
		this.ttlvStream.writeKMIPType(TTLVType.TTLVtypes.Sequence);
		this.ttlvStream.writeKMIPLength(memberBytes.toByteArray().length);
		this.ttlvStream.write(memberBytes.toByteArray());
		// The template bytes follow the sequence and are not included in the length written above.
		if (template != null)
			this.ttlvStream.write(template.encode());
		return this.ttlvByteStream.toByteArray();
	}

	private ByteArrayOutputStream encodeMembers() throws IOException {
		ByteArrayOutputStream memberBytes = new ByteArrayOutputStream();
		TTLVOutputStream ttlv = new TTLVOutputStream(memberBytes);
		// The name attribute, when present, always precedes the other attributes in the encoded
		// members.
		if (this.nameAttribute != null)
			ttlv.write(this.nameAttribute.encode());
		if (this.attributes != null) {
			for (Attribute attribute : this.attributes) {
				ttlv.write(attribute.encode());
			}
		}
		return memberBytes;
	}

}
