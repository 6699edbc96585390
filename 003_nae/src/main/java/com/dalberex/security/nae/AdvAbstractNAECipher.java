/*
 * Runs Cipher operations with keys held by a key server, either locally through a JCE or FIPS
 * cipher built from a cached key, or remotely by streaming data to the server over a pooled
 * connection. engineUpdate and the five-argument engineDoFinal hand the work to the CipherState
 * held in the CipherContext; the other methods here supply the local finals, remote streaming and
 * one-shot requests, bulk requests and initialisation. The CipherContext is the shared state: key,
 * opmode, IV and spec, connection, a 4096-byte send buffer with sent and read counters, and batch
 * and header flags. A remote request follows a fixed order: obtainConnection, setupConnection,
 * sendHeaderIfNeeded, the data elements, then freeing the connection and resetConnectionState.
 * Versioned keys carry a 3-byte version header, which encryption writes in front of the ciphertext
 * or into an external-version spec and decryption reads back.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.cache.ImmutableNAEKey;
import com.dalberex.internal.config.Config;
import com.dalberex.internal.enums.CipherState;
import com.dalberex.internal.enums.NAEXmlFeaturesCollection;
import com.dalberex.internal.fips.FipsException;
import com.dalberex.internal.fips.FipsUtility;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.ilc.DalberexUtils;
import com.dalberex.internal.session.AbstractLoadBalancer;
import com.dalberex.internal.session.Connection;
import com.dalberex.internal.session.Session;
import com.dalberex.internal.xml.FatalErrorFromServerException;
import com.dalberex.internal.xml.InvalidServerResponseException;
import com.dalberex.internal.xml.XMLException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * This is the base class for all NAE algorithm implementations. It contains all of the shared logic,
 * and some of the core JCE methods.
 * 
 */
public abstract class AdvAbstractNAECipher extends AbstractNAECipher {
	/**
	 * Holds all per-engine state: key, opmode, spec, connection, send buffer, counters and batch
	 * and header flags. equals and hashCode compare it, and the CipherState machine runs on it.
	 */
	CipherContext context;
	/**
	 * Written here only by c(byte[]), which stores the caller's array reference without copying
	 * it.
	 */
	protected byte[] authTagByte;
	/**
	 * Starts at -1, which matches no Cipher mode constant; the opmode this class actually reads is
	 * context.get_opmode().
	 */
	protected int _opmode = -1;
	/**
	 * IV slot behind get_iv and set_iv. clearSpecParameters nulls it through context.get_spi(),
	 * which the constructor points at this engine.
	 */
	byte[] ivBytes = null;
	/**
	 * Additional authenticated data slot; clearSpecParameters nulls it before each bulk operation,
	 * so one call's AAD does not carry into the next.
	 */
	private byte[] aadBytes;

	@Override
	public byte[] getAad() {
		return aadBytes;
	}

	@Override
	public void setAad(byte[] aad) {
		this.aadBytes = aad;
	}

	/**
	 * Runs during field initialisation, before the constructor body. Here createBulkOperation
	 * returns null; init() later stores its own instance on the context, and getDefaultSpec and
	 * the three-argument doFinalBulk read that one.
	 */
	protected final BulkOperation bulkOperation = createBulkOperation();

	private static final DalberexLogger logger = new DalberexLogger(
			"dalberex.security.nae.AdvAbstractNAECipher");

	// simple class names of the supported parameter specs
	public static final String NAEIVANDTWAEKDATAPARAMETER = "NAEIvAndTweakDataParameter";
	/**
	 * These are compared with getClass().getSimpleName() in the spec switches below, so a subclass
	 * of a listed spec type has a different simple name and takes the default branch.
	 */
	public static final String GCMPARAMETERSPEC = "GCMParameterSpec";
	public static final String IVPARAMETERSPEC = "IvParameterSpec";
	public static final String FPEPARAMETERANDFORMATSPEC = "FPEParameterAndFormatSpec";
	public static final String NAEIVPARAMETERSPEC = "NAEIvParameterSpec";

	@Override
	public byte[] get_iv() {
		return ivBytes;
	}

	@Override
	public void set_iv(byte[] _iv) {
		this.ivBytes = _iv;
	}

	/**
	 * Hex-encoded IV bytes; clearSpecParameters nulls it together with the raw IV.
	 */
	byte[] hexIvBytes = null;

	@Override
	public byte[] get_hexiv() {
		return hexIvBytes;
	}

	@Override
	public void set_hexiv(byte[] _hexiv) {
		this.hexIvBytes = _hexiv;
	}

	/**
	 * Package-private, so engines are built only from this package. Each engine gets its own
	 * CipherContext that starts in the NONE state and refers back to this engine as its spi.
	 */
	AdvAbstractNAECipher(AlgorithmName algName) {
		super(algName);
		context = new CipherContext();
		context.set_algName(algName);
		// NONE is an inner class of CipherState, so an outer CipherState instance is made just to
		// construct it.
		context.setState(new CipherState().new NONE());
		context.set_spi(this);
	}

	/**
	 * Implement wrap as a key export operation
	 * 
	 * @param keyToBeWrapped
	 *            the key to be wrapped
	 */
	@Override
	protected byte[] engineWrap(Key keyToBeWrapped) {
		Connection conn;
		// The session comes from the wrapping key in the context, so an init with a key must have
		// run before wrap is called.
		NAESessionInterface session = context.get_key().getSession();

		// figure out the key being wrapped's name
		NAEKey nk = (NAEKey) keyToBeWrapped;
		q naek = nk.b();
		q key = naek;

		// get a connection on which we're going to send the request
		try {
			// A nonzero cluster synchronization delay picks the connection using a value taken
			// from the wrapped key; otherwise any pooled connection of the session is used. Any
			// failure here is rethrown as NAEException.
			if (Config.s_clusterSynchronizationDelay != 0)
				conn = NAESessionBase.getConnection(session, key.b());
			else
				conn = NAESessionBase.getConnection(session);
		} catch (Exception e) {
			throw new NAEException(e);
		}

		// The wrapping key's type is checked only after a connection is held. The rejection path
		// therefore hands the connection back with the flag false, unlike the write and read
		// failures below, which close it and pass true.
		if (!(context.get_key() instanceof NAEPublicKey)
				&& !(context.get_key() instanceof NAESecretKey)) {
			logger.error("engineWrap",
					"Wrapping key must be an NAEPublic or NAESecret Key");
			try {
				NAESessionBase.freeConnectionImpl(session, conn, false);
			} catch (IOException eIO) {
				// could not release the connection, it doesn't matter
			}
			throw new NAEException(
					"Wrapping key must be an NAEPublic or NAESecret Key");
		}

		// generate a request ID number to use in the transaction
		long requestID = conn.nextRequestID();

		// Public-key wrapping sends the exported public key with the PKCS1v1.5 scheme and the
		// wrapped key's version. The nested conditionals pass the wrap format from an
		// NAEParameterSpec, or null when there is no spec or no format.
		if (context.get_key() instanceof NAEPublicKey) {
			int versionRequested = ((NAEKey) keyToBeWrapped).getV();

			byte[] wrapKeyData = ((NAEPublicKey) context.get_key()).export();

			try {
				XMLRequest.writeKeyWrapRequest(
						conn,
						requestID,
						key,
						"PKCS1v1.5",
						conn.getVersionString(),
						conn.getVersionPerRequest(),
						wrapKeyData,
						versionRequested,
						context.get_paramSpec() != null ? (((NAEParameterSpec) context.get_paramSpec())
								.getWrapFormat() != null ? ((NAEParameterSpec) context.get_paramSpec())
								.getWrapFormat().toString() : null) : null);
			} catch (IOException e) {
				// After a failed write the stream is in an unknown position, so the connection is
				// closed and released as broken rather than reused; a failed release is ignored.
				conn.close();
				try {
					NAESessionBase.freeConnectionImpl(session, conn, true);
				} catch (IOException eIO) {
					// could not kill the connection, it doesn't matter
				}
				throw new NAEException("Could not write key wrap request", e);
			} finally {
				// Drops the local reference to the exported public key data whether or not the
				// write succeeded.
				wrapKeyData = null;
			}
		} else if (context.get_key() instanceof NAESecretKey) {
			try {
				// When the key being wrapped is itself an NAESecretKey, the wrap format is passed
				// as null; any other key type gets the format from an NAEParameterSpec when one is
				// set.
				if (keyToBeWrapped instanceof NAESecretKey) {
					XMLRequest.writeKeyWrapRequestUsingAES(conn, requestID,
							context.get_key().b(), conn.getVersionString(),
							conn.getVersionPerRequest(), (NAEKey) keyToBeWrapped, null);
				} else {
					XMLRequest.writeKeyWrapRequestUsingAES(conn, requestID,
							context.get_key().b(), conn.getVersionString(),
							conn.getVersionPerRequest(), (NAEKey) keyToBeWrapped,
							context.get_paramSpec() != null ? (((NAEParameterSpec) context.get_paramSpec())
									.getWrapFormat() != null ? ((NAEParameterSpec) context.get_paramSpec())
									.getWrapFormat().toString() : null) : null);
				}
			} catch (IOException e) {
				conn.close();
				try {
					NAESessionBase.freeConnectionImpl(session, conn, true);
				} catch (IOException eIO) {
					// could not kill the connection, it doesn't matter
				}
				throw new NAEException("Could not write key wrap request", e);
			}

		}

		// read the key data from the response
		byte[] output = null;
		try {

			k processor = new k();

			processor.processResponse(conn, Long.toString(requestID));
			logger.info("engineWrap", "[" + conn.getLogString() + "] [-] ["
					+ new Long(requestID) + "] [op=KeyExport] [" + key.b()
					+ "] Success");

			byte[] b1;
			// Each string in the processor's array is Base64-decoded and placed at i times its own
			// decoded length. The result buffer is sized from the first chunk, so every chunk must
			// decode to the same length: three 16-byte chunks give 48 bytes, laid out at 0, 16 and
			// 32.
			for (int i = 0; i < processor.c.length; i++) {
				b1 = processor.c[i].c.getBytes();
				byte[] b2 = Base64.decode(b1, 0, b1.length);
				if (output == null) {
					output = new byte[b2.length * processor.c.length];
				}
				System.arraycopy(b2, 0, output, i * b2.length, b2.length);
			}

		} catch (Exception e) {
			// Any failure while reading or decoding the reply closes the connection and releases
			// it as broken before NAEException is thrown.
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(session, conn, true);
			} catch (IOException eIO) {
				// could not kill the connection, it doesn't matter
			}
			throw new NAEException("Could not process key wrap response", e);
		}

		try {
			// On success the connection goes back to the pool unbroken. A failed release is
			// ignored because the wrapped bytes are already in hand.
			NAESessionBase.freeConnectionImpl(session, conn, false);
		} catch (IOException eIO) {
			// could not release the connection, it doesn't matter
		}

