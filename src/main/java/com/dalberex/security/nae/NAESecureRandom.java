package com.dalberex.security.nae;

import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.session.Connection;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * This class provides the random byte generation functionality from the NAE
 * Server.
 */
public class NAESecureRandom extends SecureRandomSpi {

	/**
	 * The NAE Session to be used for communication.
	 */
	protected NAESessionInterface session = null;

	private static final DalberexLogger log = 
		new DalberexLogger("dalberex.security.nae.NAESecureRandom");

	/**
	 * Default constructor. The session is left unset.
	 */
	public NAESecureRandom() {
	}

	/**
	 * Initialization constructor
	 * 
	 * @param session
	 *            The NAE Session
	 */
	public NAESecureRandom(NAESessionInterface session) {
		this.session = session;
	}

	/**
	 * Generates a user-specified number of random bytes.
	 * 
	 * @param bytes
	 *            the array to be filled in with random bytes.
	 */
	public void nextBytes(byte[] bytes) { 
		// This takes the same path as engineNextBytes, so every call asks the server.
		engineNextBytes(bytes); 
	}

	/**
	 * Returns the given number of seed bytes.
	 * 
	 * @param length
	 *            the number of seed bytes to generate.
	 * @return the seed bytes
	 */
	@Override
	protected byte[] engineGenerateSeed(int length) {
		byte[] result = new byte[length];
		engineNextBytes(result);
		return result;
	}

	/**
	 * Generates a user-specified number of random bytes.
	 * 
	 * @param bytes
	 *            the array to be filled in with random bytes.
	 */
	@Override
	protected void engineNextBytes(byte[] bytes) {
		// An empty request returns without opening a connection.
		if (bytes.length == 0) {
			return;
			}

		Connection conn = null;
		try {
			conn = NAESessionBase.getConnection(session);
		} catch (Exception ex) {
			log.error("engineNextBytes", "Cannot get connection. {}", ex);
			throw new NAEException(ex);
			}

		// Generate a request ID
		log.debug("engineNextBytes", "Send request to NAE Server {}", conn.getIPAddress());
		long requestID = conn.nextRequestID();

		// Write it to the pipe
		try {
			XMLRequest.writeRandGenRequest(conn, requestID, bytes.length,
					conn.getVersionString(), conn.getVersionPerRequest());
		} catch (IOException ex) {
			log.error("engineNextBytes", "Could not write rand gen request. {}", ex);
			// On any failure the connection is closed and freed with the error flag true. Only the
			// success path frees it with false.
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(null, conn, true);
			} catch (IOException ex2) {
				// ignore
			}
			NAEException.throwChainedException(
					"Could not write rand gen request", ex);
		}

		// Process the response
		try {
			RandGenResponseProcessor processor = new RandGenResponseProcessor();
			processor.processResponse(conn, Long.toString(requestID));
			// session may be null here, and the log then shows an empty user.
			log.info("engineNextBytes", "[{}] [-] [{}] [{}] [op={}] [{}] {}", 
					conn.getLogString(),
					session!=null?session.getUser():"",
					new Long(requestID),
					"Random","","Success" );   // op, resource, msg
		} catch (Exception ex) {
			log.error("engineNextBytes", "Could not process rand gen response. {}", ex);
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(null, conn, true);
			} catch (IOException ex2) {
				// ignore
			}
			throw new NAEException("Could not process rand gen response", ex);
		}

		// Process the data response
		int toRead = bytes.length;
		int offset = 0;
		try {
			// The server may return the data in pieces, and each read must yield between 1 and the
			// remaining count. For example, 32 bytes may arrive as 20 and then 12.
			while (offset < toRead) {
				int tmp = conn.processData(bytes, offset, toRead - offset);
				if (tmp <= 0 || tmp > toRead - offset) {
					log.error("engineNextBytes", "Invalid server response");
					// The handler below closes and frees the connection and rethrows it chained.
					throw new NAEException("Invalid server response");
				}
				offset += tmp;
			}

			// After the requested bytes, one more read must return 0, which confirms the server
			// sent nothing extra.
			if (conn.processData(singleByte, 0, 1) != 0) {
				log.error("engineNextBytes", "Invalid server response");
				throw new NAEException("Invalid server response");
			}
		} catch (Exception ex) {
			log.error("engineNextBytes", "Error in server data response. {}", ex);
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(null, conn, true);
			} catch (IOException ex2) {
				// ignore
			}
			NAEException.throwChainedException(
					"Error in server data response", ex);
		}

		// Free up the connection
		try {
			NAESessionBase.freeConnectionImpl(null, conn, false);
		} catch (IOException ex) {
			log.error("engineNextBytes", "Error in server data response. {}", ex);
			throw new NAEException("Error in server data response", ex);
		}

	}

	/**
	 * Only the count from the read is checked, never the contents, so one buffer serves every
	 * call.
	 */
	private static final byte[] singleByte = new byte[1];

	/**
	 * Sets the seed for this SecureRandom object. It does nothing.
	 * 
	 * @param seed
	 *            the given seed.
	 */
	@Override
	protected void engineSetSeed(byte[] seed) {
	}

	/** The "SHA1PRNG" object provided by the IBMJCE or SUN provider. */
	public static final class SHA1PRNG extends NAESecureRandom {

		private SecureRandom delegate = null;

		/**
		 * SHA1PRNG constructor
		 */
		public SHA1PRNG() {
			String jceProvider = null;

			// A VM whose java.vm.info or java.vm.vendor contains "IBM" uses the IBMJCE provider;
			// all others use SUN.
			if ((System.getProperty("java.vm.info") != null && System
					.getProperty("java.vm.info").indexOf("IBM") >= 0)
					|| (System.getProperty("java.vm.vendor") != null && System
							.getProperty("java.vm.vendor").indexOf("IBM") >= 0)) {
				jceProvider = "IBMJCE";
			} else {
				jceProvider = "SUN";
			}

			try {
				delegate = SecureRandom.getInstance("SHA1PRNG", jceProvider);
			} catch (Exception ex) {
				log.error("SHA1PRNG", "Cannot get SHA1PRNG from provider. {}", ex);
				throw new NAEException("Cannot get SHA1PRNG from provider " + jceProvider, ex);
			}
		}

		/**
		 * Generates a user-specified number of random bytes.
		 * 
		 * @param bytes
		 *            the array to be filled in with random bytes.
		 */
		@Override
		public void nextBytes(byte[] bytes) { 
			// Unlike the parent, this class generates bytes locally through delegate and never
			// contacts the server.
			engineNextBytes(bytes); 
		}

		/**
		 * Returns the given number of seed bytes.
		 * 
		 * @param length
		 *            the number of seed bytes to generate.
		 * @return the seed bytes
		 */
		@Override
		protected byte[] engineGenerateSeed(int length) {
			byte[] result = new byte[length];
			engineNextBytes(result);
			return result;
		}

		/**
		 * Generates a user-specified number of random bytes.
		 * 
		 * @param bytes
		 *            the array to be filled in with random bytes.
		 */
		@Override
		protected void engineNextBytes(byte[] bytes) {
			delegate.nextBytes(bytes);
		}

		/**
		 * Sets the seed for this SecureRandom object.
		 * 
		 * @param seed
		 *            the given seed.
		 */
		@Override
		protected void engineSetSeed(byte[] seed) {
			// Seeds pass to delegate, whereas the parent ignores them.
			delegate.setSeed(seed);
		}
	}
}
