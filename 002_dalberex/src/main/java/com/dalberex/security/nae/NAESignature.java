/*
 * Signs and verifies data with RSA-based algorithms by streaming it to an NAE server over a
 * session connection, as a JCA SignatureSpi. An init method sets the operation type, then initKey
 * takes a connection and builds the operation list from that type and the subclass's algorithm.
 * The first update or final call sends the request header once. Later updates are buffered or
 * streamed. engineDoFinal then sends the remaining bytes, reads the server's answer, returns the
 * connection to its pool and clears the connection field, so the next call takes a fresh
 * connection. Each nested subclass only picks the algorithm.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.session.Connection;
import com.dalberex.internal.xml.InvalidServerResponseException;
import com.dalberex.internal.xml.XMLException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;

import javax.crypto.ShortBufferException;

/**
 * The generic NAESignature algorithm.
 */
public abstract class NAESignature extends SignatureSpi {
	/**
	 * Key set by the last init; its session supplies connections, and its name and version go into
	 * the request.
	 */
	NAEKey key;
	/**
	 * True once the request header has been sent on the current connection and the server has
	 * accepted it. It decides whether a re-init must abort the connection or can return it to the
	 * pool.
	 */
	private boolean headerSent;
	OperationName operationType;
	AlgorithmElement algorithm;
	Connection connection;
	OperationList operations;
	/**
	 * Update bytes are held here until 2048 of them are pending; then the whole block is sent
	 * behind a size prefix.
	 */
	private byte[] buffer = new byte[2048]; // never expand 
	/**
	 * Number of leading bytes of buffer not yet written to the connection.
	 */
	private int bufferedLength = 0;
	final static OperationName signOperationType = new OperationName("SIGN");
	final static OperationName verifyOperationType = new OperationName("SIGNV");
	
	private final static DalberexLogger logger = new DalberexLogger(
			"dalberex.security.nae.NAESignature");

	/**
	 * operationType must be set before initKey, because createOperations reads it when building
	 * the request.
	 */
	protected void engineInitSign(PrivateKey privateKey)
			throws InvalidKeyException, NAEException{
		if (!(privateKey instanceof NAEPrivateKey)) {
			logger.error("engineInitSign", "NAE private key expected");
			throw new InvalidKeyException("NAE private key expected");
		}
		operationType = signOperationType;
		try {
			initKey(privateKey);
		} catch (Exception e) {
			// Any failure from initKey is logged and rethrown wrapped in NAEException.
			logger.error("engineInitSign", "Init error. {}", e);
			throw new NAEException(e);
		}
	}

	/**
	 * The secure random value is not needed, will re-use the other methods
	 */
	protected void engineInitSign(PrivateKey privateKey,
			SecureRandom unnecessaryRandom) throws InvalidKeyException {
		this.engineInitSign(privateKey);
	}

	protected void engineInitVerify(PublicKey publicKey)
			throws InvalidKeyException, NAEException {
		if (!(publicKey instanceof NAEPublicKey)) {
			logger.error("engineInitVerify", "NAE public key expected");
			throw new InvalidKeyException("NAE public key expected");
		}
		operationType = verifyOperationType;
		try {
			initKey(publicKey);
		} catch (Exception e) {
			logger.error("engineInitVerify", "Init error. {} ", e);
			throw new NAEException(e);
		}
	}

	/**
	 * Throws InvalidKeyException on a null key or on one that also implements ChainedOperations,
	 * so neither reaches the server.
	 */
	private void initKey(Key inputKey) throws InvalidKeyException, IOException,
    XMLException, GeneralSecurityException {
		if (inputKey == null) {
			logger.error("initSelf", "Null key");//NLS
			throw new InvalidKeyException("Null key"); //NLS
    		}
    		if (inputKey instanceof ChainedOperations) {
    			logger.error("initSelf", "Sign Key expected");//NLS
    			throw new InvalidKeyException("Sign Key expected"); //NLS
    		}
    		if (inputKey instanceof NAEKey) {
    			// A connection left over from an earlier init is released first. If a header was
    			// already sent, the server is mid-request, so the connection is closed and freed
    			// as aborted. Otherwise it goes back to the pool normally.
    			if (connection != null) {
    				if (headerSent)
    					abortConnection();
    				else
    					NAESessionBase.freeConnectionImpl( key.getSession(), connection, false );
    			}
    			key = (NAEKey) inputKey;
                // A nonzero cluster synchronization delay selects a connection tied to the key
                // name rather than any connection of the session.
                if( Config.s_clusterSynchronizationDelay != 0 )
                    connection = NAESessionBase.getConnectionForKey( key.getSession(), key.getKeyName().getKeyName() );
                else
                    connection = NAESessionBase.getConnection(key.getSession());

    			// The operation list combines operationType, key name, key version and the
    			// subclass's algorithm, so all four must be set before this call.
    			operations = createOperations();
    			resetState(); // Clears headerSent
    		} else {
    			logger.error("initSelf", "An instance of NAEKey expected");
    			throw new InvalidKeyException("An instance of NAEKey expected"); //NLS
    		}
    	}