		// Null when the reply held no chunks, since the buffer is only created on the first one.
		return output;
	}

	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
			int wrappedKeyType) {
		// Unwrap is refused whatever the arguments: the call is logged and
		// UnsupportedOperationException is thrown.
		logger.error("engineUnwrap", "KeyUnwrap operation is not supported");
		throw new UnsupportedOperationException("Operation is not supported");
	}

	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		// ChainedOperations keys are checked first and give 0 even if they are also NAEKeys. An
		// NAEKey reports its own size, any other key is rejected, and an InvalidParameterException
		// during the size lookup is only logged, so the result stays 0.
		int keySize = 0;
		logKeyDebugInfo(key);
		if (key instanceof ChainedOperations) {
			return keySize;
		}
		if (key instanceof NAEKey) {
			try {
				keySize = ((NAEKey) key).getKeySize();
			} catch (InvalidParameterException ex) {
				logger.error("engineGetKeySize", "Connection error while getting size" +
						ex.getMessage());
			}
		} else {
			logger.error("engineGetKeySize", "This key is not an NAE key");
			throw new InvalidKeyException("This key is not an NAE key");
		}
		return keySize;
	}

	/**
	 * Debug-only diagnostics for keys that are not recognised as NAEKey. It logs the runtime
	 * class, the hash of the class object and the context class loader chain, so two copies of the
	 * class from different loaders can be told apart.
	 */
	private void logKeyDebugInfo(Key key) {
		if (key != null && logger.isDebugEnabled()) {
			logger.debug("debugInformmation",
					"engineGetKeySize : Object Type Recieved: "
							+ (key.getClass().getName() +
									"  | expected key was NAEKey"));
			logger.debug("debugInformmation",
					"engineGetKeySize : Class id of NAEKey class: "
							+ key.getClass().hashCode());
			ClassLoader naeClassLoader = Thread.currentThread().getContextClassLoader();
			boolean first = true;
			// Walks up the loader chain, printing the starting loader once and then each parent; a
			// starting loader with no parent prints nothing.
			while (naeClassLoader != null && naeClassLoader.getParent() != null) {
				if (first)
					logger.debug("debugInformmation", "ClassLoader : "
							+ naeClassLoader);
				logger.debug("debugInformmation", "Parent " + naeClassLoader.getParent());
				naeClassLoader = naeClassLoader.getParent();
				first = false;
			}
		}
	}

	public CipherContext getContext() {
		return context;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (o instanceof AdvAbstractNAECipher) {
			AdvAbstractNAECipher c = (AdvAbstractNAECipher) o;
			if (c.getContext() == null) {
				return false;
			}
			return c.getContext().equals(this.context);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Matches equals, since both use the context.
		return context.hashCode();
	}

	@Override
	public HashKey hashKey() {
		// Returns the HashKey that initRemoteCipher builds from opmode, key, chained operations,
		// column id, algorithm and IV.
		return context.get_hashKey();
	}

	@Override
	protected byte[] engineGetIV() {
		// Chained operations expose no IV. Otherwise a clone is returned, so callers cannot change
		// the context's IV array through it.
		if (context.get_chainedOperations() != null) {
			return null;
		}
		if (context.get_iv() == null) {
			return null;
		}
		return (byte[]) context.get_iv().clone();
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		// Null for chained operations; otherwise the context's AlgorithmParameters object is
		// returned as is, without copying.
		if (context.get_chainedOperations() != null) {
			return null;
		}
		return context.get_params();
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		// Only a local JCE cipher can compute the size; without one the call throws
		// UnsupportedOperationException. The call is synchronized on the key's session, the same
		// lock the FIPS setup in initLocalCipherByIv takes.
		if (context.getLocalCipher() != null) {
			int outputSize;
			synchronized (context.get_key().getSession()) {
				outputSize = context.getLocalCipher().getOutputSize(inputLen);
			}

			return outputSize;
		} else {
			throw new UnsupportedOperationException("Operation not supported");

		}
	}

	/**
	 * Local final step. In FIPS mode only algorithm names starting with AES are allowed and the
	 * FIPS utility does the work; otherwise the local JCE cipher's doFinal writes at outputOffset.
	 * Either way the byte count is returned, and checked JCE and FIPS errors become NAEException.
	 */
	protected int cryptoOperation_final(byte[] ciphertext, int offset, int inputLen,
			byte[] output,
			int outputOffset) {
		int ret = 0;

		try {
			if (Config.s_fipsMode) {
				if (!context.get_algName().getName().startsWith("AES")) {
					logger.error("engineUpdate", "Local encryption failed with FIPS provider. "
							+ context.get_algName().getName() + " algorithm is not supported in FIPS mode.");
					throw new NAEException("Local encryption failed with FIPS provider. "
							+ context.get_algName().getName() + " algorithm is not supported in FIPS mode.");
				}
				ret = context.getFu().crypto_final(ciphertext, offset, inputLen, output,
						outputOffset);
			} else
				ret = context.getLocalCipher().doFinal(ciphertext, offset, inputLen, output,
						outputOffset);
		} catch (FipsException e) {
			logger.error("engineDoFinal", "Local encryption failed with FIPS provider. {}", e);
			throw new NAEException(e);
		} catch (ShortBufferException e) {
			logger.error("engineDoFinal", "Local encryption failed . {}", e);
			throw new NAEException(e);
		} catch (IllegalBlockSizeException e) {
			logger.error("engineDoFinal", "Local encryption failed. {}", e);
			throw new NAEException(e);
		} catch (BadPaddingException e) {
			logger.error("engineDoFinal", "Local encryption failed . {}", e);
			throw new NAEException(e);
		} finally {
			// The header-read flag is cleared on every exit, success or failure, so the next
			// decrypt through engineDoFinal reads a version header again.
			context.setHeaderRead(false);
		}
		return ret;
	}

	@Override
	abstract void a(int opmode, Key key, AlgorithmParameterSpec params)
			throws InvalidAlgorithmParameterException,
			InvalidKeyException;

	abstract void setSpecForlocal();

	@Override
	protected void obtainConnection() throws IOException, XMLException,
			GeneralSecurityException {
		logger.entry("obtainConnection");

		boolean connectionSucceeded = false;

		do {
			if (context.get_chainedOperations() != null) {
				context.set_connection(NAESessionBase.a(
						context.get_chainedOperations().b(), this));
			} else if (Config.s_clusterSynchronizationDelay != 0) {
				context.set_connection(NAESessionBase.a(
						context.get_key().getSession(), this, b(context.get_key())));
			}

			else {
				context.set_connection(NAESessionBase.a(
						context.get_key().getSession(), this));
			}

			// configure the connection; on failure drop it and try again
			try {
				setupConnection();
				connectionSucceeded = true;
			} catch (IOException e) {
				logger.warn("obtainConnection",
						"Failed to get NAE Connection, retrying: {}", e);
				resetConnectionState();
				cleanBadConnection();
				connectionSucceeded = false;
			}

		} while (!connectionSucceeded);

		logger.exit("obtainConnection");
	}

	@Override
	protected void resetConnectionState() {
		if (logger.isInfoEnabled())
			logger.entry("resetConnectionState", "resetConnectionState");

		if (!context.is_sentHeader()) {
			context.set_sentHeader(false);
		}
		context.set_updateCalled(false);
		context.set_sendBufferCount(0);
		context.set_sentBytes(0);
		context.set_readBytes(0);
		a();
		if (logger.isInfoEnabled())
			logger.exit("resetConnectionState");
	}

	@Override
	BulkOperation createBulkOperation() {
		return null;
	}

	@Override
	abstract void a();

	@Override
	protected void setupConnection() throws IOException {
		logger.entry("setupConnection");
		// get the Cipher that is current attached to the connection we're going
		// to use
		Object prevCipher = context.get_connection().getCipher();
		logger.debug("setupConnection", "setupConnection "
				+ "_sendingBatched " + context.is_sendingBatched()
				+ " _connection.getBatch() "
				+ context.get_connection().getBatch());
		// if we are not preparing to use a batch, but the connection is already
		// in batch mode
		// we need to change it to indicate that we are using batch mode
		if (!context.is_sendingBatched()
				&& context.get_connection().getBatch()) {
			logger.debug("setupConnection",
					"setupConnection set sentHeder to true");
			// Adopting the batch marks the header as already sent and a data start as due, so
			// sendHeaderIfNeeded writes only a data start and the IV.
			context.set_sendingBatched(true);
			context.set_sentHeader(true);
			context.set_needDataStart(true);
		}

		// if this is a disconnected search or
		// we are not currently sending batched or
		// we are not the previous cipher using this connection
		// we need to do an end of batch
		if (context.is_disearch() || !context.is_sendingBatched()
				|| !equals(prevCipher)) {
			// set the attached cipher for the connection to be this cipher
			context.get_connection().setCipher(this);

			// if this connection is still in batch mode, end the batch
			if (context.get_connection().getBatch()) {
				// The batch end is written before the connection leaves batch mode, so the
				// previous batch is terminated on the wire before any new header goes out.
				XMLRequest.writeBatchEnd(context.get_connection().getOutputStream());
				context.get_connection().setBatch(false);
			}

			// if we were sending batched
			// the batch has already been ended
			if (context.is_sendingBatched()) {
				context.set_sendingBatched(false);
				// Clearing sentHeader makes the next sendHeaderIfNeeded write a full request
				// header on this connection.
				context.set_sentHeader(false);
			}

			// batch if the connection supports it and this is not a chained
			// operation
			if (context.get_connection().supportsBatch()
					&& context.get_chainedOperations() == null) {
				// Chained operations are never batched, even on a connection that supports
				// batching.
				context.set_sendingBatched(true);
			} else {
				context.set_sendingBatched(false);
			}
		}

		logger.exit("setupConnection");
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
			throws IllegalStateException {
		if (logger.isInfoEnabled())
			logger.entry("engineUpdate");

		try {

			byte[] tmp = new byte[engineGetOutputSize(inputLen)];
			int result = 0;
			try {
				result = engineUpdate(input, inputOffset, inputLen, tmp, 0);
			} catch (ShortBufferException e) {
				logger.error("engineUpdate", "Short output buffer: {}", e);
				throw new IllegalStateException(e.getMessage());
			}
			// Zero means the input was buffered rather than processed; for example, remoteUpdate
			// returns 0 while its send buffer still has room.
			if (result <= 0) {
				return null;
			}
			byte[] retBuf = new byte[result];
			System.arraycopy(tmp, 0, retBuf, 0, result);
			if (logger.isInfoEnabled())
				logger.exit("engineUpdate: " + result);
			return retBuf;
		} catch (Exception e1) {
			throw new NAEException(e1);
		}
	}

	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException,
			IllegalStateException {

		try {

			if (logger.isInfoEnabled()) {
				logger.entry("engineUpdate");
			}

			if (logger.isDebugEnabled()) {
				if (context.get_key() != null) {
					logger.debug("engineUpdate", "...................engineUpdate2................."
							+ context.get_key().currentOperation + " version: " + context.get_key().getKeyVersion());
				}
				logger.debug("engineUpdate", "param input.length = "
						+ (input == null ? -1 : input.length));
				logger.debug("engineUpdate", "param inputOffset = " + inputOffset);
				logger.debug("engineUpdate", "param inputLen = " + inputLen);
				logger.debug("engineUpdate", "param output.length = "
						+ (output == null ? -1 : output.length));
				logger.debug("engineUpdate", "param outputOffset =" + outputOffset);
				logger.debug("engineUpdate", "at start _sendBufferCount = "
						+ context.get_sendBufferCount());
				logger.debug("engineUpdate", "at start _sentBytes = "
						+ context.get_sentBytes());
			}

			if (isKeyCacheEnabled() && isLocalCipherExpired()) {
				this.context.getState().doCipherExpired(context);
			}

			int initialInputLen = inputLen;
			// 2 is Cipher.DECRYPT_MODE.
			if (context.get_opmode() == 2) // decrypt
				this.context.getState().doValidateVersionInit(initialInputLen, input, inputOffset,
						context);
			this.context.getState().doUpdate(input, inputOffset, initialInputLen, output,
					outputOffset, context);
		} catch (Exception e) {
			throw new NAEException(e);
		}

		return context.getOutputSize();
	}

	@Override
	public void engineInit(int opmode, Key key, SecureRandom random)
			throws InvalidKeyException {
		try {
			engineInit(opmode, key, (AlgorithmParameters) null, random);
		} catch (InvalidAlgorithmParameterException e) {
			logger.error("engineInit", "InvalidAlgorithmParameter: {}", e);
			InvalidKeyException ikException = new InvalidKeyException(e.getMessage());
			if (e.getCause() != null) {
				ikException.initCause(e.getCause());
			}
			throw ikException;
		}
	}

	@Override
	public void engineInit(int opmode, Key key, AlgorithmParameters params,
			SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException {

		if (logger.isInfoEnabled())
			logger.entry("engineInit");

		AlgorithmParameterSpec spec = null;
		try {
			if (params != null) {
				// The parameters must be expressible as an IvParameterSpec; any other parameter
				// type fails here and is converted by the catch below.
				spec = params.getParameterSpec(IvParameterSpec.class);
				if (spec == null)
					throw new InvalidAlgorithmParameterException("Invalid algorithm parameter");
			}
			engineInit(opmode, key, spec, random);
		} catch (Exception e) {
			logger.error("engineInit", "Null algorithm parameters: {}", e);
			InvalidAlgorithmParameterException iapException = new InvalidAlgorithmParameterException(e.getMessage());
			if (e.getCause() != null) {
				iapException.initCause(e.getCause());
			}
			throw iapException;
		}
		logger.exit("engineInit");
	}

	@Override
	public void engineInitDI(int opmode, Key key, SecureRandom random, String instanceID, byte[] hash)
			throws InvalidKeyException {
		context.set_disearch(true);
		context.set_macHash(hash);
		context.set_insId(instanceID);
		logger.debug("engineInitDI", "Reset the bUpdateInit to false");
		try {
			engineInitDI(opmode, key, (AlgorithmParameters) null, random, instanceID, hash);
		} catch (InvalidAlgorithmParameterException e) {
			logger.error("engineInitDI", "InvalidAlgorithmParameter: ", e);
			InvalidKeyException ikException = new InvalidKeyException(e.getMessage());
			if (e.getCause() != null) {
				ikException.initCause(e.getCause());
			}
			throw ikException;
		}

	}

	@Override
	public void engineInitDI(int opmode, Key key, AlgorithmParameters params,
			SecureRandom random, String instanceID, byte[] hash) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		logger.entry("engineInitDI");

		AlgorithmParameterSpec spec = null;
		try {
			if (params != null) {
				spec = params.getParameterSpec(IvParameterSpec.class);
				if (spec == null) {
					logger.error("engineInitDI", "Null algorithm parameters.");
					throw new InvalidAlgorithmParameterException("Invalid algorithm parameter");
				}
			}
			context.set_disearch(true);
			context.set_macHash(hash);
			context.set_insId(instanceID);
			engineInitDI(opmode, key, spec, random, instanceID, hash);
		} catch (InvalidParameterSpecException e) {
			logger.error("engineInitDI", "Null algorithm parameters: {}", e);
			InvalidAlgorithmParameterException iapException = new InvalidAlgorithmParameterException(e.getMessage());
			if (e.getCause() != null) {
				iapException.initCause(e.getCause());
			}
			throw iapException;
		}
		logger.exit("engineInitDI");
	}

	@Override
	public void engineInitDI(int opmode, Key key, AlgorithmParameterSpec params,
			SecureRandom random, String instanceID, byte[] hash)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
			NAEException {
		try {

			context.set_disearch(true);
			context.set_macHash(hash);
			context.set_insId(instanceID);

			CipherValidator validator = new CipherValidator(this.context);
			validator.a(params);
			validator.b(params);
			validator.a(opmode, key);

			validator.a(opmode, key, random);
			validator.a();
			this.context.getState().doInit(context);

		} catch (InvalidParameterSpecException e) {
			throw new NAEException(e);
		} catch (Exception e) {
			throw new NAEException(e);
		}
	}

	@Override
	public void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
			SecureRandom random) throws InvalidAlgorithmParameterException,
			InvalidKeyException, NAEException {

		if (key != null) {
			if (((NAEKey) key).getSession() != null) {
				context.setSession(((NAESession) ((NAEKey) key)
						.getSession()));
			}
		}
		CipherValidator validator = new CipherValidator(this.context);
		try {
			validator.a(params);
			validator.b(params);

			validator.a(opmode, key);

			validator.a(opmode, key, random);
		} catch (InvalidParameterSpecException ex) {
			throw new NAEException(ex);
		}
		try {
			this.context.getState().doInit(context);
			// The last validator step runs only when key caching is off.
			if (!isKeyCacheEnabled()) {
				validator.a();
			}
		} catch (NAEException ex) {
			// An NAEException from init is only logged when the context has a database column id,
			// which initRemoteCipher takes from an NAEIvAndDbColumnIdParameterSpec. Without a
			// column id the exception propagates.
			if ((this.context.get_dbColumnId()) == null) {
				throw ex;
			}
			logger.error("engineInit: Consuming error for replacement ", ex.getMessage());
		}

	}

	@Override
	synchronized void a(FipsUtility fu, NAESessionInterface naeSession) throws FipsException {
		if (!naeSession.isFipsInit()) {
			naeSession.fipsInit();
			fu.initFips();
		}
	}

	@Override
	protected byte[] generateDefaultIvFromKey() {
		byte[] iv = null;
		if (context.get_key() != null && context.get_key().getDefaultIV() != null) {
			iv = DalberexProvider.hex2ByteArray(context.get_key().getDefaultIV());
		}
		return iv;
	}

	/**
	 * Reads only the first entry of Config.s_protocol: 1 gives true, and 0 or any other value
	 * gives false. remoteUpdate uses it to choose the normal output stream regardless of input
	 * size.
	 */
	static boolean isProtocolOne() {

		int protocol = (Integer) Config.s_protocol.elementAt(0);

		if (protocol == 0) {

			return false;
		}

		else if (protocol == 1) {

			return true;

		}

		return false;

	}

	@Override
	int a(byte[] input, int inputLen, byte[] tagByte) throws IOException {
		return 0;
	}

	// creates the local JCE cipher; FPE uses AES/CBC/NoPadding locally
	protected void intializeLocalCipher() throws IOException,
			XMLException, NoSuchAlgorithmException, NoSuchProviderException,
			NoSuchPaddingException {

		// Algorithm names starting with FPE get an AES/CBC/NoPadding cipher from the configured
		// provider; any other name is used directly as the JCE transformation, so the else branch
		// needs a non-null algorithm name. Both branches record the creation time that
		// isLocalCipherExpired measures from.
		if (context.get_algName() != null && context.get_algName().getName().startsWith("FPE")) {
			context.setLocalCipher(Cipher.getInstance("AES/CBC/NoPadding",
					Config.s_JCEProvider));
			context.setLocalCipherLastUpdateTime(System.currentTimeMillis());
		} else {
			context.setLocalCipher(Cipher.getInstance(
					context.get_algName().getName(), Config.s_JCEProvider));
			context.setLocalCipherLastUpdateTime(System.currentTimeMillis());
		}

	}

	/**
	 * Unchecked session-cache lookup. A positive decrypt version, which engineDoFinal sets from a
	 * version header, selects name#version, so key orders with version 3 looks up orders#3.
	 * Otherwise the key's own cache name is used, and a miss throws NAEException naming the JCE
	 * provider.
	 */
	ImmutableNAEKey getCachedKey() {
		ImmutableNAEKey cachedKey = null;
		String keyname = null;
		if (context.getDecrptVersion() > 0) {
			keyname = context.get_key().getName() + "#" + context.getDecrptVersion();
		} else {
			keyname = context.get_key().getCachedKeyName();
		}
		cachedKey = context.getSession().getKeyUnchecked(keyname);
		if (cachedKey == null) {
			logger.error("validateAndGetImmutableNAEKey", "Cannot get key for local encryption.");
			throw new NAEException(Config.s_JCEProvider
					+ ": Cannot get key for local encryption.");
		}
		return cachedKey;
	}

	/**
	 * Initialises the local cipher from a cached key. The local cipher must already exist, for
	 * example from intializeLocalCipher, because its init is called at the end. Key material on
	 * the context key and the unwrapped JCE key is cleared in finally on every exit, including the
	 * early returns.
	 */
	void initLocalCipherByIv(ImmutableNAEKey cachedKey) {
		byte[] iv = null;
		Key _encKey = null;
		try {
			if (context.get_opmode() == Cipher.WRAP_MODE) { // wrapping is not a cacheable operation
				return;
			}

			if (logger.isDebugEnabled()) {
				logger.debug("iniatlizeLocalCipherByIV", " Entry");
			}
			context.setImmutableNaeKey(cachedKey);

			// Both conditions are needed: a non-exportable key stays local unless the
			// non-exportable policy setting is yes. Remote init then runs at most once, guarded by
			// the remoteCipherInit flag, and the local cipher is set to null, so getLocalCipher()
			// returns null afterwards.
			if (!context.getImmutableNaeKey().isExportable() && checkNonExportablePolicy()) {
				if (logger.isWarnEnabled()) {
					logger.warn("iniatlizeLocalCipherByIV",
							"Key is not Exportable doing operation remotely: "
									+ context.is_remoteCipherInit());
				}
				if (!context.is_remoteCipherInit()) {
					initRemoteCipher();
					context.set_remoteCipherInit(true);
				}
				context.setLocalCipher(null);
				return;
			}

			// The version-state check runs before any key material is unwrapped, so a Restricted
			// version is refused for encryption and a Retired version for any operation.
			this.a(cachedKey);
			// Unwraps the cached key with the context's key protector; in FIPS mode the branch
			// below unwraps it again inside the session lock.
			_encKey = DalberexUtils.getCacheKey(cachedKey, context.getKeyProtector());

			// use the user supplied IV if there is one
			if (context.get_paramSpec() != null && ((IvParameterSpec) context.get_paramSpec()).getIV() != null
					&& ((IvParameterSpec) context.get_paramSpec()).getIV().length != 0
					&& context.isUserSuppiedIv()) {
				if (context.get_paramSpec() != null) {
					if (logger.isDebugEnabled()) {
						logger.debug("iniatlizeLocalCipherByIV", "iv is set ");
					}

					iv = ((IvParameterSpec) context.get_paramSpec())
							.getIV();
				}
			} else // otherwise use the key's default IV
			{
				if (logger.isDebugEnabled()) {
					logger.debug("iniatlizeLocalCipherByIV",
							"this._paramSpec == null or (IvParameterSpec) _paramSpec).getIV() == null)");
				}

				// The mode is the text between the first and last slash of the transformation:
				// AES/CBC/PKCS5Padding gives CBC. A name without any slash gives null, so no IV is
				// set.
				int firstIndex = context.get_algName().getName()
						.indexOf('/');
				int lastIndex = context.get_algName().getName().lastIndexOf('/');

				String algMode = null;
				if (firstIndex != -1 && lastIndex != -1) {
					algMode = context.get_algName().getName()
							.substring(firstIndex + 1, lastIndex);
				}

				// Any mode other than ECB needs an IV. The cached key's default IV is then
				// required and becomes the context's spec; ECB leaves both the spec and iv
				// unchanged.
				if (algMode != null && !algMode.equals("ECB")) {
					iv = cachedKey.getDefaultIv();
					if (iv == null) {
						throw new NAEException("default iv not found ");

					}
					this.context.set_paramSpec(new IvParameterSpec(iv));
				}

			}

			// In FIPS mode only names starting with AES pass. The FIPS utility is started once per
			// session through a(FipsUtility, session) and initialised for this key and IV under
			// the session lock, in addition to the JCE cipher init below.
			if (Config.s_fipsMode == true) {
				if (!context.get_algName().getName().startsWith("AES")) {
					logger.error("iniatlizeLocalCipherByIV", "Local encryption failed with FIPS provider. "
							+ context.get_algName().getName() + " algorithm is not supported in FIPS mode.");
					throw new NAEException("Local encryption failed with FIPS provider. "
							+ context.get_algName().getName() + " algorithm is not supported in FIPS mode.");
				}

				context.setFu(FipsUtility.getInstance());
				a(context.getFu(), context.get_key().getSession());

				synchronized (context.get_key().getSession()) {
					_encKey = DalberexUtils.getCacheKey(cachedKey, context.getKeyProtector());
					if (context.get_opmode() == Cipher.ENCRYPT_MODE)
						context.getFu().encrypt_init(_encKey.getEncoded(), context.get_algName().getName(), iv);
					else
						context.getFu().decrypt_init(_encKey.getEncoded(), context.get_algName().getName(), iv);
				}
			}
			// The JCE cipher gets context.get_paramSpec(), which is the user spec or the
			// default-IV spec set above, or whatever spec was already there for ECB.
			context.getLocalCipher().init(context.get_opmode(), _encKey, context.get_paramSpec());

		}

		catch (InvalidKeyException e) {
			// A JCE key rejection is rethrown with the provider name in front of the message.
			logger.error("iniatlizeLocalCipherByIV", "Local encryption failed with "
					+ Config.s_JCEProvider
					+ " provider. {}", e);
			throw new NAEException(Config.s_JCEProvider + ": " + e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			logger.error("iniatlizeLocalCipherByIV", "Invalid Algorithm Parameter. {}", e);
			throw new NAEException(e);
		} catch (FipsException e) {
			logger.error("iniatlizeLocalCipherByIV", "Local encryption failed with FIPS provider. {}", e);
			throw new NAEException(e);
		}

		finally {

			// Clears key data on every exit, including the early returns for wrap mode and for
			// non-exportable keys.
			if (context.get_key() != null)
				context.get_key().clearKeyData();
			DalberexUtils.clearSpecKeyData(_encKey);

		}
	}

	@Override
	void a(ImmutableNAEKey key) {
		if (key.isVersioned()) {
			String keyState = key.getKeyState();
			if ((keyState.equalsIgnoreCase("Restricted")) && (context.get_opmode() == Cipher.ENCRYPT_MODE)) {
				throw new NAEException("Cannot Encrypt with Restricted Version");
			} else if (keyState.equalsIgnoreCase("Retired")) {
				throw new NAEException("Cannot peform operation with Retired Version");
			}
		}
	}

	@Override
	int a(byte[] output, int outputOffset)
			throws InvalidServerResponseException, IOException,
			ShortBufferException, GeneralSecurityException {
		logger.entry("remoteUpdate");

		int len = output.length - outputOffset;
		if (len == 0)
			return 0;
		int retVal = context.get_connection().processEncryptAllData(output, outputOffset, len);
		if (retVal <= 0) {
			logger.error("processEncryptAllData", "Invalid server reponse");
			cleanBadConnection();
			throw new InvalidServerResponseException(
					"Invalid server reponse");
		}
		logger.exit("processEncryptAllData: " + retVal);
		return retVal;
	}

	@Override
	int b(byte[] output, int outputOffset)
			throws InvalidServerResponseException, IOException,
			ShortBufferException, GeneralSecurityException {
		logger.entry("processData");
		int len = output.length - outputOffset;
		if (len == 0)
			return 0;
		int retVal = context.get_connection().processData(output, outputOffset, len);
		if (retVal <= 0) {
			logger.error("processData", "Invalid server response");
			cleanBadConnection();
			throw new InvalidServerResponseException(
					"Invalid server reponse");
		}
		logger.exit("processData: " + retVal);
		return retVal;
	}

	/*
	 * This will enforce remote mode for NAEFPEParameterSpec only
	 * 
	 * @throws none
	 */
	@Override
	public void setRemoteModeForFPE() {
		if (!context.is_remoteCipherInit()) {
			try {
				initRemoteCipher();
			} catch (InvalidParameterException ex) {
				if (ex.getMessage().contains("Cannot read cache from disk") &
						Config.s_persistCacheEnabled) {
					throw new NAEException("Could not get connection");
				} else {
					throw ex;
				}
			} catch (NAEException nae) {
				if (nae.getMessage().contains("export is failed due to time out") &
						Config.s_persistCacheEnabled) {
					throw new NAEException("Could not get connection");
				} else {
					throw nae;
				}
			} finally {
				context.set_remoteCipherInit(true);
			}
		}
		context.setLocalCipher(null);
	}

	@Override
	public byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {
		if (logger.isDebugEnabled()) {
			if (context.get_key() != null)
				logger.debug("engineDoFinal", "engineDoFinal 1: .......................Operation"
						+ context.get_key().currentOperation + ".........................");
			logger.debug("engineDoFinal", "param input.length = "
					+ (input == null ? -1 : input.length));
			logger.debug("engineDoFinal", "param inputOffset = " + inputOffset);
			logger.debug("engineDoFinal", "param inputLen = " + inputLen);
			logger.debug("engineDoFinal", "at start _sendBufferCount = "
					+ context.get_sendBufferCount());
			logger.debug("engineDoFinal", "at start _sentBytes = "
					+ context.get_sentBytes());
		}
		int result = 0;

		AlgorithmParameterSpec algorithmParameterSpec = context.get_paramSpec();

		// True when the spec type carries the key version outside the ciphertext. The header then
		// travels in the spec rather than in the data.
		boolean isExternalHeader = a(algorithmParameterSpec);

		// Decryption reads the version header once per operation; cryptoOperation_final and
		// doHandleLocalEncryptAll clear the header-read flag afterwards, which allows the next
		// read.
		if (context.get_opmode() == Cipher.DECRYPT_MODE && input != null && input.length != 0) {

			if (!context.isHeaderRead()) {
				int ver = 0;

				// read version from keyversion of algorithm parameter and set header
				if (algorithmParameterSpec != null && isExternalHeader) {
					logger.debug("engineDoFinal", "at start of decrypt operation while isExternalHeader is true ");

					// For an external version, bytes 1 and 2 of the spec's header bytes give the
					// version; byte 0 is not read.
					byte[] verHeader = b(algorithmParameterSpec);

					if (verHeader != null) {
						byte[] data = new byte[2];
						data[0] = verHeader[1];
						data[1] = verHeader[2];
						ver = DalberexUtils.readVersionHeader(data);
					}

					// Without key caching, the header is rebuilt from the version and placed in
					// front of the input, so a 20-byte input becomes 23 bytes with the header at
					// positions 0 to 2.
					if (!isKeyCacheEnabled() && input != null) {
						// prepend the version header to the input
						byte[] newOutput = DalberexUtils.writeVersionHeader(ver, input.length);
						System.arraycopy(input, 0, newOutput, 3, input.length);
						input = newOutput;
						inputLen = newOutput.length;
					}
				}
				// In case when keycache is enabled make provision for header only when key is
				// versioned.
				else if (isKeyCacheEnabled() && context.getImmutableNaeKey().isVersioned()) {
					logger.debug("engineDoFinal", "at start of decrypt operation while isExternalHeader is false ");
					byte[] ciphertext = new byte[inputLen - 3];
					ver = a(input, inputOffset, inputLen, ciphertext);
					input = ciphertext;
					inputLen = input.length;
				}
				// The version is stored on the key, on the context for getCachedKey's name#version
				// lookup, and in the key's maKey field. It stays 0 when neither branch above ran.
				context.get_key().setKeyVersion(ver);

				context.setDecrptVersion(ver);
				context.get_key().maKey = ver;
				context.setHeaderRead(true);
			}

		}

		// FPE inputs of 56 bytes or fewer run without a parameter spec. The five-argument
		// engineDoFinal and the one-shot path use the same 56-byte limit to drop the hex IV or the
		// IV.
		if (context.get_algName() != null && input != null && inputLen <= 56
				&& context.get_algName().getName().startsWith("FPE")) {
			context.set_paramSpec(null);
		}

		byte[] tmp = null;

		// re-run init when the context asks for it
		if (context.a()) {
			this.context.getState().doInit(context);
		}

		// A null input becomes the context's empty array, so later calls get a real array to read.
		if (input == null) {
			input = CipherContext.getEmpty();
		}

		// Chained operations use a fixed-size buffer, because no output size is computed for them
		// here.
		if (context.get_chainedOperations() != null) {
			tmp = new byte[8196];
		}

		else if (context.is_encryptAll()) {

			int len = 0;
			try {
				// encryptall can be done in both key_cache disable & enable mode.
				if (isLocalCipherExpired() && isKeyCacheEnabled() && context.get_opmode() == Cipher.ENCRYPT_MODE) {
					this.context.getState().doCipherExpired(context);
					// for version is prepend to every buffer.
					if (context.getImmutableNaeKey().isVersioned()) {
						len = context.getImmutableNaeKey().getNumActiveKeyVersions()
								* (engineGetOutputSize(inputLen) + 3);
					} else {
						len = context.getImmutableNaeKey().getNumActiveKeyVersions()
								* (engineGetOutputSize(inputLen));
					}
				} else {

					// Without a refreshed cached key, the count comes from the key object and no
					// header bytes are added.
					len = context.get_key().getActiveKeyVersions()
							* (engineGetOutputSize(inputLen));
				}
			} catch (NAEException ex) {
				logger.error("engineDoFinal", "Cannot get active versions of the key "
						+ ex.getMessage());
			} catch (InvalidParameterException ex) {
				logger.error("engineDoFinal", "Cannot get active versions of the key "
						+ ex.getMessage());
			}

			if (len == 0 && !isKeyCacheEnabled()) {
				logger.error("engineDoFinal", "Cannot get active versions of the key.");
				throw new NAEException("Cannot get active versions of the key.");
			}
			tmp = new byte[len];
		} else if (context.is_disearch()) {

			// Disconnected searches return results for restricted versions as well, so the active
			// and restricted counts are added: 2 active and 1 restricted with 16-byte output give
			// 48 bytes. A total of zero versions is an error.
			int len = (context.get_key().getActiveKeyVersions()) * (engineGetOutputSize(inputLen));
			len += (context.get_key().getRestrictedKeyVersions())
					* (engineGetOutputSize(inputLen));
			if (len == 0) {
				logger.error("engineDoFinal", "Cannot get active versions of the key.");
				throw new NAEException("Cannot get active versions of the key.");
			}
			tmp = new byte[len];
		} else if (!(context.get_key() instanceof NAESecretKey)
				&& (_algName.getName()).contains("ECIES"))
		{
			tmp = new byte[engineGetOutputSize(inputLen)];
		} else if (!(context.get_key() instanceof NAESecretKey)) {
			/*
			 * It is not possible to predict how many bytes will be returned by a
			 * public key operation so just allocate a safely large size and let
			 * anyone who wants to do large pubic key operations deal with that issue
			 */
			tmp = new byte[1024];
		} else {
			// Secret keys outside the cases above use the computed output size for the input
			// length.
			tmp = new byte[engineGetOutputSize(inputLen)];
		}
		// in FIPS mode the output size may be reported as zero
		if (Config.s_fipsMode && tmp.length == 0)
			tmp = new byte[1024];

		try {
			// Writes into tmp at offset 0. A ShortBufferException becomes NAEException, and a
			// result of -1 is treated as a failed operation.
			result = engineDoFinal(input, inputOffset, inputLen, tmp, 0);
			if (logger.isDebugEnabled()) {
				logger.debug("engineDoFinal", "engineDoFinal1 engineDoFinal2 call result : " +
						result);
			}
		} catch (ShortBufferException e) {
			logger.error("engineDoFinal", "Short output buffer: {}", e);
			throw new NAEException(e.getMessage());
		}
		if (result == -1) {
			logger.error("engineDoFinal", "Crypto failed.");
			throw new NAEException("Crypto failed");
		}

		byte[] retBuf = new byte[result];

		// For encrypt-all the context's encrypt-all buffer, when non-empty, replaces tmp as the
		// copy source. It is then nulled, so the next call does not reuse it.
		if (context.get_encryptAllBuf() != null && context.get_encryptAllBuf().length > 0) {
			if (context.is_encryptAll()) {
				tmp = context.get_encryptAllBuf();
			}
			context.set_encryptAllBuf(null);
		}
		// Marking the header as written keeps the encryption block below from adding another
		// header to encrypt-all output.
		if (context.is_encryptAll())
			this.context.setHeaderWritten(true);

		if (logger.isDebugEnabled()) {
			logger.debug("engineDoFinal", "Tmp: " + tmp.length + "retbuf: " + retBuf.length +
					"result: " + result);
		}
		System.arraycopy(tmp, 0, retBuf, 0, result);

		if (logger.isInfoEnabled())
			logger.exit("engineDoFinal: " + result);

		// write the version header after encryption
		if (context.get_opmode() == Cipher.ENCRYPT_MODE && !context.isHeaderWritten()) {
			// External version without key caching: the reply already starts with the 3-byte
			// header, which is moved into the spec and cut from the returned ciphertext, so 35
			// result bytes return 32. With key caching the header is built from the cached key's
			// current version and only stored in the spec, and retBuf is returned unchanged.
			if (algorithmParameterSpec != null && isExternalHeader) {
				logger.debug("engineDoFinal", "at start of encrypt operation while isExternalHeader is true ");
				byte[] byteArr = new byte[3];
				if (!isKeyCacheEnabled()) {
					byte[] exOutput = Arrays.copyOfRange(tmp, 0, 3);
					a(algorithmParameterSpec, exOutput);
					byte[] ciphertext = new byte[result - 3];
					System.arraycopy(tmp, 3, ciphertext, 0, ciphertext.length);
					this.context.setHeaderWritten(false);
					return ciphertext;
				}
				byteArr = DalberexUtils.writeVersionHeader(context.getImmutableNaeKey()
						.getCurrentVersion(), 0);

				a(algorithmParameterSpec, byteArr);

			} // In case when keycache is enabled make provision for header only when key is versioned.
			else {
				// Inline header for a versioned cached key: a new array holds the header followed
				// by the result, so 32 bytes become 35.
				if (isKeyCacheEnabled() && context.getImmutableNaeKey().isVersioned()) {
					logger.debug("engineDoFinal", "at start of encrypt operation while isExternalHeader is false ");
					byte[] newOutput = DalberexUtils.writeVersionHeader(context.getImmutableNaeKey()
							.getCurrentVersion(), retBuf.length);
					System.arraycopy(tmp, 0, newOutput, 3, result);
					this.context.setHeaderWritten(true);

					this.context.setHeaderWritten(false);
					return newOutput;
				}
			}

		}

		// Reset so the next encryption writes its header again.
		this.context.setHeaderWritten(false);

		return retBuf;
	}

	/**
	 * Reports whether the spec asks for an external key version. Only the spec types named in the
	 * cases can, matched by exact simple class name; any other type, or a null spec, gives false.
	 */
	boolean a(AlgorithmParameterSpec algorithmParameterSpec) {
		logger.entry("readDataForSpec");
		boolean isExternalVersion = false;
		if (algorithmParameterSpec != null) {
			switch (algorithmParameterSpec.getClass().getSimpleName()) {

				case NAEIVANDTWAEKDATAPARAMETER:

					NAEIvAndTweakDataParameter ivAndTweakDataParameter = (NAEIvAndTweakDataParameter) algorithmParameterSpec;
					isExternalVersion = ivAndTweakDataParameter.getIsExternalVersion();

					break;
				case FPEPARAMETERANDFORMATSPEC:

					FPEParameterAndFormatSpec fpeParameterAndFormatSpec = (FPEParameterAndFormatSpec) algorithmParameterSpec;
					isExternalVersion = fpeParameterAndFormatSpec.getIsExternalVersion();

					break;
				case GCMPARAMETERSPEC:

					GCMParameterSpec gcmParameterSpec = (GCMParameterSpec) algorithmParameterSpec;
					isExternalVersion = gcmParameterSpec.getIsExternalVersion();

					break;
				case NAEIVPARAMETERSPEC:

					v ivParameterSpec = (v) algorithmParameterSpec;
					isExternalVersion = ivParameterSpec.getIsExternalVersion();

					break;

				default:
					break;

			}
		}

		return isExternalVersion;
	}

	/**
	 * Stores 3 header bytes into the spec for external-version encryption; other spec types keep
	 * nothing. The spec must be non-null, because its class is read first.
	 */
	void a(AlgorithmParameterSpec algorithmParameterSpec, byte[] byteArr) {
		logger.entry("setVersionForSpec");
		switch (algorithmParameterSpec.getClass().getSimpleName()) {

			case NAEIVANDTWAEKDATAPARAMETER:

				NAEIvAndTweakDataParameter ivAndTweakDataParameter = (NAEIvAndTweakDataParameter) algorithmParameterSpec;
				ivAndTweakDataParameter.a(byteArr);
				break;
			case FPEPARAMETERANDFORMATSPEC:

				FPEParameterAndFormatSpec fpeParameterAndFormatSpec = (FPEParameterAndFormatSpec) algorithmParameterSpec;
				fpeParameterAndFormatSpec.a(byteArr);
				break;
			case GCMPARAMETERSPEC:

				GCMParameterSpec gcmParameterSpec = (GCMParameterSpec) algorithmParameterSpec;
				gcmParameterSpec.a(byteArr);
				break;
			case NAEIVPARAMETERSPEC:

				v ivParameterSpec = (v) algorithmParameterSpec;
				ivParameterSpec.a(byteArr);
				break;

			default:
				break;

		}

	}

	/**
	 * Used by the five-argument engineDoFinal for short FPE input under key caching. It clears the
	 * hex IV of the two matching spec types and stores the spec back on the context; other types
	 * are left untouched.
	 */
	void a(AlgorithmParameterSpec algorithmParameterSpec,
			CipherContext context) {
		logger.entry("setIvForSpec");
		switch (algorithmParameterSpec.getClass().getSimpleName()) {

			case NAEIVANDTWAEKDATAPARAMETER:
				logger.debug(" In setIvForSpec when spec set to :", "NAEIvAndTweakDataParameter");
				NAEIvAndTweakDataParameter ivAndTweakDataParameter = (NAEIvAndTweakDataParameter) algorithmParameterSpec;
				ivAndTweakDataParameter.set_hexIV(null);
				context.set_paramSpec(ivAndTweakDataParameter);
				break;

			case FPEPARAMETERANDFORMATSPEC:
				logger.debug(" In setIvForSpec when spec set to :", "FPEParameterAndFormatSpec");
				FPEParameterAndFormatSpec fpeParameterAndFormatSpec = (FPEParameterAndFormatSpec) algorithmParameterSpec;
				fpeParameterAndFormatSpec.set_hexIV(null);
				context.set_paramSpec(fpeParameterAndFormatSpec);
				break;

			default:
				break;
		}

	}

	/**
	 * Returns the header bytes the spec holds for the key version; unmatched types return the
	 * default set before the switch. engineDoFinal reads bytes 1 and 2 of the result as the
	 * version.
	 */
	byte[] b(AlgorithmParameterSpec algorithmParameterSpec) {
		logger.entry("readKeyVersionFromSpec");
		byte[] keyVersion = "".getBytes();
		switch (algorithmParameterSpec.getClass().getSimpleName()) {

			case NAEIVANDTWAEKDATAPARAMETER:

				NAEIvAndTweakDataParameter ivAndTweakDataParameter = (NAEIvAndTweakDataParameter) algorithmParameterSpec;
				keyVersion = ivAndTweakDataParameter.getKeyVersion();
				break;
			case FPEPARAMETERANDFORMATSPEC:

				FPEParameterAndFormatSpec fpeParameterAndFormatSpec = (FPEParameterAndFormatSpec) algorithmParameterSpec;
				keyVersion = fpeParameterAndFormatSpec.getKeyVersion();
				break;
			case GCMPARAMETERSPEC:

				GCMParameterSpec gcmParameterSpec = (GCMParameterSpec) algorithmParameterSpec;
				keyVersion = gcmParameterSpec.getKeyVersion();
				break;
			case NAEIVPARAMETERSPEC:

				v ivParameterSpec = (v) algorithmParameterSpec;
				keyVersion = ivParameterSpec.getKeyVersion();
				break;

			default:
				break;

		}
		return keyVersion;

	}

	/**
	 * Returns the number of connection pools in the load balancer in use, which is the maximum
	 * number of retries in case of a failed remote operation
	 * 
	 * @return connection pool count
	 */
	@Override
	protected int getIPCountInAvailableLoadBalancers() {
		AbstractLoadBalancer[] loadBalancer = null;
		NAESessionInterface session = null;
		try {

			// The session comes from the key, then from the chained operations, and otherwise from
			// the provider's global session.
			if (context.get_key() != null) {
				session = context.get_key().getSession();
				loadBalancer = session.getLoadBalancers();
			} else if (context.get_chainedOperations() != null) {
				session = context.get_chainedOperations().b();
				loadBalancer = session.getLoadBalancers();
			} else {
				session = DalberexProvider.a();
				loadBalancer = session.getLoadBalancers();
			}

			if (session == null || loadBalancer == null) {
				throw new NAEException("Could not get NAESession");
			}
			logger.debug("getIPCountInAvailableLoadBalancers", "loadbalancer count: " +
					loadBalancer.length + " current loadbalancer id: " +
					((Session) session).getCurrentLoadBalancer() + " successful LB " +
					((Session) session).getCurrentLoadBalancer());

			// With several load balancers, the one that last succeeded is asked; with one, that
			// single balancer. checkForReenable runs before counting, so the pool count reflects
			// its outcome.
			if (loadBalancer.length > 1) {
				loadBalancer[((Session) session).get_lastSuccessFulBalancer()].checkForReenable();
				return loadBalancer[((Session) session).get_lastSuccessFulBalancer()].connectionPoolsCount();
			} else {
				loadBalancer[0].checkForReenable();
				return loadBalancer[0].connectionPoolsCount();
			}
		} catch (Exception e) {
			// Any failure, including an empty balancer array, becomes NAEException. remoteDoFinal
			// calls this before its retry loop, so the failure reaches its caller directly.
			throw new NAEException(e);
		}
	}

	/**
	 * Tells if symmetric or asymmetric key cache is enabled. If so, we should do all crypto operations
	 * locally on the client side. If not, send all data to nae server for crypto operations.
	 */
	@Override
	boolean isKeyCacheEnabled() {
		if (context.get_key() != null) {
			// Symmetric keys follow Config.s_keyCacheEnabled and asymmetric keys
			// Config.a_keyCacheEnabled. Both accept KEY_CACHE_ENABLED or KEY_CACHE_ENABLED_TCP_OK,
			// and without a key the answer is false.
			if ((context.get_key().isSymmetric() &&
							(Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED
							|| Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK)) ||
							(!context.get_key().isSymmetric() &&
									(Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED ||
											Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public byte[][] doFinalBulk(byte[][] data) throws IOException, XMLException,
			GeneralSecurityException {

		logger.entry("doFinalBulk");
		if (logger.isDebugEnabled()) {
			if (data == null) {
				logger.debug("doFinalBulk", "Input is null.");
			} else {
				logger.debug("doFinalBulk", "Number of records: {0}", data.length);
			}
		}

		if (data == null) {
			String errMsg = "Null passed to doFinalBulk.";
			throw new IllegalArgumentException(errMsg);
		}

		// Same test as isKeyCacheEnabled, written inline; a key must be set on the context.
		if ((context.get_key().isSymmetric()
				&& (Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED || Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK))
				|| (!context.get_key().isSymmetric()
						&& (Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED || Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK))) {
			// if key cache is enabled, we just loop and do a local operation on
			// each record
			if ((context.get_algName()).getName().startsWith("FPE")) { // In case of FPE, IV is sent through the parameter spec
				// FPE re-initialises with the stored spec so the IV and tweak stay in place; other
				// algorithms re-initialise with a null spec.
				engineInit(context.get_opmode(), context.get_key(), context.get_paramSpec(), new SecureRandom());
			} else {
				engineInit(context.get_opmode(), context.get_key(), new SecureRandom());
			}
			byte[][] output = new byte[data.length][];

			for (int i = 0; i < data.length; i++) {
				// A null record aborts the call at that index, after the earlier records have
				// already been processed.
				if (data[i] == null) {
					String errMsg = "Data element, " + i + ", is null, which is not allowed.";
					logger.debug("doFinalBulk", errMsg);
					throw new IllegalArgumentException(errMsg);
				}
				output[i] = this.engineDoFinal(data[i], 0, data[i].length);
			}

			return output;
		} else {
			// The remote path accepts at most 10000 records per call.
			if (data.length > 10000) {
				String errMsg = "Too many data elements.  Number of elements passed in: "
						+ data.length
						+ ".  Max number of elements allowed: "
						+ 10000
						+ ".";
				logger.debug("doFinalBulk", errMsg);
				throw new IllegalArgumentException(errMsg);
			}

			byte[][] output = new byte[data.length][];

			// set up the output array to be the right size, one slot per
			// record
			for (int i = 0; i < data.length; i++) {
				if (data[i] == null) {
					String errMsg = "Data element, " + i + ", is null, which is not allowed.";
					logger.debug("doFinalBulk", errMsg);
					throw new IllegalArgumentException(errMsg);
				}
				// Each output slot is pre-sized with engineGetOutputSize for its record before
				// anything is sent.
				output[i] = new byte[engineGetOutputSize(data[i].length)];
			}

			// actually do the work
			doFinalBulkWork(data, output);

			// finally, reset the connection state
			this.engineInit(context.get_opmode(), context.get_key(), new SecureRandom());

			// This engine is recorded on the connection before it is freed, so setupConnection on
			// the next use finds it as the previous cipher and may continue the batch.
			context.get_connection().setCipher(this);
			if (context.get_chainedOperations() != null) {
				NAESessionBase.freeConnectionImpl(context.get_chainedOperations().b(),
						context.get_connection(), false);
			} else {
				NAESessionBase.freeConnectionImpl(context.get_key().getSession(), context.get_connection(),
						false);
			}
			// sentHeader survives only while both the connection and the engine are still
			// batching; the next request on that batch then writes only a data start.
			if (!context.get_connection().getBatch() || !context.is_sendingBatched()) {
				context.set_sentHeader(false);
			}
			context.set_connection(null);
			this.resetConnectionState();

			return output;
		}

	}

	/**
	 * Non-bulk form of the remote bulk routine: no per-record specs and no error map, and the
	 * connection is kept on the context for the caller to release.
	 */
	private void doFinalBulkWork(byte[][] inputData, byte[][] outputData)
			throws IOException, XMLException, GeneralSecurityException {
		a(inputData, outputData, null, null, false);
	}

	@Override
	public boolean isFeatureSupported() throws IOException, XMLException, GeneralSecurityException {

		if (context.get_connection() == null) {
			obtainConnection();

		}
		return NAEXmlFeatureUtility.isFeatureSupported(
				NAEXmlFeaturesCollection.BULKENCRYPTION, context.get_connection().getVersionString());
	}

	@Override
	public boolean performFormatPreserve() throws IOException, XMLException,
			GeneralSecurityException {

		AlgorithmParameterSpec algorithmParameterSpec = getDefaultSpec();
		if ((algorithmParameterSpec instanceof FPEParameterAndFormatSpec)
				&& (((FPEParameterAndFormatSpec) algorithmParameterSpec).a() != FPEFormat.NONE)) {
			return false;
		}
		return true;
	}

	/**
	 * This actually executes a bulk operation against the remote server.
	 * 
	 * @param inputData
	 *            the data to be encrypted or decrypted
	 * @param outputData
	 *            an array where the results of the server's work will be placed
	 * @throws IOException
	 * @throws XMLException
	 * @throws GeneralSecurityException
	 */
	@Override
	void a(byte[][] inputData, byte[][] outputData,
			AlgorithmParameterSpec[] specs, Map<Integer, String> errorsMap,
			boolean bulkOperation) throws IOException, XMLException,
			GeneralSecurityException {
		logger.entry("doFinalBulkWork");
		int retval = -1;

		// obtain the connection to be used for this whole operation
		if (context.get_connection() == null) {
			obtainConnection();
		}

		try {
			// The bulk form clears the engine's IV, hex IV, tweak fields and AAD, so each record's
			// own spec decides what is sent.
			if (bulkOperation)
				clearSpecParameters(context);

			AlgorithmParameterSpec algorithmParameterSpec = getDefaultSpec();
			// For a GCM default spec, the connection gets an auth-tag buffer of getTagLength()
			// bytes before any data is sent.
			if (algorithmParameterSpec != null && algorithmParameterSpec instanceof GCMParameterSpec) {
				int authLength = ((GCMParameterSpec) algorithmParameterSpec).getTagLength();
				byte[] authTag = new byte[authLength];
				context.get_connection().setAuthTagByte(authTag);
			}

			// When a header is written here, the bulk flag keeps a(Connection) and the engine IV
			// out of it, and the first record's single data start goes out with it.
			sendHeaderIfNeeded(true, true);

			// loop over the data sending up each individual element
			OutputStream os = context.get_connection().getOutputStream();
			for (int i = 0; i < inputData.length; i++) {
				// The first record's data start was written with the header, so only later records
				// start their own.
				if (i > 0)
					// the data start of the first element is written with the header
					XMLRequest.writeDataSingleStart(os);
				// A null record is sent with size 0, so each input index still has a matching
				// element in the reply.
				if (inputData[i] == null) {
					XMLRequest.writeSize(os, 0);
					XMLRequest.writeDataSingleEnd(os);
					os.flush();
				} else {
					algorithmParameterSpec = getDefaultSpec();

					// A per-record spec replaces the default for that record; a GCM record spec is
					// first given the default spec's tag length.
					if (bulkOperation && specs[i] != null) {
						if (algorithmParameterSpec instanceof GCMParameterSpec) {
							GCMParameterSpec gcmParameterSpec = (GCMParameterSpec) algorithmParameterSpec;
							GCMParameterSpec gcmParameterSpecforbulk = (GCMParameterSpec) specs[i];
							gcmParameterSpecforbulk.a(gcmParameterSpec.getTagLength());
						}
						algorithmParameterSpec = specs[i];
					}
					if (algorithmParameterSpec != null) {
						// For GCM decryption the trailing tag bytes go into the spec and are cut
						// from the record, which replaces inputData[i] in the caller's array.
						if (algorithmParameterSpec instanceof GCMParameterSpec) {
							AlgorithmName algorithm = context.get_algName();
							if (algorithm != null && (algorithm.getName()).equals("AES/GCM/NoPadding")
									&& context.get_opmode() == Cipher.DECRYPT_MODE) {
								// set authTag into GCMParameterSpec
								a((GCMParameterSpec) algorithmParameterSpec, inputData[i]);
								// strip authTag bytes from the input
								inputData[i] = b((GCMParameterSpec) algorithmParameterSpec, inputData[i]);
							}
						}
						// The record's IV, tweak, AAD and tag are written before its size and
						// bytes.
						writeSpecParameters(algorithmParameterSpec);
					}
					XMLRequest.writeSize(os, inputData[i].length);

					os.write(inputData[i], 0, inputData[i].length);

					XMLRequest.writeDataSingleEnd(os);
					os.flush();
				}
			}
			// The next request on this connection needs a fresh data start.
			context.set_needDataStart(true);

			if (bulkOperation)
				retval = readBulkData(outputData, errorsMap);
			else
				retval = readBulkData(outputData);

		} catch (IOException e) {
			// IO failures reset counters, discard the connection and rethrow; nothing is retried
			// here.
			logger.warn("doFinalBulkWork",
					"got an IOException: {} retry operation", e);
			resetConnectionState();
			cleanBadConnection();
			throw e;
		} finally {
			// Only the bulk form returns the connection here and resets state for reuse.
			if (bulkOperation) {
				if (context.get_chainedOperations() != null) {
					NAESessionBase.freeConnectionImpl(context.get_chainedOperations().b(),
							context.get_connection(), false);
				} else {
					NAESessionBase.freeConnectionImpl(context.get_key().getSession(),
							context.get_connection(), false);
				}
				if (!context.get_connection().getBatch() || !context.is_sendingBatched()) {
					context.set_sentHeader(false);
				}

				context.set_connection(null);

				// reset state so the cipher object can be used again
				resetConnectionState();
			}
		}

		logger.exit("doFinalBulkWork" + retval);
	}

	/**
	 * Clears the IV-related fields through the engine the context points to, which the constructor
	 * set to this one.
	 */
	private void clearSpecParameters(CipherContext context) {
		context.get_spi().set_iv(null);
		context.get_spi().set_hexiv(null);
		context.get_spi().set_TweakAlgorithm(null);
		context.get_spi().set_TweakData(null);
		context.get_spi().setAad(null);

	}

	/**
	 * Writes one record's spec values in a fixed order, each only when present and non-empty: the
	 * IV hex-encoded, then the tweak algorithm to XMLRequest.b and the tweak data to XMLRequest.a,
	 * then AAD, then the auth tag. A plain IvParameterSpec contributes only an IV.
	 */
	void writeSpecParameters(AlgorithmParameterSpec algorithmParameterSpec) throws IOException, XMLException, GeneralSecurityException {
		byte[] iv = null;
		byte[] aad = null;
		byte[] authTagByte = null;
		String tweakAlgo = null;
		String tweakData = null;
		int tagLength = 0;

		switch (algorithmParameterSpec.getClass().getSimpleName()) {

			case NAEIVANDTWAEKDATAPARAMETER:

				NAEIvAndTweakDataParameter ivAndTweakDataParameter = (NAEIvAndTweakDataParameter) algorithmParameterSpec;
				tweakAlgo = ivAndTweakDataParameter.get_tweakAlgorithm();
				tweakData = ivAndTweakDataParameter.get_tweakData();
				iv = ivAndTweakDataParameter.getIV();

				break;
			case FPEPARAMETERANDFORMATSPEC:

				FPEParameterAndFormatSpec fpeParameterAndFormatSpec = (FPEParameterAndFormatSpec) algorithmParameterSpec;
				tweakAlgo = fpeParameterAndFormatSpec.get_tweakAlgorithm();
				tweakData = fpeParameterAndFormatSpec.get_tweakData();
				iv = fpeParameterAndFormatSpec.getIV();

				break;
			case GCMPARAMETERSPEC:

				GCMParameterSpec gcmParameterSpec = (GCMParameterSpec) algorithmParameterSpec;
				tagLength = gcmParameterSpec.getTagLength();
				aad = gcmParameterSpec.getAad();
				iv = gcmParameterSpec.getIV();
				authTagByte = gcmParameterSpec.getAuthTag();
				break;
			case IVPARAMETERSPEC:

				IvParameterSpec ivParameterSpec = (IvParameterSpec) algorithmParameterSpec;
				iv = ivParameterSpec.getIV();

				break;

			default:
				break;

		}

		if (isNotNullandHaveValue(iv))
			XMLRequest.writeIV(context.get_connection(), DalberexProvider.toByteArray(
					DalberexProvider.byteArray2Hex(iv)));

		if (isNotNullandHaveValue(tweakAlgo)) {
			XMLRequest.b(context.get_connection(), tweakAlgo);
		}

		if (isNotNullandHaveValue(tweakData)) {
			XMLRequest.a(context.get_connection(), tweakData);
		}
		if (isNotNullandHaveValue(aad)) {

			XMLRequest.writeAAD(context.get_connection(), aad);
			// Writing AAD also gives the connection a tag buffer of tagLength bytes.
			context.get_connection().setAuthTagByte(new byte[tagLength]);
		}
		if (isNotNullandHaveValue(authTagByte)) {

			XMLRequest.writeAuthTag(context.get_connection(), authTagByte);
		}
	}

	/**
	 * False for null or zero length, for byte arrays and strings alike.
	 */
	public static boolean isNotNullandHaveValue(byte[] value) {
		if (value == null || value.length == 0)
			return false;
		else
			return true;
	}

	public static boolean isNotNullandHaveValue(String value) {
		if (value == null || value.length() == 0)
			return false;
		else
			return true;
	}

	// shared by the remote final routines
	protected static final ShortBufferException sbe = new ShortBufferException(
			"Buffer too short");

	/**
	 * One-shot remote operation: the whole input goes out as a single data element after the
	 * header, and readData fills the output. IO errors other than time-outs discard the connection
	 * and loop again on a new one without limit. Time-outs propagate to remoteDoFinal, which
	 * decides whether to retry.
	 */
	@Override
	int a(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException,
			IllegalBlockSizeException, BadPaddingException,
			SocketTimeoutException, IOException, XMLException,
			GeneralSecurityException {
		logger.entry("doOneShot", "doOneShot");
		int retval = -1;

		// a zero length decrypt returns 0 without contacting the server
		if (inputLen == 0 && (context.get_opmode() == Cipher.DECRYPT_MODE)) {
			return 0;
		}

		// retry on I/O errors with a fresh connection
		while (true) {

			// obtain a connection
			if (context.get_connection() == null) {
				logger.debug("doOneShot", "obtain connection");
				obtainConnection();
			}

			try {

				// Short input with tweak data drops the IV before the header is sent, in line with
				// the 56-byte FPE rule in engineDoFinal.
				if (inputLen <= 56 && context.get_TweakData() != null) {
					context.set_iv(null);
				}

				sendHeaderIfNeeded(true);

				// The input must fit into the 4096-byte send buffer after what is already
				// buffered: with 100 bytes buffered, 3996 bytes or more are refused.
				if (inputLen >= 4096 - context.get_sendBufferCount()) {
					logger.error("doOneShot", "excessive buffer size in doOneShot");
					throw new NAEException("excessive buffer size in doOneShot");
				}
				// The input is copied into the send buffer and counted before the abstract b(int)
				// is called.
				System.arraycopy(input, inputOffset, context.get_sendBuffer(), context.get_sendBufferCount(),
						inputLen);
				context.set_sendBufferCount(context.get_sendBufferCount() + inputLen);
				b(inputLen);

				OutputStream os = null;
				// Inputs under 200000 bytes use the connection's normal stream, larger ones the
				// raw stream. remoteDoFinal takes this path only for inputs of up to 3500 bytes.
				if (inputLen < 200000)
					os = context.get_connection().getOutputStream();
				else
					os = context.get_connection().getRawOutputStream();

				NAESessionInterface session = (context.get_key() == null) ? context.get_chainedOperations()
						.b()
						: context.get_key().getSession();
				String msg = context.getCipherMessage();
				// An optional cipher message goes in front of the data.
				if (msg != null) {
					XMLRequest.writeCryptoMessage(os, msg);
				}
				AlgorithmName algorithm = context.get_algName();

				if (algorithm == null) {
					XMLRequest.writeSize(os, inputLen);
					os.write(input, inputOffset, inputLen);
				} else {
					String algorithmName = algorithm.getName();
					// GCM decryption sends the data through a(OutputStream, byte[], int, int),
					// which writes nothing in this class. GCM encryption of empty input returns 1
					// without writing data or reading a reply.
					if ((algorithmName).equals("AES/GCM/NoPadding")) {
						if (context.get_opmode() == Cipher.DECRYPT_MODE) {
							a(os, input, inputOffset, inputLen);
						} else {
							if (inputLen == 0) {
								return 1;
							}
							XMLRequest.writeSize(os, inputLen);
							os.write(input, inputOffset, inputLen);
						}
					} else {
						XMLRequest.writeSize(os, inputLen);
						os.write(input, inputOffset, inputLen);
					}
				}
				XMLRequest.writeDataSingleEnd(os);
				// The element is closed and a new data start is flagged for the next request
				// before flushing and reading the reply.
				context.set_needDataStart(true);
				os.flush();
				retval = readData(output, outputOffset);

			} catch (SocketTimeoutException e) {
				throw e;
			} catch (IOException e) {
				logger.warn("doOneShot",
						"got an IOException: {} retry operation", e);
				resetConnectionState();
				cleanBadConnection();
				logger.debug("doOneShot", "Cleaned bad connection");
				continue;
			}
			break;
		}
		logger.exit("doOneShot", "doOneShot" + retval);
		return retval;
	}

	/**
	 * Writes nothing in this class; the one-shot path calls it for GCM decryption.
	 */
	@Override
	void a(OutputStream os, byte[] input, int inputOffset,
			int inputLen) throws IOException {
	}

	@Override
	protected boolean applyNonExportablePloicy(NAEKey key, boolean keyInfoError,
			boolean isExportable, boolean reset) {
		if (logger.isInfoEnabled()) {
			logger.entry("applyNonExportablePloicy :" + keyInfoError + " :: "
					+ isExportable);
		}
		if (keyInfoError || isExportable) {
			if (logger.isInfoEnabled()) {
				logger.exit("applyNonExportablePloicy");
			}
			return true;
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("applyNonExportablePloicy", "Skip Export");
			}
			return false;
		}
	}

	@Override
	protected int handleLocalEncryptAll(byte[] input, int inputOffset,
			int inputLen, byte[] output, int outputOffset) throws ShortBufferException,
			IllegalBlockSizeException, BadPaddingException {
		logger.entry("handleLocalEncryptAll");

		// Without a session on the key, one is requested from DalberexProvider. Failure to get one
		// is only logged.
		NAESessionInterface session = context.get_key().getSession();
		if (session == null) {
			try {
				session = DalberexProvider.a();
			} catch (IOException e1) {
				logger.error("handleLocalEncryptAll", "Error in getting session: "
						+ e1.getMessage());
			} catch (XMLException e1) {
				logger.error("handleLocalEncryptAll", "Error in getting session: "
						+ e1.getMessage());
			}
		}
		// The session is stored on the key either way, even if the provider lookup failed and left
		// it null.
		context.get_key().setSession(session);

		boolean error = false;
		ImmutableNAEKey cachedKey = null;

		try {
			// The name#all cache entry holds every version; an unversioned key cannot take part
			// and is rejected.
			cachedKey = context.getSession().getKey(context.get_key().getName() + "#all");
			if (!cachedKey.isVersioned()) {
				throw new NAEException("Key is not valid");
			}
		} catch (InvalidKeyException ex) {
			logger.error("handleLocalEncryptAll", "Error in keyInfo in handleLocalEncryptAll: " +
					ex.getMessage());
			throw new NAEException("Can not get Key for local Encryption");
		}
		int encryptAllResult = 0;

		if (logger.isDebugEnabled()) {
			logger.debug("handleLocalEncryptAll", "...................handleLocalEncryptAll................." +
					context.get_key().isGenericRequest() + "operation: " +
					context.get_key().currentOperation + " encryptAll : " + context.is_encryptAll());
			logger.debug("handleLocalEncryptAll", "param input.length = " +
					(input == null ? -1 : input.length));
			logger.debug("handleLocalEncryptAll", "param inputOffset = " + inputOffset);
			logger.debug("handleLocalEncryptAll", "param inputLen = " + inputLen);
			logger.debug("handleLocalEncryptAll", "param output.length = " +
					(output == null ? -1 : output.length));
			logger.debug("handleLocalEncryptAll", "param outputOffset = " + outputOffset);
			logger.debug("handleLocalEncryptAll", "at start _sendBufferCount = " +
					context.get_sendBufferCount());
			logger.debug("handleLocalEncryptAll", "at start _sentBytes = " + context.get_sentBytes());
		}

		Key _encKey = null;
		byte[] iv = null;
		NAESession s = null;
		if (session instanceof NAESession) {
			s = (NAESession) session;
		}
		List<KeyInfoData> keyInfoDataList = cachedKey.getKeyInfoDataList();

		List<KeyInfoData> list = new ArrayList<KeyInfoData>();

		if (!error) {
			for (KeyInfoData d : keyInfoDataList) { // only active versions are used
				if (d.getKeyVersionState() != null &&
						d.getKeyVersionState().equalsIgnoreCase("Active")) {
					list.add(d);
				}
			}
		}

		logger.debug("handleLocalEncryptAll", "Key Set for encryptAll: " + list);

		// Sorted by ascending key version, so the output holds results in version order: versions
		// 3, 1 and 2 give output for 1, 2 and 3.
		Collections.sort(list, new Comparator() {

			private int compareVersions(KeyInfoData o1, KeyInfoData o2) {
				if (o1.getKeyVersion() > o2.getKeyVersion()) {
					return 1;
				} else {
					if (o1.getKeyVersion() < o2.getKeyVersion()) {
						return -1;
					}
				}
				return 0;
			}

			@Override
			public int compare(Object o, Object o1) {
				return compareVersions((KeyInfoData) o, (KeyInfoData) o1);
			}
		});

		// Exported key data is indexed by fingerprint to pair each version's info with its key
		// bytes, so every active version's fingerprint must be present in the map.
		Map<String, KeyExportData> exportedData = toKeyExportDataMap(cachedKey.getKeyDataList());

		for (int i = 0; i < list.size(); i++) {
			KeyInfoData keyInfo = list.get(i);

			try {
				// a new cipher per key version, so no parameters of the previous version are reused
				context.setLocalCipher(Cipher.getInstance(context.get_algName().getName(), Config.s_JCEProvider));
				context.setVersionedKey(false);

				logger.debug("handleLocalEncryptAll",
						"HandleLocalEncrypt Set key Version to : " + keyInfo.getKeyVersion() +
								" Request same from Key Manager or cache");
				_encKey = DalberexUtils.getCacheKey(cachedKey,
						(exportedData.get(keyInfo.getFingerprint())).getKeyData());

				iv = null;

				// A user IV applies to every version. Otherwise non-ECB modes use this version's
				// default IV, or the key's default IV when the version has none, and store it as
				// the context spec, which the next version then overwrites.
				if (context.get_paramSpec() != null &&
						((IvParameterSpec) context.get_paramSpec()).getIV() != null &&
						context.isUserSuppiedIv()) {

					logger.debug("handleLocalEncryptAll", "iv is set ");
					iv = ((IvParameterSpec) context.get_paramSpec())
							.getIV();

				} else { // otherwise use the default IV of the key version

					logger.debug("handleLocalEncryptAll",
							"this._paramSpec == null or (IvParameterSpec) _paramSpec).getIV() == null)");
					int firstIndex = context.get_algName().getName()
							.indexOf('/');
					int lastIndex = context.get_algName().getName()
							.lastIndexOf('/');

					String algMode = null;
					if (firstIndex != -1 && lastIndex != -1) {
						algMode = context.get_algName().getName()
								.substring(firstIndex + 1, lastIndex);
					}
					if (algMode != null && !algMode.equals("ECB")) {

						String keyName = context.get_key().getName();
						keyName = keyName + "#" + context.get_key().getKeyVersion();

						iv = DalberexProvider.hex2ByteArray(keyInfo
								.getDefaultIV());
						if (iv == null) {
							iv = generateDefaultIvFromKey();
						}

						this.context.set_paramSpec(new IvParameterSpec(iv));
					}
				}

				// FIPS mode repeats the AES-only check and initialises the FIPS utility for this
				// version alongside the JCE cipher.
				if (Config.s_fipsMode == true) {
					if (!context.get_algName().getName().startsWith("AES")) {
						logger.error("handleLocalEncryptAll", "Local encryption failed with FIPS provider. "
								+ context.get_algName().getName() + " algorithm is not supported in FIPS mode.");
						throw new NAEException("Local encryption failed with FIPS provider. "
								+ context.get_algName().getName() + " algorithm is not supported in FIPS mode.");
					}
					context.setFu(FipsUtility.getInstance());
					a(context.getFu(), session);

					_encKey = DalberexUtils.getCacheKey(cachedKey,
							(exportedData.get(keyInfo.getFingerprint())).getKeyData());
					if (context.get_opmode() == Cipher.ENCRYPT_MODE)
						context.getFu().encrypt_init(_encKey.getEncoded(), context.get_algName().getName(), iv);
					else
						context.getFu().decrypt_init(_encKey.getEncoded(), context.get_algName().getName(), iv);
				}
				// The JCE key is cleared right after init, and again in finally.
				context.getLocalCipher().init(context.get_opmode(), _encKey, context.get_paramSpec());
				DalberexUtils.clearSpecKeyData(_encKey);

				// The key's version is set to this version so doHandleLocalEncryptAll writes that
				// number into the header.
				context.get_key().setKeyVersion(keyInfo.getKeyVersion());

			} catch (NoSuchAlgorithmException e) {
				logger.error("handleLocalEncryptAll", "Local encryption failed with " +
						Config.s_JCEProvider + " provider. ", e);
				throw new NAEException(Config.s_JCEProvider + ": " + e.getMessage());
			} catch (NoSuchPaddingException e) {
				logger.error("handleLocalEncryptAll", "Local encryption failed with " +
						Config.s_JCEProvider + " provider. ", e);
				throw new NAEException(Config.s_JCEProvider + ": " + e.getMessage());
			} catch (NoSuchProviderException e) {
				logger.error("handleLocalEncryptAll", "Local encryption failed with " +
						Config.s_JCEProvider + " provider. ", e);
				throw new NAEException(Config.s_JCEProvider + ": " + e.getMessage());
			} catch (FipsException e) {
				logger.error("handleLocalEncryptAll", "Local encryption failed with FIPS provider. {}",
						e);
				throw new NAEException(e);
			} catch (InvalidKeyException e) {
				logger.error("handleLocalEncryptAll", "Invalid key. {}", e);
				throw new NAEException(e);
			} catch (InvalidAlgorithmParameterException e) {
				logger.error("handleLocalEncryptAll", "Invalid Algorithm Parameter. {}", e);
				throw new NAEException(e);
			}

			finally {

				if (context.get_key() != null) {
					context.get_key().clearKeyData();
				}
				DalberexUtils.clearSpecKeyData(_encKey);

			}

			// append each version's result after the previous ones
			if (encryptAllResult == 0) {
				encryptAllResult += doHandleLocalEncryptAll(
						input, inputOffset, inputLen, output, outputOffset);
				logger.debug("handleLocalEncryptAll", "encryptAllResult: " + encryptAllResult);
			} else {
				encryptAllResult += doHandleLocalEncryptAll(
						input, inputOffset, inputLen, output, encryptAllResult);
				logger.debug("handleLocalEncryptAll", "encryptAllResult: " + encryptAllResult);
			}
		}

		return encryptAllResult;

	}

	/**
	 * Maps fingerprint to export data. A null list gives null rather than an empty map, and a
	 * repeated fingerprint keeps the last entry.
	 */
	private Map<String, KeyExportData> toKeyExportDataMap(List<KeyExportData> keyData) {
		Map<String, KeyExportData> keyExportDataMap = null;
		if (keyData != null) {
			keyExportDataMap = new HashMap<String, KeyExportData>();
			for (KeyExportData keyExportData : keyData) {
				keyExportDataMap
						.put(keyExportData.getFingerprint(), keyExportData);
			}
		}
		return keyExportDataMap;
	}

	@Override
	protected boolean isKeyDataDifferent(KeyInfoData[] keyInfoDataList,
			KeyInfoData[] _keyInfoDataList) {

		logger.entry("isKeyDataDifferent", "isKeyDataDifferent");

		if (_keyInfoDataList.length != keyInfoDataList.length) {
			return true;
		}
		// checking key state in key version of active key.
		for (KeyInfoData data : keyInfoDataList) {
			if (data.getKeyVersionState() != null && data.getKeyVersionState().equalsIgnoreCase("Active")) {

				int version = data.getKeyVersion();
				for (KeyInfoData thisData : _keyInfoDataList) {
					if (thisData.getKeyVersion() == version && thisData.getKeyVersionState() != null
							&& !(data.getKeyVersionState().equalsIgnoreCase(thisData.getKeyVersionState()))) {
						logger.debug("isKeyDataDifferent",
								"isKeyDataDifferent() key state Data is changes, need to change existing list");
						return true;
					}
				}
			}
		}
		logger.exit("isKeyDataDifferent", "isKeyDataDifferent");

		return false;
	}

	@Override
	protected int doHandleLocalEncryptAll(byte[] input, int inputOffset,
			int inputLen, byte[] output, int outputOffset) throws ShortBufferException,
			IllegalBlockSizeException, BadPaddingException {

		logger.entry("doHandleLocalEncryptAll");
		int ret = 0;

		if (logger.isDebugEnabled()) {
			if (context.get_key() != null) {
				logger.debug("doHandleLocalEncryptAll", "...................doHandleLocalEncryptAll................."
						+ context.get_key().currentOperation + " encryptAll : " + context.get_key());
			}
			logger.debug("doHandleLocalEncryptAll", "param input.length = {}" + (input == null ? -1 : input.length));
			logger.debug("doHandleLocalEncryptAll", "param inputOffset =" + inputOffset);
			logger.debug("doHandleLocalEncryptAll", "param inputLen = " + inputLen);
			logger.debug("doHandleLocalEncryptAll", "param output.length = " + (output == null ? -1 : output.length));
			logger.debug("doHandleLocalEncryptAll", "param outputOffset = " + outputOffset);
			logger.debug("doHandleLocalEncryptAll", "at start _sendBufferCount = " + context.get_sendBufferCount());
			logger.debug("doHandleLocalEncryptAll", "at start _sentBytes = " + context.get_sentBytes());
		}

		if (input == null) {
			input = CipherContext.getEmpty();
		}

		Key _encKey = null;
		byte[] ciphertext = null;
		byte[] iv = null;
		if (context.getLocalCipher() != null) {

			try {

				if (Config.s_fipsMode) {
					if (!context.get_algName().getName().startsWith("AES")) {
						logger.error("doHandleLocalEncryptAll", "Local encryption failed with FIPS provider. "
								+ context.get_algName().getName() + " algorithm is not supported in FIPS mode.");
						throw new NAEException("Local encryption failed with FIPS provider. "
								+ context.get_algName().getName() + " algorithm is not supported in FIPS mode.");
					}
					ret = context.getFu().crypto_final(input, inputOffset, inputLen, output, outputOffset);
				}

				else {
					String s = context.get_algName().getName();
					byte[] input2 = input;
					// Zero padding applies only to NoPadding transformations when
					// context.isSameKey() is false. A 20-byte AES input grows to 32 bytes and a
					// 10-byte DES or DESede input to 16; inputs already a multiple of the block
					// size are used as they are.
					if (s.indexOf("NoPadding") != -1 && !context.isSameKey()) {

						String alg = context.get_key().getAlgorithm();

						// zero-pad the input to a whole number of blocks
						if (alg.equalsIgnoreCase("AES")) {
							if (inputLen % 16 != 0) {
								int newLen = inputLen / 16 + 1;
								inputLen = newLen * 16;
								input2 = new byte[inputLen];
								System.arraycopy(input, 0, input2, 0, input.length);
							}
						} else if (alg.equalsIgnoreCase("DES") || alg.equalsIgnoreCase("DESede")) {
							if (inputLen % 8 != 0) {
								int newLen = inputLen / 8 + 1;
								inputLen = newLen * 8;
								input2 = new byte[inputLen];
								System.arraycopy(input, 0, input2, 0, input.length);
							}
						}
					}
					logger.debug("doHandleLocalEncryptAll", "2 headerRead && (ciphertext != null doFinal");
					ret = context.getLocalCipher().doFinal(input2, inputOffset, input2.length, output, outputOffset);
					logger.debug("doHandleLocalEncryptAll", "Return value: " + ret);
				}
				logger.info("doHandleLocalEncryptAll", "[op=CryptFinal] ["
						+ b(context.get_key()) + "] Success");

				// Cleared so the next decryption reads a header again.
				context.setHeaderRead(false);

				// write the version header of the current key version
				if (context.get_opmode() == Cipher.ENCRYPT_MODE && !context.isHeaderWritten()) {
					logger.debug("doHandleLocalEncryptAll", "write header");
					ret = a(context.get_key().getKeyVersion(), output, outputOffset, ret);
				}

				this.context.setHeaderWritten(false);

				// In FIPS mode the encryptor is re-initialised from the cached key named by the
				// key name alone, using the current spec IV; decryption is not re-initialised
				// here.
				if (Config.s_fipsMode) {
					if (!context.get_algName().getName().startsWith("AES")) {
						logger.error("doHandleLocalEncryptAll", "Local encryption failed with FIPS provider. {}"
								+ context.get_algName().getName() + " algorithm is not supported in FIPS mode.");
						throw new NAEException("Local encryption failed with FIPS provider. "
								+ context.get_algName().getName() + " algorithm is not supported in FIPS mode.");
					}
					ImmutableNAEKey specificVersionCachedKey = context.getSession()
							.getKeyUnchecked(context.get_key().getName());
					if (specificVersionCachedKey == null) {
						throw new NAEException("Cannot get key for local encryption.");
					}

					_encKey = DalberexUtils.getCacheKey(specificVersionCachedKey, context.getKeyProtector());

					if (context.get_opmode() == Cipher.ENCRYPT_MODE) {
						if (context.get_paramSpec() != null)
							iv = ((IvParameterSpec) context.get_paramSpec())
									.getIV();

						context.getFu().encrypt_init(_encKey.getEncoded(), context.get_algName().getName(), iv);
					}

				}

				logger.debug("doHandleLocalEncryptAll", "return: engineDoFinal2");
				return ret;
			} catch (FipsException e) {
				logger.error("doHandleLocalEncryptAll", "Local encryption failed with FIPS provider. {}", e);
				throw new NAEException(e);
			} finally {
				// _encKey is set only in the FIPS branch; it is cleared on every exit.
				DalberexUtils.clearSpecKeyData(_encKey);
			}

		}
		return ret;
	}

	/**
	 * Delegates to CipherValidateVersionInitListener. The five-argument engineDoFinal re-runs init
	 * for decryption when this reports a difference.
	 */
	public boolean checkHeaderDifference(int inputLen, byte[] input, int inputOffset) {

		CipherValidateVersionInitListener valdidateListner = new CipherValidateVersionInitListener(
				inputLen, input, inputOffset, context);
		return valdidateListner.checkHeaderDifference();
	}

	@Override
	public int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output,
			int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		if (logger.isDebugEnabled()) {
			if (context.get_key() != null) {
				logger.debug("engineDoFinal", "...................engineDoFinal 2................." + context.get_opmode() +
						" encryptAll : " + context.is_encryptAll());
				logger.debug("engineDoFinal", "Key state now  : " + context.get_key());
			}
			logger.debug("engineDoFinal", "param input.length = " + (input == null ? -1 : input.length));
			logger.debug("engineDoFinal", "param inputOffset = " + inputOffset);
			logger.debug("engineDoFinal", "param inputLen = " + inputLen);

			logger.debug("engineDoFinal", "param output.length = " + (output == null ? -1 : output.length));
			logger.debug("engineDoFinal", "param outputOffset = " + outputOffset);
			logger.debug("engineDoFinal", "at start _sendBufferCount = " + context.get_sendBufferCount());
			logger.debug("engineDoFinal", "at start _sentBytes = " + context.get_sentBytes());
		}

		boolean isFPEAlgo = _algName != null && _algName.getName().startsWith("FPE");
		// for short FPE input with key cache enabled, drop the hex IV from the spec and
		// mark the IV as not user supplied
		if (isFPEAlgo && isKeyCacheEnabled() && inputLen <= 56) {
			if (context.get_paramSpec() != null) {
				a(context.get_paramSpec(), context);
			}
			context.setUserSuppiedIv(false);
		}
		try {
			int initialInputLen = inputLen;
			if (!(this.context.getState() instanceof CipherState.UPDATED)) {
				// for decrypt, re-initialize if the version header differs from the initial version
				if (context.get_opmode() == Cipher.DECRYPT_MODE &&
						checkHeaderDifference(initialInputLen, input, inputOffset)) {

					this.context.getState().doInit(context);
				} else if (isLocalCipherExpired() && !context.is_encryptAll() && !context.a()) {
					this.context.getState().doCipherExpired(context);
				}
			}

			this.context.getState().doFinal(input, inputOffset, initialInputLen, output,
					outputOffset, context);
		} catch (Exception e) {
			throw new NAEException(e);
		}

		return context.getOutputSize();
	}

	// final operation directly on the local cipher
	@Override
	int b(byte[] input,
			int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		return context.getLocalCipher().doFinal(input, inputOffset, inputLen, output, outputOffset);
	}

	/**
	 * Permission check on the cached key for users who do not own its policy. Secret keys need the
	 * encrypt or decrypt right for the mode, public keys the public-use right for encryption, and
	 * private keys the private-use right for decryption; other type and mode pairs pass. Then, if
	 * the key has policies and the user is not the owner, the policy enforcer is told of the
	 * encryption or decryption under the key name.
	 */
	void a(String keyName, int opmode) {
		if (logger.isInfoEnabled()) {
			logger.entry("enforcePolicy");
		}
		if (!context.getImmutableNaeKey().isPolicyOwner()) {
			if (context.getImmutableNaeKey().getType().equalsIgnoreCase("NAESecretKey") && opmode == Cipher.ENCRYPT_MODE) {
				if (!context.getImmutableNaeKey().isCanEncrypt()) {
					throw new NAEException("User is not authorized to perform this operation at this time for: Encrypt");
				}
			} else if (context.getImmutableNaeKey().getType().equalsIgnoreCase("NAESecretKey") && opmode == Cipher.DECRYPT_MODE) {
				if (!context.getImmutableNaeKey().isCanDecrypt()) {
					throw new NAEException("User is not authorized to perform this operation at this time for: Decrypt");
				}
			} else if (context.getImmutableNaeKey().getType().equalsIgnoreCase("NAEPublicKey") && opmode == Cipher.ENCRYPT_MODE) {
				if (!context.getImmutableNaeKey().isCanUsePublic()) {
					throw new NAEException("User is not authorized to perform this operation at this time for: Encrypt");
				}
			} else if (context.getImmutableNaeKey().getType().equalsIgnoreCase("NAEPrivateKey") && opmode == Cipher.DECRYPT_MODE) {
				if (!context.getImmutableNaeKey().isCanUsePrivate()) {
					throw new NAEException("User is not authorized to perform this operation at this time for: Decrypt");
				}
			}
		}

		if (context.getPolicyEnforcer().isPolicyExist(context.getImmutableNaeKey().getPolicies())) {
			if (!context.getImmutableNaeKey().isPolicyOwner()) {
				if (logger.isDebugEnabled())
					logger.debug("enforcePolicy",
							"Not a policy owner for operation " + opmode);
				if (opmode == Cipher.ENCRYPT_MODE) {
					context.getPolicyEnforcer().policyOperation(keyName, "PolicyEncrypt", false);
				} else if (opmode == Cipher.DECRYPT_MODE) {
					context.getPolicyEnforcer().policyOperation(keyName, "PolicyDecrypt", false);
				}
			}
		}
	}

	@Override
	void initRemoteCipher() {
		if (logger.isDebugEnabled())
			logger.debug("remoteCipherInit", "remoteCipherInit");
		try {
			context.get_spi().a(context.get_opmode(), context.get_key(),
					context.get_paramSpec());
		} catch (InvalidKeyException e1) {
			logger.debug("remoteCipherInit", e1.getMessage());
		} catch (InvalidAlgorithmParameterException e1) {
			logger.debug("remoteCipherInit", e1.getMessage());
		}
		if (context.get_paramSpec() instanceof NAEIvAndDbColumnIdParameterSpec) {
			context.set_dbColumnId(((NAEIvAndDbColumnIdParameterSpec) context.get_paramSpec())
					.getDbColumnId());
			if (context.get_dbColumnId() != null) {
				logger.debug("remoteCipherInit", "dbColumnId = " + context.get_dbColumnId());
				context.set_dbColumnIdBytes(DalberexProvider.toByteArray(context.get_dbColumnId()));
			}
		}
		// The HashKey combines opmode, key, chained operations, column id, algorithm and IV;
		// hashKey() returns it.
		context.set_hashKey(new HashKey(context.get_opmode(), context.get_key(), context.get_chainedOperations(),
				context.get_dbColumnId(), context.get_algName(), context.get_iv(), false));

		context.get_spi().resetConnectionState();

		NAESessionInterface session = null;
		if (context.get_chainedOperations() != null) {
			session = context.get_chainedOperations().b();
		} else {
			session = context.get_key().getSession();
		}

		try {
			// An existing session only has its timed-out connections closed. Without one, a
			// session is obtained and stored on the key or the chained operations. Failing to get
			// one is thrown.
			if (session != null) {
				session.closeTimedoutConnections();
			} else if (context.get_key() != null) {
				session = DalberexProvider.a();
				context.get_key().setSession(session);
			} else if (context.get_chainedOperations() != null) {
				session = DalberexProvider.a();
				context.get_chainedOperations().c = session;
			}

		} catch (IOException e) {
			logger.error("remoteCipherInit", "Cannot get global session {}", e);
			throw new NAEException(e);
		} catch (XMLException e) {
			logger.error("remoteCipherInit", "Cannot get global session {}", e);
			throw new NAEException(e);
		}

	}

	@Override
	boolean isVersioned() {
		int thisKeyVersion = -1;

		try {
			thisKeyVersion = context.get_key().getKeyVersion();

			return thisKeyVersion > 0;

		} catch (Exception ex) {
			logger.error("isVersioned", " Error in getting KeyVersion: " +
					ex.getMessage());
			return false;
		}

	}

	@Override
	protected int readData(byte[] output, int outputOffset)
			throws ShortBufferException, IOException,
			InvalidServerResponseException, GeneralSecurityException {
		logger.entry("readData", "readData");
		int curOffset = outputOffset;
		int tmp = 1; // just set it to non-zero
		int retVal = 0;
		// read until the output buffer is full or the server has no more data
		if (!context.is_encryptAll() && !context.is_disearch()) {
			while (curOffset < output.length) {
				tmp = context.get_connection().processDataInternal(output, curOffset,
						output.length - curOffset);
				retVal += tmp;
				curOffset += tmp;
				if (tmp == 0)
					break;
			}
			if (tmp != 0) {
				if ((tmp = context.get_connection().processDataInternal(context.get_sendBuffer(), 0, 4096)) != 0) {
					cleanBadConnection();
					logger.error("readData",
							"processDataInternal returned a " + tmp + " throwing a ShortBufferException");
					throw new ShortBufferException("Buffer unexpectedly short");
				}
			}
		} else {

			// Encrypt-all and disconnected searches read through processEncryptAllData instead.
			while (curOffset < output.length) {

				tmp = context.get_connection().processEncryptAllData(output, curOffset,
						output.length - curOffset);
				retVal += tmp;
				curOffset += tmp;
				if (tmp == 0)
					break;
			}
			if (output.length != curOffset) {
				if (tmp != 0) {
					if ((tmp = context.get_connection().processEncryptAllData(context.get_sendBuffer(), 0, 4096)) != 0) {
						cleanBadConnection();
						logger.error("readData",
								"processDataInternal returned a " + tmp + " throwing a ShortBufferException");
						throw new ShortBufferException("Buffer unexpectedly short");
					}
				}
			}
		}
		logger.exit("readData", "readData" + retVal);
		return retVal;
	}

	/**
	 * Delegates reading the whole bulk reply to the connection.
	 */
	private int readBulkData(byte[][] output)
			throws ShortBufferException, IOException,
			InvalidServerResponseException, GeneralSecurityException {
		logger.entry("readData");

		int result = context.get_connection().processDataBulkInternal(output);

		logger.exit("readData: " + result);

		return result;
	}

	/**
	 * Same as above, but errorsMap is passed through for per-record errors.
	 */
	private int readBulkData(byte[][] output, Map<Integer, String> errorsMap)
			throws ShortBufferException, IOException,
			InvalidServerResponseException, GeneralSecurityException {
		logger.entry("readData");

		int result = context.get_connection().processDataBulkInternal(output, errorsMap);

		logger.exit("readData: " + result);

		return result;
	}

	@Override
	abstract boolean b(int outputBufLen);

	@Override
	protected void engineSetPadding(String padding)
			throws NoSuchPaddingException {
		// since NAE only do NoPadding operation, just throw an exception if
		// user requests padding
		throw new NoSuchPaddingException(
				"This algorithm does not support paddings");
	}

	boolean flag = false;
	protected static final int INSUFFICIENT_PERMISSION = 1401;

	/**
	 * Non-bulk form, used by the one-shot path and remoteUpdate.
	 */
	protected void sendHeaderIfNeeded(boolean oneShot)
			throws SocketTimeoutException, IOException, XMLException,
			GeneralSecurityException {
		sendHeaderIfNeeded(oneShot, false);
	}

	/**
	 * Writes the framing the request still needs. A full header goes out for a disconnected search
	 * or when none was sent yet: request ID, operations, optional batch start, data start, IV and
	 * the disconnected-search fields. Otherwise only a data start, with the IV, is written when
	 * one is due. oneShot selects the single-element data start.
	 */
	protected void sendHeaderIfNeeded(boolean oneShot, boolean isBulkOperation)
			throws SocketTimeoutException, IOException, XMLException,
			GeneralSecurityException {
		logger.entry("sendHeaderIfNeeded");

		OutputStream os = context.get_connection().getOutputStream();
		logger.debug("sendHeaderIfNeeded", "sendHeaderIfNeeded() " +
				"encryptAll: " + context.is_encryptAll() + " encryptAllHeader: " +
				context.isEncryptAllHeader() + " sentHeader: " + context.is_sentHeader() +
				"_needDataStart: " + context.is_needDataStart() + " _sendingBatched " +
				context.is_sendingBatched());
		// the request header is sent for disconnected searches or when it was not sent yet;
		// otherwise only a new data start is written if needed
		if (context.is_disearch() || !context.is_sentHeader()) {
			f processor = new f();

			long requestID = context.get_connection().nextRequestID();
			// Disconnected searches whose operation name is CipherContext.d use the
			// getDIOperations list, and later also send the MAC hash and instance ID.
			if ((context.is_disearch() && (context.get_opName() == CipherContext.d))) {
				XMLRequest.writeCryptoRequestHeader(context.get_connection(),
						requestID, getDIOperations(), context.get_connection()
								.getVersionString(), context.get_connection().getVersionPerRequest());
			}

			else {
				XMLRequest.writeCryptoRequestHeader(context.get_connection(),
						requestID, getOperations(), context.get_connection().getVersionString(),
						context.get_connection().getVersionPerRequest());
			}

			// Batching starts only for non-chained operations on connections that support it; the
			// connection also records the batch's IV.
			if (context.get_connection().supportsBatch()
					&& context.get_chainedOperations() == null) {
				XMLRequest.writeBatchStart(os);
				context.get_connection().setBatch(true);
				context.set_sendingBatched(true);
				context.get_connection().setIV(context.get_iv());
			}
			if (oneShot) {
				XMLRequest.writeDataSingleStart(os);
			} else

				XMLRequest.writeDataStart(os);
			if (!isBulkOperation)
				a(context.get_connection());

			// If sending iv from user
			if (context.is_sendingBatched() && context.get_iv() != null
					&& context.get_iv().length != 0 && !isBulkOperation) {

				context.set_hexiv(DalberexProvider.toByteArray(DalberexProvider.byteArray2Hex(context.get_iv())));
				XMLRequest.writeIV(context.get_connection(), context.get_hexiv());
			}

			if ((context.is_disearch() && (context.get_opName() == CipherContext.d))) {
				XMLRequest.writeBatchMAC(context.get_connection(), context.get_macHash());
				XMLRequest.writeBatchInsId(context.get_connection(), context.get_insId());
			}
			os.flush();
			logger.debug("sendHeaderIfNeeded",
					"sendHeaderIfNeeded set sentHeder to true");
			// The flags change before the reply is processed: the header counts as sent and no
			// data start is pending.
			context.set_sentHeader(true);
			context.set_needDataStart(false);
			processor.processResponse(context.get_connection(), Long.toString(requestID));

			logger.info("sendHeaderIfNeeded", "[" + context.get_connection().getLogString() + "] [-] ["
					+ new Long(requestID) + "] [op=CryptoOp] [" + b(context.get_key()) + "] Success");
		} else {
			// On a continuing request the IV is sent again with each new data start. FPE writes it
			// directly, while other algorithms first store the hex form in the context.
			if (context.is_needDataStart()) {
				if (oneShot) {
					XMLRequest.writeDataSingleStart(os);
				} else
					XMLRequest.writeDataStart(os);

				// If sending iv from user
				if ((context.get_iv()) != null && context.get_iv().length != 0) {
					if ((context.get_algName().getName()).startsWith("FPE")) {
						XMLRequest.writeIV(context.get_connection(), DalberexProvider.toByteArray(DalberexProvider
								.byteArray2Hex(context.get_iv())));

					} else {
						context.set_hexiv(DalberexProvider.toByteArray(DalberexProvider.byteArray2Hex(context
								.get_iv())));
						XMLRequest.writeIV(context.get_connection(), context.get_hexiv());

					}
				}

				a(context.get_connection());

				context.set_needDataStart(false);
			}
		}
		logger.exit("sendHeaderIfNeeded");
	}

	@Override
	void a(Connection conn) {
	}

	@Override
	z getDIOperations() {
		logger.entry("getDIOperations");
		if (context.get_chainedOperations() != null) {
			return context.get_chainedOperations().d();
		}
		z ops = new z();
		Operation op = new Operation(context.get_opName(), context.get_key().b(),
				context.get_key().getV(), context.is_encryptAll(),
				context.get_algName(), context.get_iv(), context.get_dbColumnIdBytes(), false, true);
		if (context.is_encryptAll())
			context.setEncryptAllHeader(true);
		ops.a(op);
		ops.b();

		logger.exit("getDIOperations: " + ops);
		return ops;
	}

	@Override
	protected void cleanBadConnection() {
		logger.entry("cleanBadConnection");
		try {
			if (context.get_connection() == null)
				return;

			context.get_connection().close();
			if (context.get_chainedOperations() != null) {
				NAESessionBase.freeConnectionImpl(context.get_chainedOperations().b(),
						context.get_connection(), true);
			} else {
				NAESessionBase.freeConnectionImpl(context.get_key().getSession(),
						context.get_connection(), true);
			}
		} catch (Exception e) {
			logger.catching("cleanBadConnection", e);
		} finally {
			context.set_connection(null);
			logger.exit("cleanBadConnection");
		}
	}

	@Override
	protected z getOperations() {
		logger.entry("getOperations");
		if (context.get_chainedOperations() != null) {
			return context.get_chainedOperations().d();
		}
		z ops = new z();
		Operation op = new Operation(context.get_opName(), context.get_key().b(),
				context.get_key().getV(), context.is_encryptAll(),
				context.get_algName(), null, context.get_dbColumnIdBytes(), false);
		logger.debug("getOperations", "getOperations() "
				+ context.is_encryptAll());
		if (context.is_encryptAll())
			context.setEncryptAllHeader(true);

		ops.a(op);
		ops.b();

		logger.exit("getOperations: " + ops);
		return ops;
	}

	@Override
	AlgorithmParameterSpec getDefaultSpec() {
		return context.getBulkOperation().getDefaultSpec();
	}

	@Override
	long c(int inputLen) {
		return context.get_sentBytes() + context.get_sendBufferCount() + inputLen;
	}

	/**
	 * Label for log lines; a null key gives placeholder text, so logging still works.
	 */
	static String b(NAEKey k) {
		return k == null ? "<null key>" : k.b().b();
	}

	@Override
	int a(int version, byte[] ciphertext, int offset, int len) {
		if (version < 1) {
			return len;
		}
		byte[] result = DalberexUtils.writeVersionHeader(version, len);
		System.arraycopy(ciphertext, offset, result, 3, len);
		System.arraycopy(result, 0, ciphertext, offset, 3 + len);
		return 3 + len;
	}

	/*
	 * Reads the 3 byte version header at offset and copies the remaining len - 3 bytes
	 * into output. Returns the version, or -1 if there is no version header.
	 */
	@Override
	int a(byte[] ciphertext, int offset, int len,
			byte[] output) {
		// Only a first byte equal to 16 counts as a header. output must hold len - 3 bytes, so a
		// 35-byte input fills 32.
		if (ciphertext != null && ciphertext[offset] == 16) {
			byte[] data = new byte[2];
			data[0] = ciphertext[offset + 1];
			data[1] = ciphertext[offset + 2];
			int result = DalberexUtils.readVersionHeader(data);
			System.arraycopy(ciphertext, offset + 3, output, 0, len - 3);
			return result;
		}
		return -1;
	}

	@Override
	public SecureRandom getSecureRandom() throws NoSuchAlgorithmException,
			NoSuchProviderException {
		SecureRandom rng = null;
		String ksProvider = null;
		try {
			if (Config.s_JCEProvider.equals("SunJCE")) {
				rng = SecureRandom.getInstance("SHA1PRNG", "SUN");
			} else {
				rng = SecureRandom.getInstance("SHA1PRNG", Config.s_JCEProvider);
			}
		} catch (GeneralSecurityException exc) {
			if (System.getProperty("java.vm.info") != null
					&& System.getProperty("java.vm.info").indexOf("IBM") >= 0
					|| System.getProperty("java.vm.vendor") != null
					&& System.getProperty("java.vm.vendor").indexOf("IBM") >= 0) {
				ksProvider = "IBMJCE";
			} else {
				ksProvider = "SUN";
			}
			rng = SecureRandom.getInstance("SHA1PRNG", ksProvider);
		}
		return rng;
	}

	@Override
	public final byte[][] doFinalBulk(byte[][] data,
			AlgorithmParameterSpec[] specs, Map<Integer, String> errors) {
		return this.context.getBulkOperation().doFinalBulk(data, specs, errors);
	}

	@Override
	public void init(int op, Key key, AlgorithmParameterSpec spec)
			throws InvalidKeyException, NAEException,
			InvalidAlgorithmParameterException {

		validateOpmode(op);
		checkNotNull(key, "Not a valid key");
		context.setBulkOperation(createBulkOperation());
		if (this.context.getBulkOperation() != null) {
			this.context.getBulkOperation().setBulkOperation(true);
			this.context.getBulkOperation().setDefaultSpec(spec);
			this.context.getBulkOperation().setParametersWithValuesProvidedInSpec(spec);
		}

		this.engineInit(op, key, spec, new SecureRandom());
	}

	private <T> void checkNotNull(T key, String msg) {
		if (key == null) {
			throw new NAEException(msg);
		}
	}

	private void validateOpmode(int op) {
		if (op > 2 || op < 1) {
			throw new NAEException("Invalid operation mode");
		}
	}

	@Override
	public boolean isKeyInfoError() {
		if (context.isKeyInfoError()) {
			return context.isKeyInfoError();
		}
		return checkNonExportablePolicy();
	}

	@Override
	protected boolean checkNonExportablePolicy() {
		logger.entry("checkNonExportablePolicy");
		// skip export in case of key_cache and policy is set to true
		String policy = Config.Key_non_exportable_policy;
		logger.debug("checkNonExportablePolicy", "policy::::: " + policy);
		if (policy != null && policy.equalsIgnoreCase("yes")) {
			return true;
		}
		logger.exit("checkNonExportablePolicy");
		return false;

	}

	@Override
	void c(byte[] authTagByte) {
		this.authTagByte = authTagByte;

	}

	@Override
	boolean isLocalCipherExpired() {
		long localCipherExpiry = Config.s_local_cipher_expiry_timeout;
		long updateTime = System.currentTimeMillis() - context.getLocalCipherLastUpdateTime();
		long symmetricCacheExpiry = Config.s_keyCacheExpiry * 1000L;
		long refreshCacheTimeout = Config.refreshCache_interval * 1000L;
		boolean isCacheEligibleforRefresh = refreshCacheTimeout > 0;

		if (localCipherExpiry == 0) {
			return true;
		} else if (localCipherExpiry < 0 && symmetricCacheExpiry == 0 && !isCacheEligibleforRefresh) {
			return false;
		} else if (localCipherExpiry < 0 && symmetricCacheExpiry == 0 && isCacheEligibleforRefresh) {
			return (updateTime > refreshCacheTimeout);
		} else if (localCipherExpiry < 0 && symmetricCacheExpiry > 0 && !isCacheEligibleforRefresh) {
			return (updateTime > symmetricCacheExpiry);
		} else if (localCipherExpiry < 0 && symmetricCacheExpiry > 0 && isCacheEligibleforRefresh) {
			return (updateTime > Math.min(symmetricCacheExpiry, refreshCacheTimeout));
		} else if (localCipherExpiry > 0 && symmetricCacheExpiry == 0 && isCacheEligibleforRefresh) {
			return (updateTime > Math.min(localCipherExpiry, refreshCacheTimeout));
		} else if (localCipherExpiry > 0 && symmetricCacheExpiry > 0 && !isCacheEligibleforRefresh) {
			return (updateTime > Math.min(localCipherExpiry, symmetricCacheExpiry));
		} else if (localCipherExpiry > 0 && symmetricCacheExpiry > 0 && isCacheEligibleforRefresh) {
			return (updateTime > Math.min(localCipherExpiry,
					Math.min(symmetricCacheExpiry, refreshCacheTimeout)));
		}

		return updateTime > localCipherExpiry;
	}

	@Override
	protected synchronized int remoteUpdate(byte[] input, int inputOffset,
			int inputLen, byte[] output,
			int outputOffset) throws ShortBufferException {

		if (logger.isInfoEnabled()) {
			logger.entry("remoteUpdate");
		}
		if (logger.isDebugEnabled()) {
			logger.debug("remoteUpdate", "remoteUpdate: init > " + context.isRemoteUpdateInit());
		}
		if (logger.isDebugEnabled()) {
			if (context.get_key() != null) {
				logger.debug("remoteUpdate", "operation: " +
						context.get_key().currentOperation + " version: " +
						context.get_key().getKeyVersion());
			}
			logger.debug("remoteUpdate", "param input.length = " +
					(input == null ? -1 : input.length));
			logger.debug("remoteUpdate", "param inputOffset = " + inputOffset);
			logger.debug("remoteUpdate", "param inputLen = " + inputLen);
			logger.debug("remoteUpdate", "param output.length = " +
					(output == null ? -1 : output.length));
			logger.debug("remoteUpdate", "param outputOffset = " + outputOffset);
			logger.debug("remoteUpdate", "at start _sendBufferCount = " +
					context.get_sendBufferCount());
			logger.debug("remoteUpdate", "at start _sentBytes = " + context.get_sentBytes());
		}

		// With key caching on and the decrypt operation name, the remote cipher is set up here
		// once, guarded by the remote-init flag.
		if ((context.get_spi()).isKeyCacheEnabled() &&
				context.get_opName() == CipherContext.getDecryptOperation()
				&& !context.is_remoteCipherInit()) {
			context.get_spi().initRemoteCipher();
			context.set_remoteCipherInit(true);
		}
		try {

			// A closed connection is discarded, and a new one is obtained and configured before
			// any data is written.
			if ((context.get_connection() != null) &&
					(context.get_connection().isClosed())) {
				context.get_spi().cleanBadConnection();
			}
			if (context.get_connection() == null) {
				context.get_spi().obtainConnection();
				context.get_spi().setupConnection();
			}

			OutputStream os = null;
			// Protocol one uses the normal stream regardless of size; otherwise inputs of 200000
			// bytes or more use the raw stream.
			if (isProtocolOne()) {
				os = context.get_connection().getOutputStream();
			} else if (inputLen < 200000) {
				os = context.get_connection().getOutputStream();
			} else {
				os = context.get_connection().getRawOutputStream();
			}
			if (logger.isDebugEnabled()) {
				logger.debug("remoteUpdate", "Send request to NAE Server " +
						context.get_connection().getIPAddress());
			}

			int curOffset = outputOffset;

			context.get_spi().sendHeaderIfNeeded(false);

			int length = 0;

			AlgorithmName algorithm = context.get_algName();

			// strip bytes of auth tag from the input if decryption operation
			if (algorithm != null && (algorithm.getName()).equals("AES/GCM/NoPadding") &&
					context.get_opmode() == Cipher.DECRYPT_MODE) {
				a((GCMParameterSpec) context.get_paramSpec(), input);
				if (!context.isAuthAlreadyWritten()) {
					byte[] authTagByte = ((GCMParameterSpec) context.get_paramSpec()).getAuthTag();
					if (authTagByte == null) {
						throw new NAEException("auth tag required in GCMParameterSpec ..");
					} else {
						context.get_spi().a(input, inputLen, ((GCMParameterSpec) context.get_paramSpec())
								.getAuthTag());

					}
				}
				if (input.length == 0) {
					return inputLen;
				}
				if (!context.isFileEncryption()) {
					byte[] finalIn = ((NAEAESGCMCipher) this).doUpdateAuthBuffer(input,
							inputOffset,
							inputLen);
					if (finalIn == null) {

						return 0;
					} else {
						input = finalIn;
					}
					inputLen = finalIn.length;
				}

			}

			// With 1000 bytes buffered, input under 3096 bytes is only buffered; 3096 bytes or
			// more completes the buffer, which is then sent.
			if (inputLen < 4096 - context.get_sendBufferCount()) {
				System.arraycopy(input, inputOffset, context.get_sendBuffer(), context.get_sendBufferCount(),
						inputLen);
				context.set_sendBufferCount(context.get_sendBufferCount() + inputLen);
				if (logger.isDebugEnabled()) {
					logger.debug("remoteUpdate",
							"when leaving _sendBufferCount = " + context.get_sendBufferCount());
					logger.debug("remoteUpdate",
							"when leaving _sentBytes = " + context.get_sentBytes());
				}
				if (logger.isInfoEnabled()) {
					logger.exit("remoteUpdate: 0");
				}
				return 0;
			}
			// now, we know val + sendBufferCount is at least 4096
			XMLRequest.writeSize(os, 4096);
			// Only the bytes that complete the buffer are taken, and inputLen and inputOffset then
			// describe the rest: 5000 bytes with 1000 buffered send 3096 and leave 1904.
			int tmpLen = 4096 - context.get_sendBufferCount();
			System.arraycopy(input, inputOffset, context.get_sendBuffer(), context.get_sendBufferCount(),
					tmpLen);

			inputLen -= tmpLen;
			inputOffset += tmpLen;
			os.write(context.get_sendBuffer());
			context.set_sentBytes(context.get_sentBytes() + 4096);
			os.flush();

			context.set_sendBufferCount(0);
			// keep reading while more than bufferSize bytes are outstanding, so the server
			// does not block on writing
			int bufferSize = Config.s_buffer_size;
			if (logger.isDebugEnabled()) {
				logger.debug("remoteUpdate", "bufferSize confgured to " + bufferSize);
			}
			int retVal;

			// Encrypt-all replies are read with a(byte[], int), others with b(byte[], int). Each
			// loop reads at least once and stops when sent minus read is at most the buffer size
			// or the output is full; 8192 sent, 4096 read and a 4096 buffer size stop after that
			// read.
			if (context.is_encryptAll()) {
				do {
					retVal = context.get_spi().a(output, curOffset);
					context.set_readBytes(context.get_readBytes() + retVal);
					curOffset += retVal;

				} while ((context.get_sentBytes() - context.get_readBytes() > bufferSize) &&
						curOffset < output.length);
			} else {
				do {
					retVal = context.get_spi().b(output, curOffset);
					context.set_readBytes(context.get_readBytes() + retVal);
					curOffset += retVal;
				} while ((context.get_sentBytes() - context.get_readBytes() > bufferSize) &&
						(curOffset < output.length));
			}

			// Each whole 4096-byte chunk of the rest is sent straight from the input and followed
			// by one read through b(byte[], int). With 9000 bytes left, two chunks are sent and
			// 808 bytes are buffered.
			for (int i = 0; i < inputLen / 4096; i++) {
				XMLRequest.writeSize(os, 4096);
				os.write(input, inputOffset, 4096);
				context.get_connection().getOutputStream().flush();
				inputOffset += 4096;
				context.set_sentBytes(context.get_sentBytes() + 4096);
				retVal = context.get_spi().b(output, curOffset);
				context.set_readBytes(context.get_readBytes() + retVal);
				curOffset += retVal;
			}
			inputLen %= 4096;

			if (inputLen > 0) {
				System.arraycopy(input, inputOffset, context.get_sendBuffer(), 0, inputLen);
				context.set_sendBufferCount(inputLen);
			}

			if (logger.isInfoEnabled()) {

				logger.info("remoteUpdate", "[" +
						context.get_connection().getLogString() + "] [-] [" +
						new Long(context.get_connection().getConnectionID()) + "] [op=CryptUpdate] [" +
						b(context.get_key()) + "] Success");
			}
			if (logger.isDebugEnabled()) {
				logger.debug("remoteUpdate",
						"when leaving _sendBufferCount = " + context.get_sendBufferCount());
				logger.debug("remoteUpdate", "when leaving _sentBytes = " + context.get_sentBytes());
			}
			logger.exit("remoteUpdate: " + (curOffset - outputOffset));
			// Counts only the bytes produced by this call, measured from the starting output
			// offset.
			return curOffset - outputOffset;
		} catch (SocketTimeoutException e) {
			context.get_spi().resetConnectionState();
			context.get_spi().cleanBadConnection();
			logger.error("remoteUpdate", "Socket time out error while in remote update: ", e);
			throw new NAEException(e);

		} catch (ShortBufferException e) {
			context.get_spi().resetConnectionState();
			context.get_spi().cleanBadConnection();
			logger.error("remoteUpdate", "Read error: {}", e);
			throw e;

		} catch (IllegalStateException e) {
			context.get_spi().resetConnectionState();
			context.get_spi().cleanBadConnection();
			logger.error("remoteUpdate", "Crypto error: {}", e);
			throw e;

		} catch (IOException e) {
			context.get_spi().resetConnectionState();
			context.get_spi().cleanBadConnection();
			logger.error("remoteUpdate", "Read error: {}", e);
			NAEException.throwChainedException("Read error", e);
			return -1;
		} catch (Exception e) {
			context.get_spi().resetConnectionState();
			context.get_spi().cleanBadConnection();
			logger.error("remoteUpdate", "Read error: {}", e);
			NAEException.throwChainedException("Read error", e);
			return -1;
		}
	}

	// remote final operation, retried once per available connection pool
	@Override
	protected int remoteDoFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset, boolean invokeDoFinal)
			throws ShortBufferException, IllegalBlockSizeException,
			BadPaddingException {
		int len;
		// the number of retries is the number of connection pools in the load balancer in use
		int numberOfRetry = (context.get_spi()).getIPCountInAvailableLoadBalancers();
		if (numberOfRetry <= 0) {
			throw new NAEException("Could not get Connection, out of Connection Pools");
		}
		int result = 0;
		// A copy of output is kept, so a timed-out attempt can restore it and start again from the
		// original offset.
		byte[] initialOuput = new byte[output.length];
		System.arraycopy(output, 0, initialOuput, 0, output.length);
		int initialOutputOffset = outputOffset;
		while (numberOfRetry > 0) {
			numberOfRetry--;
			logger.info("remoteDoFinal", "Number of retries left: " + numberOfRetry);
			logger.entry("remoteDoFinal");
			logger.debug("remoteDoFinal", "...................remoteDoFinal.................");

			// With key caching on and the operation name equal to CipherContext.e, the remote
			// cipher is set up once. A final call without a prior update, and with context.a()
			// false, clears the remote-update-init flag.
			if ((context.get_spi()).isKeyCacheEnabled() && context.get_opName() == CipherContext.e) {
				if (logger.isDebugEnabled()) {
					logger.debug("remoteDoFinal", "remoteDecryption cache enabled , doing remote ops as key is made non exportable");
				}

				if (!context.is_remoteCipherInit()) {
					if (logger.isDebugEnabled()) {
						logger.debug("remoteDoFinal", "initialize remote cipher.");

					}
					context.get_spi().initRemoteCipher();
					context.set_remoteCipherInit(true);

				}
				if (invokeDoFinal && !context._updateCalled && !context.a()) {
					if (logger.isDebugEnabled()) {
						logger.debug("remoteDoFinal", "We are reseting the remote init");
					}
					this.context.setRemoteUpdateInit(false);
				}

			}

			int retVal = 0;
			try {
				// Output must have room for engineGetOutputSize(inputLen) bytes after
				// outputOffset, except for disconnected searches; the shared sbe instance is what
				// gets thrown.
				if (!context.is_disearch() &&
						output.length - outputOffset < (context.get_spi()).engineGetOutputSize(inputLen)) {
					if (logger.isDebugEnabled()) {
						logger.debug("remoteDoFinal",
								"output.length: " + output.length + ", outputOffset: " + outputOffset +
						", engineGetOutputSize(inputLen):" + (context.get_spi()).engineGetOutputSize(inputLen));
					}
					logger.error("remoteDoFinal", "Output buffer is too short.");
					throw sbe;
				}

				if ((context.get_connection() != null) &&
						(context.get_connection().isClosed())) {
					if (logger.isDebugEnabled()) {
						logger.debug("remoteDoFinal", "clean bad connection.");
					}
					(context.get_spi()).cleanBadConnection();
				}
				if (context.get_connection() == null) {
					if (logger.isDebugEnabled()) {
						logger.debug("remoteDoFinal", "obtain connection");
					}
					(context.get_spi()).obtainConnection();
					(context.get_spi()).setupConnection();
				}

				if (logger.isDebugEnabled()) {
					logger.debug("remoteDoFinal", "Send request to NAE Server " +
							context.get_connection().getIPAddress());
				}

				String sOpToLog;
				// One-shot is used when no update has run, the input is at most 3500 bytes and the
				// connection supports it. Otherwise the data is streamed through remoteUpdate and
				// closed with a data end.
				if ((!(this.context.getState() instanceof CipherState.UPDATED)
						&& (inputLen <= 3500) && context.get_connection().supportsOneShot())) {
					sOpToLog = "Crypt";
					try {
						if (logger.isDebugEnabled()) {
							logger.debug(
									"remoteDoFinal", "before doOneShot():: inputLen: " + inputLen +
											", inputOffset: " + inputOffset + ", outputOffset: " + outputOffset);
						}
						retVal = context.get_spi().a(input, inputOffset,
								inputLen, output, outputOffset);
						if (logger.isDebugEnabled()) {
							logger.debug(
									"remoteDoFinal", "after doOneShot():: outputOffset: " +
											outputOffset + ", retVal: " + retVal);
						}
					} catch (Exception e) {
						if (logger.isDebugEnabled()) {
							logger.debug("remoteDoFinal", "exception while doOneShot() {}", e);
						}
						// An Unknown server error from a fatal or invalid-response exception, with
						// retries left, removes the connection along with its pool and moves to
						// the next attempt. Anything else goes to the outer handlers.
						if (numberOfRetry > 0
								&& e.getMessage() != null
								&& (e instanceof FatalErrorFromServerException || e instanceof InvalidServerResponseException)
								&& e.getMessage().contains("Unknown server error")) {
							try {
								NAESessionInterface session = (context.get_key() == null) ?
										context.get_chainedOperations().b() :
										context.get_key().getSession();

								if (session != null) {
									NAESessionBase.closeConnAndRemoveConnPool(session, context.get_connection(),
											false, true);
								}
							} catch (Exception e1) {

								logger.error(
										"remoteDoFinal",
										"failed while removing connection from pool ",
										e1);

							}
							continue;
						} else {
							throw e;
						}
					}
				} else {
					sOpToLog = "CryptFinal";
					len = 0;
					AlgorithmName algorithm = context.get_algName();
					if (algorithm != null && (algorithm.getName()).equals("AES/GCM/NoPadding")) {
						// The GCM tag length is divided by 8 to get bytes, so 128 gives 16.
						// Non-file input is checked with validateAuthBuffer, which needs this
						// engine to be an NAEAESGCMCipher.
						int tagLength = ((GCMParameterSpec) context.get_paramSpec()).getTagLength() / 8;
						if (inputLen == 0) {
							len = 0;
						} else if (!context.isFileEncryption()) {
							((NAEAESGCMCipher) this).validateAuthBuffer(input, inputOffset, inputLen);
							len = context.isFileEncryption() ? tagLength : 0;
						}

					}
					if (logger.isDebugEnabled()) {
						logger.debug("remoteDoFinal", "before remoteUpdate():: inputOffset: " +
								inputOffset + ", inputLen: " + inputLen + ", length: " + len +
								", outputOffset: " + outputOffset);
					}
					retVal = context.get_spi().remoteUpdate(input, inputOffset, (inputLen - len),
							output, outputOffset);

					if (logger.isDebugEnabled()) {
						logger.debug(
								"remoteDoFinal", "after remoteUpdate():: outputOffset: " +
										outputOffset + ", retVal: " + retVal);
					}

					// -999 from remoteUpdate is turned into a SocketTimeoutException, so the
					// time-out handler below applies.
					if (retVal == -999) {
						throw new SocketTimeoutException("Socket time out error in remote update");
					}
					// Without a sent header, the count from remoteUpdate is returned at once and
					// no data end is written.
					if (!context.is_sentHeader()) {
						return retVal;
					}

					outputOffset += retVal;
					context.get_spi().b(context.get_sendBufferCount());

					OutputStream os = null;
					if (context.get_sendBufferCount() < 200000) {
						os = context.get_connection().getOutputStream();
					} else {
						os = context.get_connection().getRawOutputStream();
					}

					// Bytes still buffered go out as the last element, after an optional cipher
					// message, and the data end follows.
					if (context.get_sendBufferCount() != 0) {
						String msg = context.getCipherMessage();
						if (msg != null) {
							XMLRequest.writeCryptoMessage(os, msg);
						}

						XMLRequest.writeSize(os, context.get_sendBufferCount());

						os.write(context.get_sendBuffer(), 0, context.get_sendBufferCount());
					}

					XMLRequest.writeDataEnd(os);
					context.set_needDataStart(true);
					os.flush();

					if (logger.isDebugEnabled()) {
						logger.debug("remoteDoFinal", "before readData():: outputOffset: " +
								outputOffset + ", retVal: " + retVal);
					}
					// The final read is added to what remoteUpdate already produced: 4096 bytes
					// streamed plus 904 from the final read give 5000.
					retVal += (context.get_spi()).readData(output, outputOffset);
					if (logger.isDebugEnabled()) {
						logger.debug(
								"remoteDoFinal", "after readData():: outputOffset: " + outputOffset +
										", retVal: " + retVal);
					}
				}
				// After GCM encryption, the tag the connection received is stored in the spec for
				// the caller.
				if ((context.get_algName()).getName().equals("AES/GCM/NoPadding")) {
					if (context.get_opmode() == Cipher.ENCRYPT_MODE) {

						((GCMParameterSpec) context.get_paramSpec())
								.setAuthTag(context.get_connection().getAuthTagByte());
					}

				}
				NAESessionInterface session = (context.get_key() == null) ? context.get_chainedOperations()
						.b()
						: context.get_key().getSession();

				logger.info("remoteDoFinal", "[" +
						context.get_connection().getLogString() + "] [-] [" +
						new Long(context.get_connection().getConnectionID()) + "] [op=" + sOpToLog + "] [" +
						b(context.get_key()) + "] Success");
				// The success path hands the connection back: this engine is recorded on it for
				// batch continuation, it is freed to its pool, and the context drops it and resets
				// its counters.
				context.get_connection().setCipher(context.get_spi());
				if (context.get_chainedOperations() != null) {
					NAESessionBase.freeConnectionImpl(context.get_chainedOperations().b(),
							context.get_connection(), false);
				} else {
					NAESessionBase.freeConnectionImpl(context.get_key().getSession(),
							context.get_connection(), false);
				}

				if (!context.get_connection().getBatch() || !context.is_sendingBatched()) {
					context.set_sentHeader(false);
				}
				context.set_connection(null);
				context.get_spi().resetConnectionState();
				// For operations named CipherContext.e the auth-written flag is cleared, so
				// remoteUpdate passes the tag again on the next call.
				if (context.get_opName() == CipherContext.e) {
					context.setAuthAlreadyWritten(false);
				}
				logger.debug("remoteDoFinal", "returning doOneshot remoteDoFinal");

				logger.exit("remoteDoFinal: " + retVal);
				return retVal;
			} catch (ConnectException e) {

				// A connect failure on a closed connection before any update moves to the next
				// attempt without cleanup; otherwise the connection is discarded and the error
				// goes to throwChainedException.
				if ((context.get_connection().isClosed()) &&
						!(this.context.getState() instanceof CipherState.UPDATED)) {
					if (logger.isDebugEnabled()) {
						logger.debug("remoteDoFinal", "ConnectException :: connection is closed. {}", e);
					}
					continue;
				}
				context.get_spi().resetConnectionState();
				context.get_spi().cleanBadConnection();
				logger.error("remoteDoFinal", "Error {}", e);
				NAEException.throwChainedException("Error", e);
				return -1;

			} catch (SocketTimeoutException e) {
				context.get_spi().resetConnectionState();
				context.get_spi().cleanBadConnection();
				logger.error("remoteDoFinal", "Got time out error. {}", e);

				// after an update part of the data was already processed, so no retry
				if ((this.context.getState() instanceof CipherState.UPDATED)) {
					throw new NAEException(e);
				}

				if (logger.isDebugEnabled()) {
					logger.debug("remoteDoFinal", "SocketTimeoutException :: outputOffset: " +
							outputOffset);
				}
				// restore the output and retry
				System.arraycopy(initialOuput, 0, output, 0, initialOuput.length);
				outputOffset = initialOutputOffset;
				// -998 stands only if no later attempt succeeds; once retries run out it becomes
				// the time-out NAEException below.
				result = -998;

			} catch (ShortBufferException e) {
				context.get_spi().resetConnectionState();
				context.get_spi().cleanBadConnection();
				logger.error("remoteDoFinal", "Read error: {}", e);
				throw e;

			} catch (GeneralSecurityException e) {
				// Security errors are mapped to JCE types: IllegalBlockSizeException is rebuilt as
				// itself, NoSuchPaddingException becomes BadPaddingException and everything else
				// becomes NAEException; messages and causes are kept.
				context.get_spi().resetConnectionState();
				context.get_spi().cleanBadConnection();
				logger.error("remoteDoFinal", "Crypto error: {}", e);
				if (e instanceof IllegalBlockSizeException) {
					IllegalBlockSizeException ibsException = new IllegalBlockSizeException(e.getMessage());
					if (e.getCause() != null) {
						ibsException.initCause(e.getCause());
					}
					throw ibsException;
				} else if (e instanceof NoSuchPaddingException) {
					BadPaddingException bpException = new BadPaddingException(e.getMessage());
					if (e.getCause() != null) {
						bpException.initCause(e.getCause());
					}
					throw bpException;
				} else {
					throw new NAEException(e);
				}
			}

			catch (IOException e) {
				context.get_spi().resetConnectionState();
				context.get_spi().cleanBadConnection();
				logger.error("remoteDoFinal", "Read error: {}", e);
				NAEException.throwChainedException("Read error", e);
				return -1;
			} catch (NAEException e) {
				context.get_spi().resetConnectionState();
				context.get_spi().cleanBadConnection();
				logger.error("remoteDoFinal", "Error {}", e);
				throw e;
			} catch (Exception e) {
				context.get_spi().resetConnectionState();
				context.get_spi().cleanBadConnection();
				NAEException.throwChainedException("Error", e);
				return -1;
			}
		}
		// Reached only after every attempt ended in continue or a time-out; result is 0 unless the
		// last time-out set -998.
		if (result == -998) {
			throw new NAEException("Crypto failed due to time out.");
		} else {
			return result;
		}
	}

	/**
	 * Returns 0 without reading or writing either buffer.
	 */
	public int doCryptoOperations(byte[] buff, int start, byte[] encryptedBuff,
			int encryptedBuffOffSet) {
		int result = 0;
		return result;
	}

	/**
	 * Sends each non-null record with the IV, tweak algorithm and tweak data from its spec, which
	 * must be an NAEIvAndTweakDataParameter or null. After every record, null ones included, it
	 * flushes and calls readBulkData with the whole output array. The context's IV and tweak
	 * fields are cleared first, so only per-record values are sent.
	 */
	public void engineDoFinalForBulK(byte[][] data, byte[][] encrypteddata, AlgorithmParameterSpec[] spec,
			Map<Integer, String> map) throws IOException, XMLException, GeneralSecurityException {
		logger.entry("engineDoFinalForBulK");
		int retval = -1;
		if (_connection == null) {
			obtainConnection();
		}
		context.set_iv(null);
		context.set_hexiv(null);
		context.set_TweakAlgorithm(null);
		context.set_TweakData(null);
		try {
			sendHeaderIfNeeded(false);
			OutputStream os = null;

			byte[] iv = null;
			byte[] hexiv = null;
			String tweakAlgo = null;
			String tweakData = null;
			os = context.get_connection().getOutputStream();
			for (int i = 0; i < data.length; i++) {
				if (data[i] != null) {
					if (i > 0)
						XMLRequest.writeDataSingleStart(os);

					if (spec[i] != null) {

						NAEIvAndTweakDataParameter fpeParamSpec = (NAEIvAndTweakDataParameter) spec[i];
						iv = fpeParamSpec.getIV();
						hexiv = null;
						tweakAlgo = fpeParamSpec.get_tweakAlgorithm();
						tweakData = fpeParamSpec.get_tweakData();

						// hexiv is reset for each record, so every record sends its own IV,
						// hex-encoded.
						if (iv != null && iv.length != 0) {
							if (hexiv == null) {
								hexiv = DalberexProvider
										.toByteArray(DalberexProvider
												.byteArray2Hex(iv));
							}
							XMLRequest.writeIV(context.get_connection(), hexiv);
						}

						if (tweakAlgo != null && tweakAlgo.length() != 0) {
							XMLRequest.b(context.get_connection(),
									tweakAlgo);
						}
						if (tweakData != null && tweakData.length() != 0) {
							XMLRequest.a(context.get_connection(),
									tweakData);
						}
					}
					XMLRequest.writeSize(os, data[i].length);
					os.write(data[i], 0, data[i].length);
					XMLRequest.writeDataSingleEnd(os);
				}
				os.flush();
				readBulkData(encrypteddata, map);
			}
			context.set_needDataStart(true);

		} catch (IOException e) {
			// IO errors reset counters, discard the connection and rethrow without retrying.
			logger.warn("engineDoFinalForBulK",
					"got an IOException: {} retry operation", e);
			resetConnectionState();
			cleanBadConnection();
			throw e;
		}
		logger.exit("engineDoFinalForBulK: " + retval);
	}

	/**
	 * Copies the last getTagLength()/8 bytes of the input into the spec as the auth tag; a tag
	 * length of 128 on a 48-byte input takes bytes 32 to 47. Null or empty input leaves the spec
	 * unchanged, and the input is not shortened here.
	 */
	void a(GCMParameterSpec gcmParameterSpec, byte[] input) {
		if (input == null || input.length == 0) {
			return;
		}
		// the auth tag is the last tagLength / 8 bytes of the input
		int authLength = gcmParameterSpec.getTagLength() / 8;
		byte[] authTagByte = new byte[authLength];
		int sourceStartPosition = input.length - authLength;
		System.arraycopy(input, sourceStartPosition, authTagByte, 0, authLength);
		gcmParameterSpec.setAuthTag(authTagByte);
	}

	/**
	 * Returns a copy without the trailing tag, so 48 bytes with a 128-bit tag give 32. It is
	 * paired with a(GCMParameterSpec, byte[]), which puts the tag into the spec so that only the
	 * ciphertext is sent.
	 */
	byte[] b(GCMParameterSpec specs, byte[] input) {
		int authLength = specs.getTagLength() / 8;
		byte[] output = new byte[input.length - authLength];
		System.arraycopy(input, 0, output, 0, output.length);
		return output;
	}
}
