/*
 * Collects operations in order, writes them between Operations tags, and compares or hashes them
 * as a group. add2 accepts operations until finishAdd2 sets finished, and finishAdd2 needs at
 * least one operation; later add2 calls throw IllegalStateException. Each change to the list or to
 * its last operation clears the cached hash.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.session.Connection;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

class OperationList {
    private ArrayList operations = new ArrayList(3);

    private byte [] encoded;

    volatile boolean finished = false;
    
    private int cachedHash = 0;
    /**
     * Compares the lists pairwise in order, so the same operations in another order are unequal.
     * hashCode, a plain sum, would still match: hashes 3 and 5 give 8 either way.
     */
    public boolean equalsOperations(OperationList other) {
        if (other == null)
            return false;
        if (this.operations.size() != other.operations.size())
            return false;
        Iterator it = this.operations.iterator();
        Iterator it2 = other.operations.iterator();
        while (it.hasNext()) {
            Operation op = (Operation) it.next();
            Operation op2 = (Operation) it2.next();
            if (op.equal(op2)) {
                continue;
            }
            return false;
        }
        return true;
    }
    

    public int hashCode() {
        // 0 marks no cached value, so a list whose hashes sum to 0 is recomputed on each call.
        if (cachedHash != 0)
            return cachedHash;
        if (operations.size() == 0)
            return 0;
        Iterator it = operations.iterator();
        int ret = 0;
        while(it.hasNext()) {
            Operation op = (Operation)it.next();
            ret += op.hashCode();
        }
        cachedHash = ret;
        return ret;
    }
    
	private static byte [] startTag = DalberexProvider.toByteArray( "<Operations>\n" );
	private static byte [] endTag = DalberexProvider.toByteArray( "</Operations>\n" );

	/**
	 * Output goes to the connection's stream, and each Operation writes itself through the
	 * connection between the two tags.
	 */
	void writeTo( Connection connection ) throws IOException {
		if (encoded == null)
		{
		    OutputStream os = connection.getOutputStream();
	        os.write( startTag );
	        Iterator it = operations.iterator();
	        while( it.hasNext() ) 
	            ((Operation) it.next()).writeTo( connection );
	        os.write( endTag );
		}
	}

	void add2( Operation op ) {
	    if ( finished )
	        throw new IllegalStateException( "Can not call add() after finishAdd()" );
	    cachedHash = 0;
		operations.add( op );
	}

	void finishAdd2() {
	    if ( operations.size() == 0 )
	        throw new IllegalStateException( "Can not call finish: empty operations" );
	    finished = true;
	}
	
	void finishLastOperation() {
	    if ( operations.size() > 0 ) {
	        ((Operation)operations.get(operations.size() - 1)).resetForSend();
	        cachedHash = 0;
	    }
	}
}