	private void resetState(){
		headerSent = false;
		bufferedLength = 0;
	}

	/**
	 * Scratch array reused by the one-byte update, so the single byte is passed through the
	 * array-based update.
	 */
	private byte[] singleByte = new byte[1];
	
	protected void engineUpdate(byte b) {
		singleByte[0] = b;
		this.engineUpdate(singleByte, 0, 1);
	}

	/**
	 * Small inputs are only copied into buffer. Once the buffered total reaches 2048, one size
	 * prefix covers all pending bytes, the buffer is topped up to 2048, and the rest of the input
	 * follows. Example: with 1000 bytes buffered and 3000 in, the size written is 4000, 1048 bytes
	 * fill the buffer, 2048 are written, then the remaining 1952.
	 */
	protected void engineUpdate(byte[] input, int inputOffset, int inputLen) {
		try {
			// The connection is cleared after each completed request, so the first update of a new
			// message takes a new one from the session.
			if (connection == null) {
				connection = NAESessionBase.getConnection(key.getSession());
			}
			logger.debug("engineUpdate", "Send request to NAE Server {}",// NLS
					connection.getIPAddress());
			OutputStream os = connection.getRawOutputStream();
			sendHeaderIfNeeded();
			// The test is strict: input that exactly fills the remaining space is sent now rather
			// than left in a full buffer.
			if (inputLen < 2048 - bufferedLength) {
				System.arraycopy(input, inputOffset, buffer, bufferedLength,
						inputLen);
				bufferedLength += inputLen;
				return;
			}
			XMLRequest.writeSize(os, inputLen + bufferedLength);
			int tmpLen = 2048 - bufferedLength;
			System.arraycopy(input, inputOffset, buffer, bufferedLength, tmpLen);
			inputLen -= tmpLen;
			inputOffset += tmpLen;
			os.write(buffer);
			bufferedLength = 0;
			if (inputLen > 0)
				os.write(input, inputOffset, inputLen);
			logger.info(
					"engineUpdate",//NLS
					"[{}] [-] [{}] [{}] [op={}] [{}] {}",
					connection.getLogString(),//NLS
					key.getSession() != null?key.getSession().getUser():""//NLS
					,new Long(connection.getConnectionID()),//NLS
					"CryptUpdate",//NLS
					key.getName(), "Success");//NLS
		} catch (Exception e) {
			logger.error("engineUpdate", "Read error. {}", e);
			// State is cleared and the connection aborted so a half-written request is not reused.
			resetState();
			abortConnection();
			String s = "";
			try {
				int available = connection.getInputStream().available();
				if (available > 0) {
					byte[] buf = new byte[available];
					connection.getInputStream().read(buf);
					s += (new String(buf));
				}
			} catch (Exception ioe) {
			}
			throw new NAEException("Read error\n" + s, e);
		}
	}
	
	/**
	 * Receive chunk for the server reply. Replies longer than 515 bytes are collected across
	 * several reads.
	 */
	private byte[] signBuffer = new byte[515];
	private final byte[] signResult = new byte[515];

	/**
	 * Signing runs into the 515-byte signResult array, and only the l bytes actually produced are
	 * copied out.
	 */
	protected byte[] engineSign() throws SignatureException {
		int l = engineSign(signResult, 0, signResult.length);
		byte[] result = new byte[l];
		System.arraycopy(signResult, 0, result, 0, l);
		return result;
	}

	/**
	 * Signing sends no trailing input, so the server returns the signature itself. A reply longer
	 * than len is rejected before outbuf is touched.
	 */
	protected int engineSign(byte[] outbuf, int offset, int len)
			throws SignatureException {
		byte[] tmp = engineDoFinal(null, 0, 0);
		if (tmp == null) {
			logger.error("engineSign", "NULL buffer"); //NLS
			throw new SignatureException("NULL buffer"); //NLS
		}
		if (tmp.length > len) {
			logger.error("engineSign", "Output buffer too short"); //NLS
			throw new SignatureException("Output buffer too short"); //NLS
		}
		System.arraycopy(tmp, 0, outbuf, offset, tmp.length);
		resetState();
		return tmp.length;
	}

