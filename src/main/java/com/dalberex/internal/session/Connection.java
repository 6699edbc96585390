/*
 * Manages one client socket to a server that speaks an XML-style protocol, and parses its replies
 * byte by byte from an internal read buffer. open builds the connection over plain TCP or SSL,
 * wraps its streams, and can negotiate a protocol version. After that, response processors call
 * the parsing helpers, which all share one cursor: readBuffer, position and available. Data
 * replies come as <Data> holding one or more <Size>n</Size> chunks, sometimes an <AuthTag>, and
 * end with </Data>; server error elements become typed security exceptions. The flags dataStarted,
 * chunkOpen and chunkRemaining let one data element be read over several calls, and most parse
 * failures close the connection.
 */
package com.dalberex.internal.session;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.xml.BannerResponseProcessor;
import com.dalberex.internal.xml.FatalErrorFromServerException;
import com.dalberex.internal.xml.InvalidServerResponseException;
import com.dalberex.internal.xml.ProtocolVersion;
import com.dalberex.internal.xml.ServerVersion;
import com.dalberex.internal.xml.VersionResponseProcessor;
import com.dalberex.internal.xml.XMLException;
import com.dalberex.internal.xml.XMLVersionRequest;
import com.dalberex.security.nae.DalberexProvider;
import com.dalberex.security.nae.NAEException;
import com.dalberex.security.nae.XMLRequest;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotActiveException;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.net.SocketFactory;

/**
 * Serializable, but the socket, both streams, the cipher and the static reflective handle are
 * transient, so a deserialized instance has no live socket.
 */
public final class Connection implements Serializable {

	// populated only when Socket.isClosed() is available
	static transient Method socketIsClosedMethod;

	static {
		// Looks up Socket.isClosed by reflection; on any failure the handle stays null and
		// isClosed falls back to probing the input stream.
		try {
			Class sockClass = Class.forName("java.net.Socket");
			socketIsClosedMethod = sockClass.getMethod("isClosed", new Class[] {});
		} catch (Exception ex) {
			socketIsClosedMethod = null;
		}
	}

	private static final DalberexLogger logger = new DalberexLogger(
			"dalberex.internal.session.Connection");

	// Begin tags
	private static final byte[] genericErrorOpen = DalberexProvider
			.toByteArray("<GenericError>");
	private static final byte[] genericErrorClose = DalberexProvider
			.toByteArray("</GenericError>");
	private static final byte[] dataOpen = DalberexProvider
			.toByteArray("<Data>");
	private static final byte[] dataClose = DalberexProvider
			.toByteArray("</Data>");
	private static final byte[] sendTag = DalberexProvider
			.toByteArray("<Send/>");
	private static final byte[] sizeOpen = DalberexProvider.toByteArray("<Size>");

	private static final byte[] sizeClose = DalberexProvider.toByteArray("</Size>");

	/**
	 * Shared by every connection in the process, so setKeyStore changes the key store for all SSL
	 * connections made afterwards.
	 */
	private static transient SocketConnector socketConnector = new SocketConnector();

	/**
	 * Indexed by byte value; only tab, line feed, carriage return and space count as whitespace
	 * for skipWhitespace.
	 */
	private static boolean whitespaceTable[] = new boolean[256];
	static {
		for (int i = 0; i < 256; i++)
			whitespaceTable[i] = false;
		whitespaceTable[9] = true; // tab
		whitespaceTable[10] = true; // line feed
		whitespaceTable[13] = true; // carriage return
		whitespaceTable[32] = true; // space
	}
	private static final byte[] dataSetOpen = DalberexProvider
			.toByteArray("<DataSet>");
	private static final byte[] dataSetClose = DalberexProvider
			.toByteArray("</DataSet>");
	private static final byte[] dataSetElementOpen = DalberexProvider
			.toByteArray("<DataSetElement>");
	private static final byte[] dataSetElementClose = DalberexProvider
			.toByteArray("</DataSetElement>");
	private static final byte[] keyVersionOpen = DalberexProvider
			.toByteArray("<KeyVersion>");

	/**
	 * Lacks the leading '<' because processEncryptAllData consumes that '<' with consumeChar
	 * before comparing the rest.
	 */
	private static final byte[] keyVersionClose = DalberexProvider
			.toByteArray("/KeyVersion>");

	/**
	 * Byte value of '0', used by parseDecimal as the base when turning digit bytes into numbers.
	 */
	private static byte zeroChar = (DalberexProvider.toByteArray("0"))[0];
	// End of tags
	// Last bits of tags for optimized parsing
	private static final byte[] sendEndTail = DalberexProvider.toByteArray("nd/>");
	/**
	 * Tails are compared only after parseChunkHeader has consumed a prefix: "<Se" before "nd/>",
	 * "<S" before "ize>", and "</" before "Data>".
	 */
	private static final byte[] sizeEndTail = DalberexProvider.toByteArray("ize>");

	private static final byte[] dataEndTail = DalberexProvider.toByteArray("Data>");

	/**
	 * Compared by readErrorResponse after the leading 'F' has been consumed; nonFatalErrorTail is
	 * used the same way after 'N'.
	 */
	static final byte[] fatalErrorTail = DalberexProvider.toByteArray("atalError>");
	static final byte[] nonFatalErrorTail = DalberexProvider.toByteArray("onFatalError>");
	static final byte[] operationIndexClose = DalberexProvider
			.toByteArray("</OperationIndex>");

	/**
	 * Pool that created this connection; it also caches the SSL socket factory, so connectSsl
	 * builds that factory at most once per pool.
	 */
	private ConnectionPool factoryCache = null;
	boolean reserved = false;

	/**
	 * Sticky: once set, isClosed reports true without asking the socket.
	 */
	private boolean closed = false;

	/**
	 * While true, closeBatch writes the batch end marker and clears the cipher and IV.
	 */
	private boolean batch = false;
	/**
	 * This flag and the three below are set only by applyVersion, from the negotiated protocol
	 * version.
	 */
	private boolean versionPerRequest = false;
	private boolean negotiated = false;
	private ProtocolVersion protocolVersion = null;
	private transient Object cipher = null;
	private boolean batchSupported = false;
	private boolean oneShotSupported = false;

	/**
	 * Starts at 4096 and is doubled by growBuffer; the largest size it can reach is 1048576.
	 */
	private int bufferCapacity = 4096;
	private byte readBuffer[] = new byte[bufferCapacity];
	/**
	 * Invariant: the unread bytes are readBuffer[position .. position + available).
	 */
	private int available = 0;
	private int position = 0;

	/**
	 * Payload length from the most recent <Size> header; the bulk parsers also reuse it as a skip
	 * count after an error.
	 */
	private long chunkLength = 0;

	private String password;

	private long requestCounter = 0;
	/**
	 * Set once a whole Data element has been read; processData keeps looping until it is set.
	 */
	boolean dataComplete = false;
	/**
	 * Must be set through setLastUsed before lastUsedTime is called.
	 */
	private Date lastUsed = null;
	private boolean isAssigned = false;
	private byte[] iv;

	public boolean getIsAssigned() {
		return isAssigned;
	}

	public void setIsAssigned(boolean val) {
		isAssigned = val;
	}

	private ServerVersion serverVersion = null;
	public boolean supportsBatch() {
		return batchSupported;
	}

