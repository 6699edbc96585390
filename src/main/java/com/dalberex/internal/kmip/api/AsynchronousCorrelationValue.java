package com.dalberex.internal.kmip.api;

import com.dalberex.internal.kmip.annotation.KMIPElement;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * The Asynchronous Correlation Value is a correlation value that is returned to the client in the response to an 
 * asynchronous request allowing it to be correlated with the asynchronous response when that response occurs.
 */
@KMIPElement
public class AsynchronousCorrelationValue extends TTLVStructure {
	
	/**
	 * Text value that matches an asynchronous response to its request. It is null until set by the
	 * constructor or setter.
	 */
	String correlationValue;
	
	public AsynchronousCorrelationValue(){
		setTag(TTLVTag.TagValues.AsynchronousCorrelationValue);
	}
	
	public AsynchronousCorrelationValue(String val){
		this();
		correlationValue = val;
	}
	
	public String getAsynchronousCorrelationValue(){
		return correlationValue;
	}
	
	@Override
	public String toString() {
		return correlationValue;
	}
	
	public void setAsynchronousCorrelationValue(String asynchronousCorrelationValue){
		this.correlationValue = asynchronousCorrelationValue;
	}
    
    /**
     * Declares encode without implementing TTLVEncoder, so it cannot be passed where a TTLVEncoder
     * is expected, such as Attribute.add.
     */
    public byte[] encode() throws IOException{
		ttlvStream.writeKMIPTag(this.getTag().getValue());
		ttlvStream.writeKMIPTextString(correlationValue);
		return ttlvByteStream.toByteArray();
	}	
}