	protected boolean engineVerify(byte[] s) throws SignatureException {
		return this.engineVerify(s, 0, s.length);
	}

	/**
	 * Only a reply of exactly one byte with value 1 counts as a valid signature. Any other reply
	 * returns false.
	 */
	protected boolean engineVerify(byte[] input, int offset, int len)
			throws SignatureException {
		logger.entry("engineVerify"); //NLS
		byte[] s = engineDoFinal(input, offset, len);
		if (s != null && s.length == 1 && s[0] == 1) {
			logger.exit("engineVerify"); //NLS
			return true;
		}
		logger.exit("engineVerify"); //NLS
		return false;
	}    

	private ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	/**
	 * input is null for signing and holds the signature for verifying. The call ends the request
	 * whether it succeeds or not: on success the connection is freed normally, and on any caught
	 * error it is aborted.
	 */
	protected byte[] engineDoFinal(byte[] input, int offset, int len)
			throws SignatureException {
		try {
			if (connection == null) {
				connection = NAESessionBase.getConnection(key.getSession());
			}
			logger.debug("engineDoFinal", "Send request to NAE Server {}",//NLS
					connection.getIPAddress());
			sendHeaderIfNeeded();
			OutputStream os = connection.getRawOutputStream();

			// A crypto message set on the session, if any, is written before the data.
			NAESessionInterface session = key.getSession();
			String msg = session.getCryptoMessage();
			if (msg != null) {
				XMLRequest.writeCryptoMessage(os, msg);
			}

			// For unversioned keys, pending data goes first, then the signature behind a send
			// marker and its own size. For versioned keys, the signature precedes the pending
			// data.
			if (!key.isVersioned()) {
				
				if( bufferedLength != 0 ){
					XMLRequest.writeSize( os, bufferedLength );
					os.write( buffer, 0, bufferedLength );
				}
				if (input != null) {
					XMLRequest.writeSend(os);
					XMLRequest.writeSize(os, len);
					os.write(input, offset, len);
				}				
			} else {
				if (input != null) {//For versioned keys, the input is sent as the IV.
				XMLRequest.writeIV(os,java.util.Arrays.copyOfRange(input, offset, offset + len));
				}
				if (bufferedLength != 0) {
					XMLRequest.writeSize(os, bufferedLength);
					os.write(buffer, 0, bufferedLength);
				}				
			}
			
			XMLRequest.writeDataEnd(os);
			os.flush();
			// Reads until processDataInternal returns 0, collecting each chunk in outputStream.
			// outputStream is reset first, so a reply from an earlier request cannot leak in.
			int count = 0, tmp = 1;
			outputStream.reset();
			try {
				while (tmp != 0) {
					tmp = connection.processDataInternal(signBuffer, count,
							signBuffer.length);
					if (tmp != 0) {
						outputStream.write(signBuffer, 0, tmp);
					}
				}
			} catch (ShortBufferException sbe) {
				throw new SignatureException(sbe.getMessage());
			}
			// An empty reply is treated as an invalid server response.
			if (outputStream.size() == 0)
				throw new InvalidServerResponseException(
						"Received invalid data section");
			byte[] result = outputStream.toByteArray();
			// A verify reply must be one byte long. engineVerify then checks its value.
			if (input != null && result.length != 1) {
				logger.error("engineDoFinal", "Invalid server response");
				throw new InvalidServerResponseException(
						"Invalid server response");
			}
			logger.info(
					"engineDoFinal",//NLS
					"[{}] [-] [{}] [{}] [op={}] [{}] {}",
					connection.getLogString(),//NLS
					key.getSession() != null?key.getSession().getUser():""//NLS
					,new Long(connection.getConnectionID()),//NLS
					"CryptFinal",//NLS
					key.getName(), "Success");//NLS
			// Releasing the connection and clearing the field means the next update or final call
			// starts a new request.
			NAESessionBase.freeConnectionImpl( key.getSession(), connection, false );
			resetState();
			connection = null;
			return result;
		} catch (GeneralSecurityException e) {
			logger.error("engineDoFinal", "Crypto Error. {}", e);
			abortConnection();

			SignatureException sException = new SignatureException(
                                                           e.getMessage());
			// The SignatureException keeps the original cause but not the wrapper exception
			// itself.
			if (e.getCause() != null) {
				sException.initCause(e.getCause());
			}
             
			throw sException;

		} catch (IOException e) {
			logger.error("engineDoFinal", "Read / Write error. {}", e); //NLS
			abortConnection();
			throw new NAEException(e);
		} catch (XMLException e) {
			logger.error("engineDoFinal", "XML error. {} ", e); //NLS
			abortConnection();
			throw new NAEException(e);
		}
	}