	public boolean supportsOneShot() {
		return oneShotSupported;
	}

	public void setBatch(boolean val) {
		batch = val;
	}

	public boolean getBatch() {
		return batch;
	}

	public boolean getVersionPerRequest() {
		return versionPerRequest;
	}

	/**
	 * Derives capability flags from the version. Example: 1.0 gives batch off, one-shot on and
	 * version-per-request on; 1.3 gives batch on, one-shot on and version-per-request off; 0.9
	 * changes no flags. Any exception, such as a null version, is swallowed and leaves the flags
	 * as they were.
	 */
	void applyVersion(ProtocolVersion version) {
		protocolVersion = version;
		try {
			if ((protocolVersion.getMajorNumber() == 1 && protocolVersion
					.getMinorNumber() >= 2)
					|| protocolVersion.getMajorNumber() > 1) {
				batchSupported = true;
			}
			if ((protocolVersion.getMajorNumber() >= 1 && protocolVersion
					.getMinorNumber() >= 0)) {
				versionPerRequest = false;
				negotiated = true;
				oneShotSupported = true;
			}
			if (protocolVersion.getMajorNumber() == 1
					&& protocolVersion.getMinorNumber() == 0)
				versionPerRequest = true;
		} catch (Exception ignored) {
		}
		// Logs only when a version was applied; getLogString needs a live socket.
		if (protocolVersion != null) {
			logger.debug("setVersion", "Negotiated Version " + protocolVersion.getVersionString() +
					" for connection " + getLogString());
		}
	}

	public String getVersionString() {
		if (protocolVersion == null)
			return null;
		return protocolVersion.getVersionString();
	}

	public ProtocolVersion getProtocolVersion() {
		return protocolVersion;
	}

	public void setCipher(Object val) {
		cipher = val;
	}

	public Object getCipher() {
		return cipher;
	}

	public void setIV(byte[] ivbuf) {
		iv = ivbuf;
	}

	public byte[] getIV() {
		return iv;
	}

	public int getPosition() {
		return position;
	}

	/**
	 * Builds the ID as connectionId * 1000000 + counter, and the counter wraps to 0 after 999999.
	 * Example: connection 7, fourth request (counter 3) gives 7000003.
	 */
	public synchronized long nextRequestID() {
		long id = requestCounter++;
		if (requestCounter >= 1000000)
			requestCounter = 0;
		return (connectionId * 1000000) + id;
	}

	private static long connectionCounter = 1;

	/**
	 * Class-wide counter that wraps back to 1, so connection numbers run from 1 to 999999 and are
	 * never 0.
	 */
	static synchronized long nextConnectionNumber() {
		long id = connectionCounter++;
		if (connectionCounter >= 1000000)
			connectionCounter = 1;
		return id;
	}
	private long connectionId;

	public long getConnectionID() {
		return connectionId;
	}

	public byte[] getReadBuffer() {
		return readBuffer;
	}

	ConnectionPool getFactoryCache() {
		return factoryCache;
	}

	/**
	 * Reached only through open, which assigns the socket and streams after construction.
	 */
	private Connection(ConnectionPool cp, String certAlias, String password,
			String keyStore, String keyStorePass) {
		factoryCache = cp;
		this.certAlias = certAlias;
		this.password = password;
		this.keyStorePath = keyStore;
		this.keyStorePass = keyStorePass;
		connectionId = Connection.nextConnectionNumber();
	}

	/**
	 * Protocol 0 opens plain TCP, 1 opens SSL and 666 takes the mock path, which leaves the socket
	 * null; any other value opens nothing. If negotiation fails, the connection is closed and the
	 * failure is rethrown as an IOException whose cause is the original exception.
	 */
	static Connection open(HostIPMapper hostIPMapper, int port, int protocol,
			int connectTimeout, int readTimeout, String certAlias, String password,
			String keyStore, String keyStorePass, boolean negotiate,
			boolean verifySSLCert, long handshakeTimeout, ConnectionPool cp, boolean isKMIP)
					throws IOException {
		logger.entry("getConnection", "getConnection new Connection");
		Connection connection = new Connection(cp, certAlias, password, keyStore,
				keyStorePass);
		if (protocol == 0) { // plain text
			connection.connectPlain(hostIPMapper.getIp(), port, connectTimeout,
					readTimeout);
		} else if (protocol == 1) { // SSL
			// With no key store given, SSL falls back to the JVM's own cacerts file under
			// java.home and its standard store password.
			if(keyStore == null || keyStore.trim().length() == 0) {
				String fileSep = System.getProperty("file.separator");
				connection.keyStorePath = System.getProperty("java.home") + fileSep + "lib"
						+ fileSep + "security" + fileSep + "cacerts";
				connection.keyStorePass = "changeit";
			}
			connection.connectSsl(hostIPMapper, port, connectTimeout, readTimeout, verifySSLCert, handshakeTimeout);
		}else if(protocol == 666){ // mock connection
			connection.makeMockConnection(hostIPMapper.getIp(),port,connectTimeout,readTimeout,verifySSLCert,handshakeTimeout);
		}
		// An empty or missing setting leaves the OS default; a non-numeric value is logged and
		// ignored.
		if (Config.receiveBufferSize != null
				&& !(Config.receiveBufferSize.equalsIgnoreCase(""))) {
			try {
				int receiveBufferSize = Integer.parseInt(Config.receiveBufferSize);
				connection.socket.setReceiveBufferSize(receiveBufferSize);
			} catch (NumberFormatException numberException) {
				logger.error("connection",
						"Value set for ReceiveBufferSize is not a Number");
			}
		}
		connection.inputStream = connection.socket.getInputStream();
		// Writes through getOutputStream are buffered here, while rawOutput writes straight to the
		// socket.
		connection.bufferedOutput = new BufferedOutputStream(connection.socket.getOutputStream(), 8196);
		try {
			// KMIP connections, and callers passing negotiate=false, skip negotiation, so
			// protocolVersion stays null and every capability flag stays false.
			if ( !isKMIP && negotiate){
				connection.negotiate();
			}
			return connection;
		} catch (Exception ie) {
			logger.debug("getConnection", "Exception while negotiation: ", ie);
			connection.close();
			IOException ioe = new IOException("Exception while negotiation");
			ioe.initCause(ie);
			throw ioe;
		}

	}

	public void setLastUsed(Date date) {
		lastUsed = date;
	}

	/**
	 * Throws a NullPointerException if setLastUsed has never been called.
	 */
	public long lastUsedTime() {
		return lastUsed.getTime();
	}

	/**
	 * Throws NotActiveException instead of handing out the stream of a closed connection.
	 */
	public OutputStream getOutputStream() throws IOException {
		if (this.isClosed()) {
			logger
			.warn("getOutputStream",
			"Attempt to get a output stream from a closed connecton");
			throw new NotActiveException("Closed Connection");
		}
		return bufferedOutput;
	}

	private OutputStream rawOutput = null;

	/**
	 * Creates the socket stream only if connectPlain or connectSsl has not set it. Bytes still
	 * waiting in bufferedOutput are not flushed first.
	 */
	public OutputStream getRawOutputStream() throws IOException {
		if (this.isClosed()) {
			logger.warn("getRawOutputStream",
			"Attempt to get a raw output stream from a closed connecton");
			throw new NotActiveException("Closed Connection");
		}
		if (rawOutput == null) {
			rawOutput = socket.getOutputStream();
		}
		return rawOutput;
	}

