/*
 * Holds an operation name as bytes, checked at construction, and writes it as an Operation
 * element.
 */
package com.dalberex.security.nae;

import java.io.IOException;
import java.io.OutputStream;

class OperationName extends ByteArrayValue {
	private static final byte [] startTag = DalberexProvider.toByteArray( "<Operation>" );
	private static final byte [] endTag = DalberexProvider.toByteArray ( "</Operation>\n" ); 

	public OperationName( String operationName)
	{
		if ( operationName == null )
			throw new IllegalArgumentException( "Null operation name" );
		
		setData( DalberexProvider.toByteArray(operationName) );
		
		// Length is checked on the converted bytes, not on the characters, so the limit of 256
		// applies to the byte count.
		if ( data.length == 0 ) {
			throw new IllegalArgumentException( "Empty operation name" );
		}
		if ( data.length > 256 ) {
			throw new IllegalArgumentException( "Operation name length exceeds 256" );
		}

	}

	public void writeTo( OutputStream os ) throws IOException {
		os.write( startTag );
		os.write( data );
		os.write( endTag );
	}	
}