	/**
	 * The header and data-start marker are flushed, and the server's acknowledgement for this
	 * request ID is read before any data goes out. headerSent is set only after that succeeds, so
	 * a failed attempt is retried on the next call.
	 */
	private void sendHeaderIfNeeded() throws IOException, XMLException,
			GeneralSecurityException {
		if (headerSent)
			return;
		CryptoResponseProcessor processor = new CryptoResponseProcessor();
		long requestID = connection.nextRequestID();
		XMLRequest.writeCryptoRequestHeader(connection, requestID, operations,
				connection.getVersionString(),
				connection.getVersionPerRequest());
		XMLRequest.writeDataStart(connection.getOutputStream());
		connection.getOutputStream().flush();
		processor.processResponse(connection, Long.toString(requestID));
		logger.info(
				"sendHeaderIfNeeded",//NLS
				"[{}] [-] [{}] [{}] [op={}] [{}] {}",
				connection.getLogString(),//NLS
				key.getSession() != null?key.getSession().getUser():""//NLS
				,new Long(requestID),//NLS
				"CryptoOp",//NLS
				key.getName(), "Success");//NLS
		headerSent = true;
	}

	/**
	 * The connection is freed as aborted even when close throws. The IOException is dropped, and
	 * state is always reset.
	 */
	private void abortConnection() {
		try {
			if (connection != null) {
				try {
					connection.close();
				} finally {
					NAESessionBase.freeConnectionImpl( key.getSession(), connection, true );
				}
			}
		} catch (IOException ie) {
		} finally {
			resetState();
			connection = null;
		}
	}

	/**
	 * Builds a list holding one operation, of the type chosen at init, for the current key and
	 * algorithm.
	 */
	private OperationList createOperations() {
		OperationList ops = new OperationList();
		Operation op = new Operation(operationType, key.getKeyName(), key.getKeyV(), 
			false, algorithm, null, null, false);

		ops.add2(op);
		ops.finishAdd2();
		return ops;
	}

    /**
     * Instances refuse cloning, so the connection, buffers and header state are never shared
     * between two objects.
     */
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }    
    
	protected Object engineGetParameter(String param)
			throws InvalidParameterException {
		logger.error("engineGetParameter", "Algorithm has no parameters"); //NLS
		throw new UnsupportedOperationException("Algorithm has no parameters"); //NLS
	}

	protected void engineSetParameter(String param, Object value){
		logger.error("engineSetParameter", "Algorithm has no parameters"); //NLS
		throw new UnsupportedOperationException("This algorithm does not have parameters"); //NLS
	}

	/**
	 * Each subclass only sets algorithm in its constructor, and createOperations reads it at init
	 * time.
	 */
	public static class SHA1withRSA extends NAESignature {
		public SHA1withRSA(){ 
			algorithm = sha1WithRsaAlgorithm;
		}
	}
	public static class SHA256withRSA extends NAESignature {
		public SHA256withRSA(){ 
			algorithm = sha256WithRsaAlgorithm;
		}
	}
	public static class SHA384withRSA extends NAESignature {
		public SHA384withRSA(){ 
			algorithm = sha384WithRsaAlgorithm;
		}
	}
	public static class SHA512withRSA extends NAESignature {
		public SHA512withRSA(){ 
			algorithm = sha512WithRsaAlgorithm;
		}
	}
	
	public static class RSA extends NAESignature {
		public RSA(){ 
			algorithm = rsaAlgorithm; 
		}
	}
	
	private final static AlgorithmElement sha1WithRsaAlgorithm = 
			new AlgorithmElement("SHA1withRSA"); //NLS
	private final static AlgorithmElement sha256WithRsaAlgorithm = 
			new AlgorithmElement("SHA256withRSA"); //NLS
	private final static AlgorithmElement sha384WithRsaAlgorithm = 
			new AlgorithmElement("SHA384withRSA"); //NLS
	private final static AlgorithmElement sha512WithRsaAlgorithm = 
			new AlgorithmElement("SHA512withRSA"); //NLS
	
	private final static AlgorithmElement rsaAlgorithm = new AlgorithmElement("RSA"); //NLS
}