	public InputStream getInputStream() throws IOException {
		if (this.isClosed()) {
			logger.warn("getInputStream",
			"Attempt to get a input stream from a closed connecton");
			throw new NotActiveException("Closed Connection");
		}
		return inputStream;
	}

	/**
	 * Returns the value from setRemoteAddress, which is null if it was never called, and null once
	 * the connection is closed.
	 */
	public String getIPAddress() {
		if (this.isClosed()) {
			logger.warn("getIPAddress",
			"Attempt to get an IP address from a closed connecton");
			return null;
		}
		return ipAddress;
	}

	public String getHostName() {
		if (this.isClosed()) {
			logger.warn("getHostName",
			"Attempt to get an Host address from a closed connecton");
			return null;
		}
		return hostName;

	}

	private transient Socket socket = null;
	private transient OutputStream bufferedOutput = null;

	private transient InputStream inputStream = null;

	/**
	 * The read timeout becomes SO_TIMEOUT, so blocking reads in ensureAvailable throw
	 * SocketTimeoutException after that many milliseconds; 0 waits forever.
	 */
	private void connectPlain(String IP, int port, int connectTimeout, int readTimeout)
			throws IOException {
		socket = socketConnector.connectTcp(IP, port, connectTimeout);
		socket.setSoTimeout(readTimeout);
		socket.setTcpNoDelay(true);
		socket.setReuseAddress(true);
		rawOutput = socket.getOutputStream();
	}

	/**
	 * Builds the SSL factory only when the pool has none cached yet, then stores it so later
	 * connections from the same pool reuse it.
	 */
	private void connectSsl(HostIPMapper hostIPMapper, int port, int connectTimeout,
			int readTimeout, boolean verifySSLCert, long handshakeTimeout) throws IOException {
		SocketFactory factory = factoryCache.getSocketFactory();
		if (factory == null) {
			factory = socketConnector.getSSLSocketFactory(certAlias, password, keyStorePath, keyStorePass);
			if (factory == null)
				throw new NAEException("Unable to make SSL connection");
			factoryCache.setSocketFactory(factory);
		}
		socket = socketConnector.connectSsl(hostIPMapper, port, connectTimeout, factory, verifySSLCert, handshakeTimeout);
		socket.setSoTimeout(readTimeout);
		socket.setTcpNoDelay(true);
		socket.setReuseAddress(true);
		rawOutput = socket.getOutputStream();

	}

	/**
	 * Leaves the socket null, so nothing is connected on this path.
	 */
	public void makeMockConnection(String IP, int port, int connectTimeout,
			int readTimeout, boolean verifySSLCert, long handshakeTimeout)
					throws IOException {
		socket = null;
	}

