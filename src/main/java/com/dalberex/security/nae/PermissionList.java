/*
 * Converts each NAEPermission to a Permission once, at construction, then writes them in array
 * order between Permissions tags. An empty array yields only the two tags.
 */
package com.dalberex.security.nae;

import java.io.IOException;
import java.io.OutputStream;

class PermissionList {

	private Permission [] permissions;

	private static final byte [] startTag = DalberexProvider.toByteArray( "<Permissions>\n" );
	private static final byte [] endTag = DalberexProvider.toByteArray( "</Permissions>\n" );

	PermissionList( NAEPermission[] perms ) {
		permissions = new Permission[perms.length];
		for( int i = 0; i < permissions.length; i++ ) {
			permissions[ i ] = perms[ i ].toPermission();
		}
	}

	void writeTo( OutputStream os ) throws IOException {
		os.write( startTag );
		for( int i = 0; i < permissions.length; i++ ) 
			permissions[ i ].writeTo( os );
		os.write( endTag );
	}
}
