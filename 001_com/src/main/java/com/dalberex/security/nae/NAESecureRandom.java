/*
 * Supplies random bytes for the JCA SecureRandom service by requesting them from the NAE server.
 * engineNextBytes takes a connection, sends a random-generation request, and checks the response
 * header. It then reads exactly the requested number of bytes and confirms nothing follows them.
 * On a failure at any step the connection is closed and released with the error flag before the
 * exception is raised; on success it is released normally. The nested SHA1PRNG class instead
 * passes every call to a local JCE SHA1PRNG generator. In the server-backed class, seeding has no
 * effect.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.session.Connection;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * <code>NAESecureRandom</code> is an implementation of <code>SecureRandom</code> that 
 * generates random bytes on the server and returns them to the client.
 */
public class NAESecureRandom extends SecureRandomSpi {

	/**
	 * Null when the no-argument constructor is used; the value is passed unchanged to
	 * NAESessionBase.getConnection.
	 */
	protected NAESessionInterface session = null;
    private static final DalberexLogger logger = new DalberexLogger("dalberex.security.nae.NAESecureRandom");
    public NAESecureRandom() {}

    public NAESecureRandom(NAESessionInterface session) {
        this.session = session;
    }
    
    /**
     * Public shortcut so callers holding this SPI directly can fill a buffer without a
     * SecureRandom wrapper.
     */
    public void nextBytes(byte[] bytes) {
    	engineNextBytes(bytes);
    }

    /**
     * @see java.security.SecureRandomSpi#engineGenerateSeed(int).
     */
    @Override
    protected byte[] engineGenerateSeed(int i) {
    	// Seed bytes come from the same server request as ordinary random bytes. A request for 0
    	// bytes returns an empty array without using the network.
    	byte[] result = new byte[i];
    	engineNextBytes(result);
        return result;
    }

    /**
     * @see java.security.SecureRandomSpi#engineNextBytes(byte[]).
     */
    @Override
    protected void engineNextBytes(byte[] bytes) {
    	// An empty buffer returns before any connection is taken, so no request is sent.
    	if (bytes.length == 0) 
    		return;
    	
    	Connection conn = null;
    	try {
            conn = NAESessionBase.getConnection(this.session);
    	} 
    	catch (Exception e) {
    		logger.error("engineNextBytes", "Cannot get connection. {}", e);
            throw new NAEException(e);
    	}
    	logger.debug("engineNextBytes", "Send request to NAE Server " + conn.getIPAddress());
    	// The request ID is written with the request and then given, as a string, to the response
    	// processor to match the reply.
    	long requestID = conn.nextRequestID();

      	try {
      		XMLRequest.writeRandGenRequest(conn, requestID, bytes.length, conn.getVersionString(), conn.getVersionPerRequest());
      	} 
      	catch (IOException e) {
            logger.error("engineNextBytes","Could not write rand gen request. {}", e);
       		// The connection is closed before it is released with the error flag. Any IOException
       		// from the release is ignored so the original write failure is the one reported.
       		conn.close();
       		try {
           		NAESessionBase.freeConnectionImpl(null, conn, true);
            } catch (IOException e1) {
            }
       		NAEException.throwChainedException("Could not write rand gen request", e);
      	}
      	  	
      	try {
      		RandGenResponseProcessor processor = new RandGenResponseProcessor();
      		processor.processResponse(conn, Long.toString(requestID));
            logger.info("engineNextBytes", "[" + conn.getLogString() + "] [-] [" + new Long(requestID) + "] [op=Random] [] Success");
      	}
      	catch (Exception e) {
            logger.error("engineNextBytes","Could not process rand gen response. {}", e);
      		conn.close();
       		try {
           		NAESessionBase.freeConnectionImpl(null, conn, true);
            } catch (IOException e1) {
            }
       		throw new NAEException("Could not process rand gen response", e);
      	}
  	
      	int toRead = bytes.length;
      	int tmp, offset = 0;
      	try {
      	// processData may return fewer bytes than asked, so reading repeats until the buffer is
      	// full. Each call must return between 1 and the bytes still missing. For example, for 16
      	// bytes, replies of 10 then 6 move the offset 0 → 10 → 16, while a reply of 0 or 17 fails.
      	while (offset < toRead) {
      		tmp = conn.processData(bytes, offset, toRead - offset);
      		if (tmp <= 0 || tmp > (toRead - offset)){
                logger.error("engineNextBytes","Invalid server response");
       			throw new NAEException("Invalid server response");
      		}
      		offset += tmp;
      	}
      	
      	// One more read must return 0 to prove the server sent no bytes beyond those requested.
      	// oneByte is only a scratch target and its contents are never used.
      	if (conn.processData(oneByte, 0, 1) != 0){
            logger.error("engineNextBytes","Invalid server response");
       		throw new NAEException("Invalid server response");
      	}
      	}
      	catch (Exception e) {
            // This catch also receives the NAEExceptions thrown inside the loop, so they too are
            // chained under the "server data response" message.
            logger.error("engineNextBytes","Error in server data response. {}", e);
            conn.close();
       		try {
           		NAESessionBase.freeConnectionImpl(null, conn, true);
            } catch (IOException e1) {
            }
       		NAEException.throwChainedException("Error in server data response", e);
      	}
       	try{
       		// Release with the error flag false happens only after every byte has been read and
       		// checked.
       		NAESessionBase.freeConnectionImpl(null, conn, false);
       	}
       	catch(IOException e){
            logger.error("engineNextBytes","Error in server data response. {}", e);
            throw new NAEException("Error in server data response", e);
       	}
    }
    