	/**
	 * Checks in order: the sticky flag, the reflective Socket.isClosed, then a probe of the input
	 * stream. Any exception counts as closed, so a null socket reads as closed. The fallback also
	 * replaces the inputStream field with the socket's own stream.
	 */
	public boolean isClosed() {
		// Assume that if this Connection object has been closed even once then
		// the socket is closed
		if (closed)
			return true;
		if (socketIsClosedMethod != null) {
			try {
				Object result = socketIsClosedMethod.invoke(socket, (Object[]) null);
				if (result instanceof Boolean)
					return ((Boolean) result).booleanValue();
			} catch (InvocationTargetException ex) {
			} catch (IllegalAccessException ex) {
			}

			catch (Exception ex) {}
		}
		try {
			inputStream = socket.getInputStream();
			if (inputStream == null || inputStream.available() < 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Closes the buffered output first, so pending bytes are flushed, then the input, then the
	 * socket. If closing the input or the socket throws, the later steps and setting closed are
	 * skipped, and the error is only logged.
	 */
	public void close() {
		try {
			if (bufferedOutput != null) {
				try {
					bufferedOutput.close();
				} catch (IOException oe) {
					logger.debug("close","got exception when closing: {}",oe);
				}
				bufferedOutput = null;
			}
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
			if (socket != null) {
				socket.close();
				socket = null;
			}
			closed = true;
			if(logger.isDebugEnabled()) {
				logger.debug("close", "Connection Closed Successfully");
			}
		} catch (Throwable efe) {
			logger.debug("close","got exception when closing: {}",efe);
		}
	}

	/**
	 * Makes sure at least len unread bytes are buffered. It moves the unread bytes to the front,
	 * grows the buffer until its capacity is above len, and reads until it has enough. Example:
	 * capacity 4096, position 4000, available 50, len 200 moves the 50 bytes to index 0, then
	 * reads into [50, 4096) until available is at least 200. End of stream closes the connection
	 * and throws.
	 */
	private void ensureAvailable(int len) throws SocketTimeoutException,
	IOException {
		if (available >= len)
			return;
		if ((available > 0) && (position > 0))
			System.arraycopy(readBuffer, position, readBuffer, 0, available);
		position = 0;
		while (len >= bufferCapacity)
			growBuffer();
		while (available < len) {
			int read = inputStream.read(readBuffer, available, bufferCapacity
					- available);
			if (read <= 0) {
				this.closed = true;
				this.close();
				throw new IOException("Server closed connection");
			} else
				available += read;
		}
	}

	/**
	 * Blocks until a non-whitespace byte arrives and leaves that byte unconsumed at position.
	 */
	void skipWhitespace() throws SocketTimeoutException, IOException {
		while (true) {
			ensureAvailable(1);
			byte current = readBuffer[position];
			boolean isWhitespace = whitespaceTable[current];
			if (!isWhitespace)
				return;
			position++;
			available--;
		}
	}

	/**
	 * Passes required=true, so a wrong start tag closes the connection and throws ConnectException
	 * instead of returning 0.
	 */
	public int locateResponse(byte start[], byte end[])
	throws FatalErrorFromServerException, InvalidServerResponseException,
	SocketTimeoutException, IOException {
		return locateResponse(start, end, true);
	}

	/**
	 * Returns the byte length of the whole element, end tag included, measured from position, and
	 * does not consume it; the caller must skip it. Example: "<Foo>ab</Foo>" with end "</Foo>"
	 * starts scanning at 5, matches at 7 and returns 13. With required=false, a start-tag mismatch
	 * returns 0.
	 */
	public int locateResponse(byte start[], byte end[], boolean required)
	throws FatalErrorFromServerException, InvalidServerResponseException,
	SocketTimeoutException, IOException {
		boolean isGenericError = false;
		skipWhitespace();
		ensureAvailable(2);
		// A reply whose second byte is 'G' is treated as <GenericError>, whatever start tag the
		// caller asked for.
		if (readBuffer[position + 1] == genericErrorOpen[1]) {
			start = genericErrorOpen;
			end = genericErrorClose;
			isGenericError = true;
		}
		ensureAvailable(start.length);
		if (!matchesTag(start, required))
			return 0;
		int index = start.length;
		while (true) {
			ensureAvailable(index + end.length);
			// Checks '<', '/' and the final '>' first, so the inner loop compares only end[2 ..
			// length-2].
			if (readBuffer[position + index] == '<'
					&& readBuffer[position + index + 1] == '/'
					&& readBuffer[position + index + end.length - 1] == '>') {
				boolean foundEnd = true;
				for (int j = 2; j < end.length - 1; j++) {
					if (readBuffer[position + index + j] != end[j]) {
						foundEnd = false;
						break;
					}
				}
				if (foundEnd) {
					index += end.length;
					// A generic error closes the connection and throws, with the element's text in
					// the message.
					if (isGenericError) {
						this.close();
						closed = true;
						throw new FatalErrorFromServerException(
								"\nGeneric error:\n"
								+ DalberexProvider.toString(readBuffer, position,
										index));
					}
					return index;
				}
				index++;
				continue;
			}
			index++;
		}
	}

	/**
	 * Doubles the capacity and moves the unread bytes to the front. It refuses once the capacity
	 * has reached 1048576 (4096 doubled eight times), closing the connection, so no single read
	 * can need 1 MiB or more.
	 */
	void growBuffer() throws IOException {
		if (bufferCapacity >= 1048576) {
			this.close();
			closed = true;
			throw new IOException("Response is too large");
		}
		bufferCapacity *= 2;
		byte tmp[] = new byte[bufferCapacity];
		System.arraycopy(readBuffer, position, tmp, 0, available);
		readBuffer = tmp;
		position = 0;
	}

	private String certAlias;

	/**
	 * Set once <Data> has been consumed; together with chunkOpen it lets a data element be parsed
	 * across several calls.
	 */
	private boolean dataStarted = false;

	private boolean chunkOpen = false;
	/**
	 * Payload bytes of the current chunk not yet copied to the caller.
	 */
	private long chunkRemaining = -1;

	/**
	 * Used two ways: before an AuthTag is read, the caller sets a buffer whose length/4 is the
	 * number of hex characters to read; readAuthTag then replaces it with the decoded bytes.
	 * Example: a 64-byte buffer means 16 hex characters are decoded.
	 */
	private byte[] authTag;
	/**
	 * Set when an <AuthTag> is reached; processDataInternal then copies authTag into the output at
	 * the end of the data.
	 */
	private boolean authTagRead;

	public void setAuthTagByte(byte[] buf) {
		authTag = buf;
	}

	public byte[] getAuthTagByte() {
		return authTag;	
	}

	/**
	 * Clears both the tag and its flag, so the next data element does not copy a stale tag.
	 */
	public void resetAuthTag() {
		authTag = null;		
		authTagRead = false;
	}

	/**
	 * Reads a DataSet of DataSetElements; each element's KeyVersion content is skipped and its
	 * Data payload is appended to output. It returns the total number of bytes written. The loop
	 * stops when no bytes are buffered and the socket reports at most 16 pending, or when the
	 * output has no room left.
	 */
	public int processEncryptAllData(byte[] output, int pos, int size)
	throws InvalidServerResponseException, ShortBufferException,
	GeneralSecurityException, SocketTimeoutException, IOException {
		//<DataSet> example
		//<DataSet>
		//<DataSetElement>
		//<KeyVersion>1</KeyVersion>
		//<Data><Send/><Size>22</Size>blah23</Data>
		//</DataSetElement>
		//<DataSetElement>
		//<KeyVersion>1</KeyVersion>
		//<Data><Send/><Size>22</Size>blah23</Data>
		//</DataSetElement>
		//</DataSet>

		int returnValue = 0;
		skipWhitespace();
		expectBytes(dataSetOpen);

		while(true)
		{
			skipWhitespace();
			expectBytes(dataSetElementOpen);
			skipWhitespace();
			//<KeyVersion> ignore all tags/data until we see </KeyVersion>
			expectBytes(keyVersionOpen);
			ensureAvailable(1);
			// Skips key-version content one byte at a time until consumeChar swallows the '<' of
			// the closing tag.
			while(!consumeChar('<')) { skip(1); ensureAvailable(1); } //skip all data if any till </KeyVersion>
			//consumed the first '<' and remaining is /KeyVersion>, expect that
			expectBytes(keyVersionClose);
			//read entire data element
			int processed = -1;
			// Reset so that each element's inner loop runs until that element's own </Data>.
			dataComplete = false; //reset indicator
			while(!dataComplete)
			{
				processed = processDataInternal(output,pos,size);
				pos += processed;
				size -= processed;
				returnValue += processed;

				// Stops the inner loop when nothing is buffered and at most 16 bytes are pending,
				// so it does not block waiting for the rest.
				if(available <= 0 && inputStream.available() <= 16){
					break;
				}
				// A zero return means </Data> (or an AuthTag) was reached.
				if(processed == 0)
				{
					break;
				}
			}

			expectBytes(dataSetElementClose);
			if(available <= 0 && inputStream.available() <= 16){
				break;
			}
			if(size <= 0){
				break;
			}
		}

		skipWhitespace();
		expectBytes(dataSetClose);

		return returnValue;


	}

	/**
	 * Calls processDataInternal until </Data>, a full output, or an idle stream, and returns the
	 * bytes copied. It can return before </Data> has been read; the chunk state fields then let
	 * the next call pick up in the middle of a chunk.
	 */
	public int processData(byte[] output, int pos, int size)
	throws InvalidServerResponseException, ShortBufferException,
	GeneralSecurityException, IOException {
		int returnValue = 0;
		do {
			int processed = processDataInternal(output,pos,size);
			pos += processed;
			size -= processed;
			returnValue += processed;

			if(available <= 0 && inputStream.available() <= 16){
				break;
			}
			if(size <= 0){
				break;
			}
		} while(!dataComplete);
		return returnValue;
	}

	/**
	 * Copies at most one chunk per call, and returns 0 at the end of the data. Example: a Size of
	 * 10000 with 4000 bytes buffered returns 4000 and leaves 6000 in chunkRemaining; the next call
	 * refills the buffer and carries on. Throws ShortBufferException when size is smaller than the
	 * bytes it would copy.
	 */
	public int processDataInternal(byte[] output, int pos, int size)
	throws InvalidServerResponseException, ShortBufferException,
	GeneralSecurityException, SocketTimeoutException, IOException {
		if (!dataStarted) {
			skipWhitespace();
			expectBytes(dataOpen);
			dataStarted = true;
			chunkOpen = false;
			chunkLength = 0;
			chunkRemaining = 0;
		}
		if (!chunkOpen) {
			dataStarted = true;
			chunkOpen = false;
			skipWhitespace();
			// The decoded auth tag goes into output at pos but is not counted in the 0 returned.
			if(readNextChunk()) { //returns true once the data close tag is reached
				if(authTagRead)
					System.arraycopy(authTag, 0, output, pos, authTag.length);
				dataStarted = false;
				dataComplete = true;
				return 0;
			}
			chunkOpen = true;
			chunkRemaining = chunkLength;
		}

		ensureAvailable(1);
		// When the chunk is larger than what is buffered, everything buffered is handed over and
		// the chunk stays open.
		if (chunkRemaining > available) {
			if (size < available)
				throw new ShortBufferException("Output buffer is too short.");
			System.arraycopy(readBuffer, position, output, pos, available);
			position += available;
			chunkRemaining -= available;
			int retVal = available;
			available = 0;

			return retVal;

		}
		if (size < chunkRemaining) {
			throw new ShortBufferException("Output buffer is too short.");
		}
		// The rest of the chunk is buffered, so it is copied in full and the chunk is closed.
		System.arraycopy(readBuffer, position, output, pos, (int) chunkRemaining);
		available -= chunkRemaining;
		position += (int) chunkRemaining;
		chunkOpen = false;
		int retVal = (int) chunkRemaining;
		chunkRemaining = 0;


		return retVal;	
	}

	
	/**
	 * Fills one output slot per Data element and returns 0; the results are in output and
	 * errorsMap. Consecutive <Size> chunks of one element are appended to the same slot. A
	 * zero-length chunk records "Input data is null" for that index. Parse errors are recorded per
	 * index, and the parser moves on to the next element instead of closing.
	 */
	public int processDataBulkInternal(byte[][] output,Map<Integer, String> errorsMap)
	throws InvalidServerResponseException, ShortBufferException,
	GeneralSecurityException, IOException {

		int destPos = 0;
		int i = 0;
		while (i < output.length)
		{
			try
			{
				if (!dataStarted)
				{
					skipWhitespace();
					// forBulk=true makes a mismatch throw without closing, so the catch below can
					// skip to the next element.
					expectBytes(dataOpen,true);
					dataStarted = true;
					chunkOpen = false;
					chunkLength = 0;
					chunkRemaining = 0;
				}
				if (!chunkOpen)
				{
					dataStarted = true;
					chunkOpen = false;
					skipWhitespace();
					if(parseChunkHeader(true)) { //returns true once the data close tag is reached
						dataStarted = false;
					}
					chunkRemaining = chunkLength;
				}

				if (chunkLength == 0){
					dataStarted = false;
					destPos = 0;
					errorsMap.put(i, "Input data is null");
					i=i+1;
					continue;
				}
				// The whole chunk must fit in the buffer at once, so bulk chunks are limited by
				// growBuffer's 1 MiB ceiling.
				ensureAvailable((int)chunkRemaining);
				// When destPos is above 0, this is a further chunk of the same element, so the
				// existing slot is extended rather than replaced.
				output[i] = destPos > 0 ? Arrays.copyOf(output[i], destPos + (int)chunkLength) : new byte[(int)chunkLength];

				System.arraycopy(readBuffer, position, output[i], destPos, (int)chunkLength);
				position += chunkLength;
				available -= chunkLength;

				skipWhitespace();
				// Another <Size> straight after a chunk means more data for the same slot, for
				// example an auth tag sent as a chunk.
				if (matchesTag(sizeOpen,false))
				{
					//there is more data like AuthTag
					destPos += chunkLength;
					dataStarted = true;
					chunkOpen = false;
				}
				else
				{
					dataStarted = false;
					chunkOpen = false;
					destPos = 0; //reset the position counter once write is done
					expectChar('<');
					// After '<', '/' ends the element, 'A' appends the decoded AuthTag to the
					// slot, and 'F' parses a server error, which always throws. Any other byte
					// just moves on to the next slot.
					switch (readBuffer[position]) {
					case '/':
						position++;
						available--;
						expectBytes(dataEndTail);
						break;
					case 'A':
						authTagRead = true;						
						byte[] authData = readAuthTagBytes();
						byte outputWithAuthTAg[] = new byte[output[i].length+authData.length];
						System.arraycopy(output[i], 0, outputWithAuthTAg, 0, output[i].length);
						System.arraycopy(authData, 0, outputWithAuthTAg, output[i].length, authData.length);

						output[i] = outputWithAuthTAg;
						break;

					case 'F':
						readErrorResponse();
						break;
					}
					i++;
				}
			}
			catch(InvalidServerResponseException exp)
			{
				destPos = 0; //reset the position counter once write is done					
				dataStarted = false;
				chunkOpen = false;

				// The exception message holds the buffered text from position, so the offset of
				// </Data> in it is used as a byte count to skip past the failed element.
				int startIndex = 0, endIndex = 0, index = 0 ;
				String errMsg = null;
				String errorString = exp.getMessage();
				index = errorString.indexOf("</Data>");
				startIndex = errorString.indexOf("<ErrorString>");
				endIndex = errorString.indexOf("</ErrorString>");
				// The ErrorString text is recorded and the slot nulled only when both tags are
				// found after index 0; otherwise the slot keeps whatever it held.
				if ((startIndex > 0) && (endIndex > 0))
				{
					errMsg  = errorString.substring(startIndex+"<ErrorString>".length(),endIndex);
					errorsMap.put(i, errMsg);
					output[i] = null;
				}

				this.chunkLength = index + "</Data>".length();
				position += chunkLength;
				available -= chunkLength;
				i++;
			}
		}
		// note output[] byte array is populated
		dataComplete = true;

		return 0;	
	}
	
	/**
	 * Same element-per-slot parsing without an error map. Here a bad <Data> start closes the
	 * connection, and chunk headers are read with forBulk=false. A zero-length chunk yields an
	 * empty array instead of an error entry.
	 */
	public int processDataBulkInternal(byte[][] output)
	throws ShortBufferException,
	GeneralSecurityException, IOException {

		int destPos = 0;
		int i = 0;
		while (i < output.length)
		{
			try
			{
				if (!dataStarted)
				{
					skipWhitespace();
					expectBytes(dataOpen);
					dataStarted = true;
					chunkOpen = false;
					chunkLength = 0;
					chunkRemaining = 0;
				}

				if (!chunkOpen)
				{
					dataStarted = true;
					chunkOpen = false;
					skipWhitespace();
					if(readNextChunk()) { //returns true once the data close tag is reached
						dataStarted = false;
					}
					chunkRemaining = chunkLength;
				}

				ensureAvailable((int)chunkRemaining);
				output[i] = destPos > 0 ? Arrays.copyOf(output[i], destPos + (int)chunkLength) : new byte[(int)chunkLength];

				System.arraycopy(readBuffer, position, output[i], destPos, (int)chunkLength);
				position += chunkLength;
				available -= chunkLength;

				skipWhitespace();
				if (matchesTag(sizeOpen,false))
				{
					//there is more data like AuthTag
					destPos += chunkLength;
					dataStarted = true;
					chunkOpen = false;
				}
				else
				{
					dataStarted = false;
					chunkOpen = false;
					destPos = 0; //reset the position counter once write is done
					expectChar('<');
					switch (readBuffer[position]) {
					case '/':
						position++;
						available--;
						expectBytes(dataEndTail);
						break;
					case 'A':
						authTagRead = true;						
						byte[] authData = readAuthTagBytes();
						byte outputWithAuthTAg[] = new byte[output[i].length+authData.length];
						System.arraycopy(output[i], 0, outputWithAuthTAg, 0, output[i].length);
						System.arraycopy(authData, 0, outputWithAuthTAg, output[i].length, authData.length);

						output[i] = outputWithAuthTAg;
						break;

					case 'F':
						readErrorResponse();
						break;
					}
					i++;
				}
			}
			catch(InvalidServerResponseException exp)
			{
				destPos = 0; //reset the position counter once write is done					
				dataStarted = false;
				chunkOpen = false;

				int startIndex = 0, endIndex = 0, index = 0 ;
				String errorString = exp.getMessage();
				index = errorString.indexOf("</Data>");
				startIndex = errorString.indexOf("<ErrorString>");
				endIndex = errorString.indexOf("</ErrorString>");
				// On a parse error the slot is nulled when the message carries an ErrorString, and
				// the failed element is skipped the same way as in the overload above.
				if ((startIndex > 0) && (endIndex > 0))
				{
					output[i] = null;
				}

				this.chunkLength = index + "</Data>".length();
				position += chunkLength;
				available -= chunkLength;
				i++;
			}
		}
		// note output[] byte array is populated
		dataComplete = true;

		return 0;	
	}
	
	/**
	 * Sends a version request under a fresh ID, reads the server's banner first (which supplies
	 * serverVersion), then reads the version response matched to that ID and applies it.
	 */
	boolean negotiate() throws IOException, XMLException,
	GeneralSecurityException {
		long requestID = nextRequestID();
		XMLVersionRequest.write(this, requestID);
		try
		{
			BannerResponseProcessor ban = new BannerResponseProcessor();
			ban.processResponse(this, null);
			serverVersion = ban.getVersion();
		}
		catch (FatalErrorFromServerException fse)
		{
			throw fse;
		}

		VersionResponseProcessor versionProcessor = new VersionResponseProcessor();
		versionProcessor.processResponse(this, Long.toString(requestID));
		applyVersion(versionProcessor.getProtocolVersion());
		return true;
	}


	/**
	 * Accumulates decimal digits, for example "123" goes 0, 1, 12, 123. It rejects any non-digit
	 * byte and any value above Long.MAX_VALUE, and returns 0 for len 0.
	 */
	private final static long parseDecimal(byte[] buf, int start, int len)
	throws NumberFormatException {
		long ret = 0;
		for (int i = 0; i < len; i++) {
			int digit = buf[i + start] - zeroChar;
			if (digit < 0 || digit > 9)
				throw new NumberFormatException();
			if (ret > (Long.MAX_VALUE - digit) / 10)
				throw new NumberFormatException();
			ret = (10 * ret) + digit;
		}
		return ret;
	}

	boolean readNextChunk() throws IOException,
	InvalidServerResponseException, GeneralSecurityException {
		return parseChunkHeader(false);
	}

	/**
	 * Returns true at the end of the element: </Data>, an AuthTag, or <Send/> directly followed by
	 * </Data>. Returns false after a <Size>n</Size> header, leaving position on the first payload
	 * byte with chunkLength = n. forBulk stops tag mismatches from closing the connection.
	 */
	boolean parseChunkHeader(boolean forBulk) throws IOException,
	InvalidServerResponseException, GeneralSecurityException {
		// Buffers at least seven bytes so the lookahead reads below stay inside valid data.
		ensureAvailable(dataClose.length);
		expectChar('<');
		switch (readBuffer[position]) {
		case '/':
			position++;
			available--;
			expectBytes(dataEndTail,forBulk);
			return true;
		case 'A':
			authTagRead = true;			
			readAuthTag();
			return true;

		// 'S' starts either <Send/>, which may be followed by a Size header or by </Data>, or
		// <Size> directly.
		case 'S':
			position++;
			available--;
			if(consumeChar('e')) 
			{
				expectBytes(sendEndTail,forBulk);
				skipWhitespace();
				ensureAvailable(dataClose.length);
				expectChar('<');
				if (consumeChar('/')) {
					expectBytes(dataEndTail,forBulk);
					return true;
				}
				expectChar('S');
			}

			expectBytes(sizeEndTail,forBulk);
			// Digits are scanned only within buffered bytes; if the data runs out before the
			// closing '<', the size is rejected rather than refilled.
			ensureAvailable(10);
			int sizeStart = position;
			while (readBuffer[position] != '<') {
				if (readBuffer[position] < '0' || readBuffer[position] > '9') {
					this.close();
					closed = true;
					throw new InvalidServerResponseException(
					"Invalid characters in server response");
				}
				position++;
				available--;
				if (available == 0) {
					this.close();
					closed = true;
					throw new InvalidServerResponseException("Invalid chunk size");
				}
			}
			try {
				chunkLength = parseDecimal(readBuffer, sizeStart, position - sizeStart);
			} catch (NumberFormatException e) {
				this.close();
				closed = true;
				throw new InvalidServerResponseException("Invalid chunk size");
			}
			// Lengths above Integer.MAX_VALUE are rejected because callers cast chunkLength to
			// int.
			if (chunkLength < 0 || chunkLength > Integer.MAX_VALUE) {
				this.close();
				closed = true;
				throw new InvalidServerResponseException("Invalid chunk size");
			}
			expectBytes(sizeClose,forBulk);
			return false;
		case 'F':
		case 'N':
			// readErrorResponse always throws, so the close below runs only for unknown tag
			// letters.
			readErrorResponse();
			// fall through
		default:
			this.close();
			closed = true;
			throw new InvalidServerResponseException(
			"Invalid server response: "
			+ DalberexProvider.toString(readBuffer, position,
					available) + "\n");
		}
	}
	
	/**
	 * Reads tagLength hex characters, then consumes the length of "</AuthTag>" plus "</Data>"
	 * without checking those bytes. Example: a 64-byte authTag gives tagLength 16, so 33 bytes are
	 * consumed. Any shortfall is read straight from inputStream, bypassing readBuffer. Needs
	 * authTag set to a sized buffer beforehand.
	 */
	private void readAuthTag() throws InvalidServerResponseException, IOException{

		expectBytes("AuthTag>".getBytes("UTF-8"));

		String auth="";
		String AUTH_CLOSED = "</AuthTag>";
		String DATA_CLOSED = "</Data>";
		int tagLength = authTag.length/4; 

		int required  = tagLength + AUTH_CLOSED.length() + DATA_CLOSED.length();


		if (available >0){
			int consumed = Math.min(available, required);
			auth = new String(readBuffer, position, consumed); 
			available -= consumed;
			position += consumed;
		}


		if (auth.length()< required ){
			byte[] buf = new byte[required - auth.length()];

			int off = 0;
			while (off < buf.length) {
				int n = inputStream.read(buf, off, buf.length - off);
				if (n <= 0)
					throw new IOException("Server closed connection");
				off += n;
			}
			auth += new String(buf);
		}
		try {
			// Only the leading hex characters are decoded; the closing tags that were read with
			// them are dropped.
			authTag = DalberexProvider.hex2ByteArray(auth.substring(0, tagLength));
		} catch (NumberFormatException e) {
			this.close();
			closed = true;
			throw new InvalidServerResponseException("Invalid chunk size");
		}catch (Exception e) {
			this.close();
			closed = true;
			throw new InvalidServerResponseException("Invalid auth value found ..");

		}

	}
	/**
	 * Same layout as readAuthTag, but it buffers everything through ensureAvailable, leaves
	 * authTag untouched, returns the decoded bytes, and does not close the connection on failure.
	 */
	private byte[] readAuthTagBytes() throws InvalidServerResponseException, IOException{

		expectBytes("AuthTag>".getBytes("UTF-8"));
		try {
			String auth="";
			String AUTH_CLOSED = "</AuthTag>";
			String DATA_CLOSED = "</Data>";
			int tagLength = authTag.length/4; 
			
			int required  = tagLength + AUTH_CLOSED.length() + DATA_CLOSED.length();
			
			if (available < required ){
				ensureAvailable(required);
			}
			
			auth = new String(readBuffer, position, required);
			available -= required;
			position += required;
			
			if (auth.length()< required ){
				byte[] buf = new byte[required - auth.length()];
				
				inputStream.read(buf, available, buf.length);
				auth += new String(buf);
			}
			return DalberexProvider.hex2ByteArray(auth.substring(0, tagLength));
		} catch (NumberFormatException e) {
			throw new InvalidServerResponseException("Invalid chunk size");
		}catch (Exception e) {
			throw new InvalidServerResponseException("Invalid auth value found ..");

		}
	}

	/**
	 * Called with position on the 'F' or 'N' just after '<'. It collects the element text up to
	 * </Data>, closes the connection and always throws. The code is the text between the first '>'
	 * and the next '<'. The message runs from after <ErrorString> to the last '<'. Listed codes
	 * become specific security exceptions and any other code becomes
	 * InvalidServerResponseException, each with the full error text as its cause.
	 */
	void readErrorResponse() throws IOException,
	InvalidServerResponseException, GeneralSecurityException, IllegalStateException, SignatureException, InvalidParameterException {
		ensureAvailable(nonFatalErrorTail.length);
		int start = position;
		if (consumeChar('F'))
			expectBytes(fatalErrorTail);
		else if (consumeChar('N'))
			expectBytes(nonFatalErrorTail);
		// The '<' already consumed by the caller is written back so the collected text starts as a
		// full tag.
		ByteArrayOutputStream errorBuffer = new ByteArrayOutputStream();
		errorBuffer.write('<');
		errorBuffer.write(readBuffer, start, position - start);
		while (true) {
			// consumeTag refills the buffer as needed, and </Data> is consumed but not added to
			// errorBuffer.
			if (consumeTag(dataClose)) {
				closed = true;
				this.close();

				String errorMsg = DalberexProvider.toString(errorBuffer.toByteArray()) ;
				int ind = errorMsg.indexOf('>');
				String errorString = errorMsg.substring(ind+1, errorMsg.indexOf('<',ind));
				ind = errorMsg.indexOf("<ErrorString>");
				int len = "<ErrorString>".length();
				String errorMessage = errorMsg.substring(ind+len, errorMsg.lastIndexOf('<'));


				if(errorString.equals("303")){
					Exception ex = new NoSuchPaddingException(errorString+": "+errorMessage);
					InvalidServerResponseException e = new InvalidServerResponseException(
							"\nNAE Server returned the following error when processing data:\n"
							+ DalberexProvider.toString(errorBuffer
									.toByteArray()));
					ex.initCause(e);
					throw (NoSuchPaddingException) ex;
				}else if (errorString.equals("309") || errorString.equals("310")||errorString.equals("1345")) {
					Exception ex = new SignatureException(errorString+": "+errorMessage);
					InvalidServerResponseException e = new InvalidServerResponseException(
							"\nNAE Server returned the following error when processing data:\n"
							+ DalberexProvider.toString(errorBuffer
									.toByteArray()));
					ex.initCause(e);
					throw (SignatureException) ex;
				}else if (errorString.equals("301") || errorString.equals("302")||errorString.equals("1360")) {
					Exception ex = new IllegalBlockSizeException(errorString+": "+errorMessage);
					InvalidServerResponseException e = new InvalidServerResponseException(
							"\nNAE Server returned the following error when processing data:\n"
							+ DalberexProvider.toString(errorBuffer
									.toByteArray()));
					ex.initCause(e);
					throw (IllegalBlockSizeException) ex;
				} else if (errorString.equals("307") ||errorString.equals("308") ||errorString.equals("304") ||
						errorString.equals("305") ||errorString.equals("300") ||errorString.equals("306") ||
						errorString.equals("1344") ||errorString.equals("1302") ||errorString.equals("322")) {
					Exception ex = new IllegalStateException(errorString+": "+errorMessage);
					InvalidServerResponseException e = new InvalidServerResponseException(
							"\nNAE Server returned the following error when processing data:\n"
							+ DalberexProvider.toString(errorBuffer
									.toByteArray()));
					ex.initCause(e);
					throw (IllegalStateException) ex;
				}else if (errorString.equals("1400") || errorString.equals("1401") || errorString.equals("1403")||
						errorString.equals("1404") || errorString.equals("1421") || errorString.equals("1443")||
						errorString.equals("1444") || errorString.equals("1445") || errorString.equals("1440")||
						errorString.equals("1441") || errorString.equals("1450") || errorString.equals("1451")||
						errorString.equals("1460") || errorString.equals("1461") || errorString.equals("1462")||
						errorString.equals("1463") || errorString.equals("1464")||errorString.equals("1428")||
						errorString.equals("1442") || errorString.equals("1481") || errorString.equals("1482")||
						errorString.equals("1473") || errorString.equals("1474") || errorString.equals("1475")||
						errorString.equals("1109") || errorString.equals("116") || errorString.equals("113")||
						errorString.equals("1446") || errorString.equals("1447") || errorString.equals("1448")||
						errorString.equals("1449") || errorString.equals("1452")){
					Exception ex = new InvalidKeyException(errorString+": "+errorMessage);
					InvalidServerResponseException e = new InvalidServerResponseException(
							"\nNAE Server returned the following error when processing data:\n"
							+ DalberexProvider.toString(errorBuffer
									.toByteArray()));
					ex.initCause(e);
					throw (InvalidKeyException) ex;
				}else if (errorString.equals("1426") || errorString.equals("1427") || errorString.equals("1423")||
						errorString.equals("1322") || errorString.equals("1323")){
					Exception ex = new InvalidKeySpecException(errorString+": "+errorMessage);
					InvalidServerResponseException e = new InvalidServerResponseException(
							"\nNAE Server returned the following error when processing data:\n"
							+ DalberexProvider.toString(errorBuffer
									.toByteArray()));
					ex.initCause(e);
					throw (InvalidKeySpecException) ex;
				}else if (errorString.equals("1470") || errorString.equals("1471") || errorString.equals("1300")||
						errorString.equals("1301") || errorString.equals("1350") || errorString.equals("1001")||
						errorString.equals("320") || errorString.equals("1490")){
					Exception ex = new GeneralSecurityException(errorString+": "+errorMessage);
					InvalidServerResponseException e = new InvalidServerResponseException(
							"\nNAE Server returned the following error when processing data:\n"
							+ DalberexProvider.toString(errorBuffer
									.toByteArray()));
					ex.initCause(e);
					throw (GeneralSecurityException) ex;
				} else if(errorString.equals("1420") || errorString.equals("1424") || errorString.equals("1425")||
						errorString.equals("1422") || errorString.equals("1100") || errorString.equals("400")
						||errorString.equals("401") || errorString.equals("402") ||errorString.equals("403") 
						|| errorString.equals("404") || errorString.equals("405") ||errorString.equals("406") 
						||errorString.equals("407") || errorString.equals("408") ||errorString.equals("409")
						||errorString.equals("4010") || errorString.equals("411")){
					Exception ex = new InvalidParameterException(errorString+": "+errorMessage);
					InvalidServerResponseException e = new InvalidServerResponseException(
							"\nNAE Server returned the following error when processing data:\n"
							+ DalberexProvider.toString(errorBuffer
									.toByteArray()));
					ex.initCause(e);
					throw (InvalidParameterException) ex;
				}else if (errorString.equals("1320") || errorString.equals("1321") || errorString.equals("1303")||
						errorString.equals("1304")){
					Exception ex = new NoSuchAlgorithmException(errorString+": "+errorMessage);
					InvalidServerResponseException e = new InvalidServerResponseException(
							"\nNAE Server returned the following error when processing data:\n"
							+ DalberexProvider.toString(errorBuffer
									.toByteArray()));
					ex.initCause(e);
					throw (NoSuchAlgorithmException) ex;
				}else if (errorString.equals("1340") || errorString.equals("1341") || errorString.equals("1342")||
						errorString.equals("1343")){
					Exception ex = new InvalidAlgorithmParameterException(errorString+": "+errorMessage);
					InvalidServerResponseException e = new InvalidServerResponseException(
							"\nNAE Server returned the following error when processing data:\n"
							+ DalberexProvider.toString(errorBuffer
									.toByteArray()));
					ex.initCause(e);
					throw (InvalidAlgorithmParameterException) ex;
				} else if (errorString.equals("1472") || errorString.equals("1477") || errorString.equals("1478")||
						errorString.equals("1479") || errorString.equals("1324") || errorString.equals("1476")||
						errorString.equals("1480") || errorString.equals("1324") || errorString.equals("1500")||
						errorString.equals("1501") || errorString.equals("1502") || errorString.equals("1510")||
						errorString.equals("1511") || errorString.equals("1512") || errorString.equals("1520")||
						errorString.equals("1521") || errorString.equals("1522") || errorString.equals("1523")||
						errorString.equals("1524") || errorString.equals("1525") || errorString.equals("1526")||
						errorString.equals("1527") || errorString.equals("1528") || errorString.equals("1529")||
						errorString.equals("1530") || errorString.equals("1531") || errorString.equals("1532")||
						errorString.equals("1533") || errorString.equals("1534") || errorString.equals("1535")||
						errorString.equals("1536") || errorString.equals("1537") || errorString.equals("1540")||
						errorString.equals("1541") || errorString.equals("1542") || errorString.equals("1543")||
						errorString.equals("1544") || errorString.equals("1545") || errorString.equals("1546")||
						errorString.equals("1547") || errorString.equals("1548") || errorString.equals("1549")||
						errorString.equals("1550") || errorString.equals("1551") || errorString.equals("1552")||
						errorString.equals("1553")||errorString.equals("1554")||errorString.equals("1555")
						||errorString.equals("1556")||errorString.equals("1557")||errorString.equals("1558")
						||errorString.equals("1559")||errorString.equals("1561")||errorString.equals("1562")
						||errorString.equals("1101")||errorString.equals("1102")||errorString.equals("1103")
						||errorString.equals("1104")||errorString.equals("1105")||errorString.equals("1106")
						||errorString.equals("1108")||errorString.equals("1107")||errorString.equals("1563")){
					Exception ex = new CertificateException(errorString+": "+errorMessage);
					InvalidServerResponseException e = new InvalidServerResponseException(
							"\nNAE Server returned the following error when processing data:\n"
							+ DalberexProvider.toString(errorBuffer
									.toByteArray()));
					ex.initCause(e);
					throw (CertificateException) ex;
					
				}else {
					Exception ex = new InvalidServerResponseException(errorString+": "+errorMessage);
					InvalidServerResponseException e = new InvalidServerResponseException(
							"\nNAE Server returned the following error when processing data:\n"
							+ DalberexProvider.toString(errorBuffer
									.toByteArray()));
					ex.initCause(e);
					throw (InvalidServerResponseException) ex;

				}
			}
			byte b = readBuffer[position];
			errorBuffer.write(b);
			position++;
			available--;
		}
	}

	/**
	 * Does not refill the buffer, so the caller must already have the byte buffered; a mismatch
	 * closes the connection.
	 */
	void expectChar(char c) throws InvalidServerResponseException {
		if (readBuffer[position] != c) {
			this.close();
			closed = true;
			throw new InvalidServerResponseException("Invalid server response");
		}
		position++;
		available--;
	}

	void expectBytes(byte[] chars) throws IOException,
	InvalidServerResponseException {
		expectBytes(chars,false);
	}
	
	/**
	 * On mismatch nothing is consumed, and the message is the buffered text from position, which
	 * the bulk parsers search for </Data> and ErrorString.
	 */
	void expectBytes(byte[] chars, boolean forBulk) throws IOException,
	InvalidServerResponseException {
		ensureAvailable(chars.length);
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] != readBuffer[position + i]) {
				if(!forBulk){
					this.close();
				}
				throw new InvalidServerResponseException(DalberexProvider
						.toString(readBuffer, position, available)
						+ "\n");
			}
		}
		position += chars.length;
		available -= chars.length;
	}