    /**
     * Static and shared by all instances and threads; it only receives the end-of-data probe.
     */
    private static final byte[] oneByte = new byte[1];

    /**
     * @see java.security.SecureRandomSpi#engineSetSeed(byte[]).
     */
    @Override
    protected void engineSetSeed(byte[] seed) {}
	
    /**
     * <code>SHA1PRNG</code> delegates to the Sun or IBM implementation of the SHA1-based 
     * pseudo-random number generator.
     */
	public static final class SHA1PRNG extends NAESecureRandom {
    	/**
    	 * Every operation of this class goes to this JCE instance, so nothing reaches the server.
    	 */
    	private SecureRandom delegate = null;

    	/**
    	 * Create a new SecureRandom object that returns locally generated random numbers.
    	 */
        public SHA1PRNG() {
        	String jceProvider = null;
            // Uses the IBMJCE provider when either the VM info or the VM vendor property contains
            // "IBM", and the SUN provider otherwise.
            if ((System.getProperty("java.vm.info") != null && System.getProperty("java.vm.info").indexOf("IBM") >= 0) ||(System.getProperty("java.vm.vendor") != null && System.getProperty("java.vm.vendor").indexOf("IBM") >= 0)) {
                jceProvider = "IBMJCE";
            } else {
                jceProvider = "SUN";
            }    
            try {
            	delegate = SecureRandom.getInstance("SHA1PRNG", jceProvider);
            }
            catch (Exception e) {
            	// A missing algorithm or provider surfaces as an unchecked NAEException thrown
            	// from the constructor.
            	throw new NAEException(e);
            }
        }
        
        @Override
        public void nextBytes(byte[] bytes) {
        	engineNextBytes(bytes);
        }

        /**
         * @see java.security.SecureRandomSpi#engineGenerateSeed(int).
         */
        @Override
        protected byte[] engineGenerateSeed(int i) {
        	byte[] result = new byte[i];
        	engineNextBytes(result);
            return result;
        }

        /**
         * @see java.security.SecureRandomSpi#engineNextBytes(byte[]).
         */
        @Override
        protected void engineNextBytes(byte[] bytes) {
        	delegate.nextBytes(bytes);
        }

        /**
         * @see java.security.SecureRandomSpi#engineSetSeed(byte[]).
         */
        @Override
        protected void engineSetSeed(byte[] seed) {
        	// Unlike the server-backed class, the seed is passed on to the delegate generator.
        	delegate.setSeed(seed);
        }                
	}
}