	/**
	 * Does not refill; callers first make sure a byte is buffered.
	 */
	boolean consumeChar(char c) {
		if (readBuffer[position] == c) {
			position++;
			available--;
			return true;
		}
		return false;
	}

	/**
	 * Checks without consuming; closeConnection=true turns a mismatch into a close plus
	 * ConnectException instead of returning false.
	 */
	boolean matchesTag(byte[] chars, boolean closeConnection) throws IOException,
	InvalidServerResponseException {
		ensureAvailable(chars.length);
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] != this.readBuffer[this.position + i]) {
				if(closeConnection){
					this.close();
					closed = true;
					throw new ConnectException("Invalid server response");
				}else{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Consumes the tag only on a full match; a mismatch consumes nothing and leaves the connection
	 * open.
	 */
	boolean consumeTag(byte[] chars) throws IOException {
		ensureAvailable(chars.length);
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] != readBuffer[position + i]) {
				return false;
			}
		}
		position += chars.length;
		available -= chars.length;
		return true;
	}

	/**
	 * Moves the cursor without refilling, so the caller must already have i bytes buffered.
	 */
	public void skip(int i) {
		position += i;
		available -= i;
	}

	/**
	 * Writes the batch end marker straight to the raw socket stream, then clears the batch flag,
	 * cipher and IV. A write failure closes the connection and rethrows.
	 */
	public void closeBatch() throws IOException {
		if (batch) {
			try {
				OutputStream os = getRawOutputStream();
				XMLRequest.writeBatchEnd(os);
				setBatch(false);
				setCipher(null);
				iv = null;
			} catch (IOException ioe) {
				this.close();
				closed = true;
				throw ioe;
			}
		}
	}

	/**
	 * InetAddress.toString gives "host/ip", or "/ip" when no host name is known, so substring(1)
	 * drops the first character. Needs a live socket.
	 */
	public String getLogString() {
		return socket.getInetAddress().toString().substring(1) +", " 
		+Integer.toHexString(this.hashCode());
	}

	public final ServerVersion getServerVersion() {
		return serverVersion;
	}

	private String keyStorePath = null;

	private String keyStorePass = null;

	private String ipAddress;

	private String hostName;

	/**
	 * Supplies what getIPAddress and getHostName return.
	 */
	void setRemoteAddress(String ip, String host)
	{
		ipAddress = ip;
		hostName = host;
	}

	/**
	 * Changes the shared connector, so every SSL factory built afterwards uses this key store.
	 */
	static synchronized void setKeyStore(KeyStore keyStore) {
		socketConnector.setKeyStore(keyStore);
	}
}
