package com.dalberex.internal.session;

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
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.net.SocketFactory;

/**
 * This class provides functions to connect, read from, and write to the NAE Server.
 */
public final class Connection implements Serializable {

	/**
	 * To determine whether the socket is closed
	 */
	//Method to determine whether the socket is closed.
	static transient Method isClosedMethod;
	
	static{
		//Checking to see if the method exists
		try{
			// The Socket.isClosed method is looked up once. If it cannot be found, isClosed()
			// falls back to probing the input stream.
			Class  sockClass = Class.forName("java.net.Socket");
			isClosedMethod = sockClass.getMethod("isClosed");
			
		}catch(Exception ex){
			//If not, then let's forget it.
			isClosedMethod=null;
		}
		
	}
	
	private String keyStore =  null;
	private String keyStorePass =null;
	
	private static final DalberexLogger logger = new DalberexLogger("dalberex.internal.xml.Connection");

	/**
	 * The socket and its streams are transient, so a deserialized Connection has no socket and
	 * must not be used for I/O.
	 */
	private transient Socket socket = null;
	private transient OutputStream outputStream = null;
	private transient OutputStream rawOutputStream = null;
	private transient InputStream inputStream = null;
	private ConnectionPool socketFactoryCache = null;

	boolean pending = false;

	private boolean closed = false;

	private boolean batch = false;

	private boolean versionPerRequest = false;

	private boolean protocolSet = false;

	private ProtocolVersion protocolVersion = null;

	private transient Object cipher = null;
	private boolean supportsBatch = false;
	private boolean supportsOneShot = false;

	private int bufferSize = 4096;

	// Read-ahead buffer used for parsing responses
	private byte[] readBuffer = new byte[bufferSize]; //<== current bufffer used.

	/**
	 * Invariant: the unread bytes are readBuffer[position .. position + available). Every parsing
	 * method advances position and lowers available by the same amount.
	 */
	private int available = 0; //<== available length

	private int position = 0; //<== position

	//Different lengths and stuff
	private long chunkSize = 0;

	private long requestCounter = 0;

	boolean endOfData = false;

	//Last used time
	private Date lastUsed = null;

	//Is assigned to a process.
	private boolean isAssigned = false;

	private byte[] iv;

	/**
	 * access for ConnectionPool
	 * @return is assigned?
	 */
	public boolean getIsAssigned() {
		return isAssigned;
	}

	/**
	 * access for ConnectionPool
	 * @param assigned set assigned?
	 */
	public void setIsAssigned(boolean assigned) {
		isAssigned = assigned;
	}

	private ServerVersion serverVersion = null;

	/**
	 * Determine if the connected server supports batch.<br>
	 *
	 * @return
	 */
	public boolean supportsBatch() {
		return supportsBatch;
	}

	/**
	 * Determine if the connected server supports one shot requests.<br>
	 *
	 * @return
	 */
	public boolean supportsOneShot() {
		return supportsOneShot;
	}

	/**
	 * Enable/disable batch transmission.<br>
	 *
	 * @param enabled
	 */
	public void setBatch(boolean enabled) {
		batch = enabled;
	}

	/**
	 * Is batch transmission enabled?<br>
	 *
	 * @return
	 */
	public boolean getBatch() {
		return batch;
	}

	/**
	 * Returns whethe protocol version is negotiated per request.<br>
	 *
	 * @return
	 */
	public boolean getVersionPerRequest() {
		return versionPerRequest;
	}

	/**
	 * Sets the protocol version.  This depends on the server version.
	 * Tells that this is set, else negotiation is required.
	 * @param version
	 */
	void setVersion(ProtocolVersion version) {
		protocolVersion = version;
		// Any exception, such as a null version, is swallowed, and the flags keep their earlier
		// values.
		try{
			// Example: 1.0 gives one-shot with per-request versioning and no batch. 1.1 gives
			// one-shot only. 1.2 and later give batch and one-shot without per-request versioning.
			if ((protocolVersion.getMajorNumber() == 1 && protocolVersion.getMinorNumber() >= 2) || protocolVersion.getMajorNumber() > 1) {
				supportsBatch = true;
			}
            //setting the fields
			if (protocolVersion.getMajorNumber() >= 1 && protocolVersion.getMinorNumber() >= 0) {
				versionPerRequest = false;
				protocolSet = true;
				supportsOneShot = true;
			}
			if (protocolVersion.getMajorNumber() == 1 && protocolVersion.getMinorNumber() == 0) {
				versionPerRequest = true;
			}
		}catch(Exception ex){
			//just in case.
		}
		if (protocolVersion != null) {
			logger.debug("setVersion", "Negotiated Version {} for connection {}",
					protocolVersion.getVersionString(), this.getLogString());
		}
	}

	/**
	 * Returns  the target server version
	 * @return version string
	 */
	public String getVersionString() {
	    if (protocolVersion == null) {
	        return null;
	    }
	    return protocolVersion.getVersionString();
	}
	
	/**
	 * 
	 * @return the protocol version.
	 */
	public ProtocolVersion getProtocolVersion() {
		return this.protocolVersion;
	}

	/**
	 * Set the symmetric cipher associated with this connection.
	 *
	 * @param cipher_
	 */
	public void setCipher(Object cipher_) {
		cipher = cipher_;
	}

	/**
	 *
	 * @return the cipher.
	 */
	public Object getCipher() {
		return cipher;
	}

	/**
	 * Sets the initialization vector for the open connection.
	 *
	 * @param iv_ IV
	 */
	public void setIV(byte[] iv_) {
		iv = iv_;
	}

	/**
	 * Gets the initialization vector for the open connection.
	 *
	 * @return IV bytes
	 */
	public byte[] getIV() {
		return iv;
	}

	/**
	 * Returns the current reading position of this connection.
	 *
	 * @return
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * Return a fresh and unique request ID.
	 * @return
	 */
	public synchronized long nextRequestID() {
		long id = requestCounter++;
		if (requestCounter >= 1000000L) {
			requestCounter = 0;
		}
		// Packs the connection ID and a six-digit counter into one number. Example: connection 7,
		// counter 42 gives 7000042. The counter wraps from 999999 back to 0.
		return connectionID * 1000000L + id;
	}

	/**
	 * @return
	 */
	static synchronized long nextConnectionId() {
		// Connection IDs run 1 to 999999 and then start again at 1, so 0 is never returned.
		long id = connectionCounter++;
		if (connectionCounter >= 1000000L) {
			connectionCounter = 1;
		}
		return id;
	}

	/**
	 * @return
	 */
	public long getConnectionID() {
		return connectionID;
	}

	/**
	 * This is a sharable buffer to read data from this connection.
	 * It is a read-ahead buffer, so some data may already have
	 * been read.
	 * Position and available indicate the actual state of this buffer.
	 * @return readBuffer
	 */
	public byte[] getReadBuffer() {
		return readBuffer;
	}

	ConnectionPool getSocketFactoryCache() {
		return socketFactoryCache;
	}

	/**
	 * Object Constructor
	 * Just set all the private variables with new values
	 */
	private Connection(ConnectionPool cp, String certAlias_, String password_, String keyStore_,String keyStorePass_) {
		this.socketFactoryCache = cp;
		this.certAlias = certAlias_;
		this.password = password_;
		this.keyStore = keyStore_;
		this.keyStorePass = keyStorePass_;
		this.connectionID = nextConnectionId();
	}

	/**
	 * Create connection of required type
	 *
	 * @param IP
	 * @param port
	 * @param protocol
	 * @param certAlias
	 * @param password
	 * @param  keyStore
	 * @param keyStorePass
	 * @param negotiate
	 * @param verifySSLCert
	 * @param handshakeTimeout
	 * @param cp
	 * @return connection object
	 * @throws IOException IO Exception
	 */
	static Connection openConnection(
	        String IP,
			int port,
			int protocol,
			int connectTimeout,
			int readTimeout,
			String certAlias_,
			String password_,
			String keyStore_,
			String keyStorePass_,
			boolean negotiate,
			boolean verifySSLCert,
			long handshakeTimeout,
			ConnectionPool cp,
			boolean isKMIP) throws IOException {

		logger.entry("getConnection", "getConnection new Connection");

		Connection c = new Connection(cp,certAlias_,password_,keyStore_,keyStorePass_);
		if (protocol == 0) {
			c.connectPlain(IP, port, connectTimeout, readTimeout);
		} else if (protocol == 1) {
			c.connectSsl(IP, port, connectTimeout, readTimeout, verifySSLCert, handshakeTimeout);
		} else if (protocol == 666) {
			c.makeMockConnection(IP, port, connectTimeout, readTimeout, verifySSLCert, handshakeTimeout);
		}

		c.inputStream = c.socket.getInputStream();
	      
		// Writes through outputStream are buffered and reach the socket only when flushed.
		c.outputStream = new BufferedOutputStream(c.socket.getOutputStream(), 8196);
		
		try {
			// KMIP connections never perform XML version negotiation.
			if (!isKMIP && negotiate) {
				c.negotiateVersion();
			}
		} catch (Exception e) {
			logger.debug("getConnection","Exception while negotiation: ",e);
			c.close();
			throw new IOException("Exception while negotiation");
		}
		return c;
	}

	/**
	 * sets the initial time
	 *
	 * @param date
	 */
	public void setLastUsed(Date date) {
		lastUsed = date;
	}

	/**
	 *
	 * @return the last used time
	 */
	public long lastUsedTime() {
		// setLastUsed must be called first, or lastUsed is null and this throws.
		return lastUsed.getTime();
	}

	/**
	 *
	 * @return output stream of this connection
	 * @throws IOException
	 */
	public OutputStream getOutputStream() throws IOException {
		//checks if the connection is closed and then returns the stream
		if (isClosed()) {
			logger.warn("getOutputStream", "Attempt to get a output stream from a closed connecton");
			throw new NotActiveException("Closed Connection");
		}
		return outputStream;
	}

	/**
	 * Raw output stream does something like getOutputStream
	 * just it checks for Rawoutputstream specifically.
	 * @return  raw output stream of this connection
	 * @throws IOException
	 */
	public OutputStream getRawOutputStream() throws IOException {
		if (isClosed()) {
			logger.warn("getRawOutputStream", "Attempt to get a raw output stream from a closed connecton");
			throw new NotActiveException("Closed Connection");
		}
		if (rawOutputStream == null) {
			// The raw stream writes straight to the socket. Bytes written to it can go out ahead
			// of anything still held in the buffered outputStream.
			rawOutputStream = socket.getOutputStream();
		}
		return rawOutputStream;
	}

	/**
	 * Gets the input stream of this connection.
	 * @return input stream of this connection
	 * @throws IOException

	 */
	public InputStream getInputStream() throws IOException {
		if (isClosed()) {
			logger.warn("getInputStream", "Attempt to get a input stream from a closed connecton");
			throw new NotActiveException("Closed Connection");
		}
		return inputStream;
	}

	/**
	 * Return the IP address of the connected host.
	 *
	 * @return IP address
	 */
	public String getIPAddress() {
		if (isClosed()) {
			logger.warn("getIPAddress", "Attempt to get an IP address from a closed connecton");
			return null;
		}
		return socket.getInetAddress().getHostAddress();
	}

	/**
	 * Gets the remote host of this connection
	 *
	 * @return
	 */
	public String getHostName() {
		if (isClosed()) {
			logger.warn("getHostName", "Attempt to get an Host address from a closed connecton");
			return null;
		}
		return socket.getInetAddress().getHostName();
	}

	/**
	 * Create a plain (unsecure) TCP connection.
	 *
	 * @param IP
	 * @param port
	 * @param connectTimeout
	 * @param readTimeout
	 * @throws IOException
	 */
	private void connectPlain(String IP, int port, int connectTimeout, int readTimeout)
			throws IOException {
		socket = connector.connectTcp(IP, port, connectTimeout);
		socket.setSoTimeout(readTimeout);
		socket.setTcpNoDelay(true); //Nagle delay is disabled
		socket.setReuseAddress(true);
		rawOutputStream = socket.getOutputStream();
	}
	
	private String certAlias=null;
	private String password=null;
	
	/**
	 * Connects using the SSL protocol
     *
     *  @param IP
     *  @param port
     *  @param connectTimeout
     *  @param readTimeout
     *  @param verifySSLCert
     *  @param handshakeTimeout
     *  @throws IOException

	 *
	 */
	private void connectSsl(String IP, int port, int connectTimeout, int readTimeout,
			boolean verifySSLCert, long handshakeTimeout) throws IOException {
		// The SSL factory is cached on the pool. It is built from the credentials of the first
		// connection that needs it, and later connections reuse it.
		SocketFactory factory = socketFactoryCache.getSocketFactoryCache();
		if (factory == null) {
			factory=connector.getSSLSocketFactory(certAlias, password,keyStore,keyStorePass);
			socketFactoryCache.setSocketFactory(factory);
		}
		socket = connector.connectSsl(IP, port, connectTimeout, factory, verifySSLCert,
				handshakeTimeout);
		socket.setSoTimeout(readTimeout);
		socket.setTcpNoDelay(true); //Nagle delay is disabled
		socket.setReuseAddress(true);
		rawOutputStream = socket.getOutputStream();
	}

	/**
	 * A no-op connection
	 *
	 * @param IP
	 * @param port
	 * @param connectTimeout
	 * @param readTimeout
	 * @param verifySSLCert
	 * @param handshakeTimeout
	 * @throws IOException
	 */
	public void makeMockConnection(String IP, int port, int connectTimeout, int readTimeout,
			boolean verifySSLCert, long handshakeTimeout) throws IOException {
		socket = null;
	}

	/**
	 * Is this connection closed?
	 *
	 * @return True if closed or False if not
	 */
	public boolean isClosed() {
		if (closed) {
			return true;
		}
		//in case java socket implementation has this method, just use it instead of doing it the old way.
		if(isClosedMethod!=null){
			
			try{
				// Socket.isClosed only reports a close made on this side. A peer that went away
				// can still show as open here.
				Object o = isClosedMethod.invoke(socket, (Object[])null);

				if(o instanceof Boolean){
					return ((Boolean)o).booleanValue();
				}
			} catch(InvocationTargetException ite){
				//system has threw the error that the this method is not accessesible
				//we can just do nothing about it.
			} catch (IllegalAccessException iae){
				//throws the same error, just like the above one.
			} catch (Exception ex){
				//like above, if it fails due to any othe rprogramming mistake, do nothing do the use
				//of it by old method.
			}
		}
		//you do this only is not closed.
		//checking by getting the new input stream
		
		//do it the old way by trying to read something and see if it throws anyexception on available()
		try{
			// This fallback replaces the inputStream field with the socket's raw stream. With a
			// null socket it ends in the catch below, so the connection counts as closed.
			inputStream = socket.getInputStream();
			if(inputStream==null){
				return true;
			}
			//if an exception is thrown or nothing can be read,
			//it will be shown as closed.
			if(inputStream.available()<0){
				return true;
			}
		} catch(Exception ex){
			//ignore this , if it does
			return true;
		}
		return false;
	}

	/**
	 * Close the connection.
	 */
	public void close() {
		// Streams are closed before the socket. Each field is nulled so that a second close()
		// skips it. If any step throws, the later steps and the closed flag are skipped.
		try {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException oe) {
					logger.debug("close","got exception when closing: {}" ,oe);
				}
				outputStream = null;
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
			if (logger.isDebugEnabled()) {
				logger.debug("close","Connection Closed Successfully");
			}
		} catch (Throwable e) {
			logger.debug("close","got exception when closing: {}" ,e);
		}
	}

	//==========> Buffered reading part
	/**
	 * Reads at least len bytes as the Response returned.
	 *
	 * @len input value for this.
	 * @throws IOException
	 */
	private void ensureAvailable(int len) throws SocketTimeoutException, IOException {
		if (available >= len) {
			return;
		}
		// Unread bytes are moved to the front of the buffer so that the read below can fill the
		// rest of it.
		if (available > 0 && position > 0) {
			//Move the content of the buffer to the beginning
			System.arraycopy(readBuffer, position, readBuffer, 0, available);
		}
		position = 0;
		// The buffer must be strictly larger than len. Example: with bufferSize 4096, a request
		// for 4096 or 5000 bytes grows it to 8192.
		while (len >= bufferSize) {
			// The required length is greater than the current buffer
			// => Extend the buffer
			growBuffer();
		}
		//Data is added till the time size is not reached?
		while (available < len) {
			int readBytes = inputStream.read(readBuffer, available, bufferSize - available);
			// End of stream in the middle of a response leaves the connection unusable, so it is
			// closed before the IOException is thrown.
			if (readBytes <= 0) {
				// we should never get here
				closed = true;
				close();
				throw new IOException("Server closed connection");
			}
			available += readBytes;
		}
	}

	// Table of byte values that are skipped before a token is parsed
	static private boolean[] whitespaceTable = new boolean[256];
	static {
		for (int i = 0; i < 256; i++) {
			whitespaceTable[i] = false;
		}
		whitespaceTable[0x09] = true;
		whitespaceTable[0x0a] = true;
		whitespaceTable[0x0d] = true;
		whitespaceTable[0x20] = true;
	}

	/**
	 * @throws IOException
	 */
	void skipWhitespace() throws SocketTimeoutException, IOException {
		byte ch;
		while (true) {
			ensureAvailable(1);
			ch = readBuffer[position];
			if (!whitespaceTable[ch]) {
				return;
			}
			position++;
			available--;
		}
	}

	/**
	 * Locate a start and end token before continuing to read a response message
	 *
	 * @param start
	 * @param end
	 * @return end position
	 * @throws FatalErrorFromServerException
	 * @throws InvalidServerResponseException
	 * @throws IOException
	 */
	public int locateResponse(byte[] start, byte[] end)
			throws FatalErrorFromServerException, InvalidServerResponseException, SocketTimeoutException, IOException {
		return locateResponse(start, end, true);
	}

	/**
	 * Locate a start and end token; a missing start token is fatal only if required is set
	 *
	 * @param start
	 * @param end
	 * @param required
	 * @return	 end
	 * @throw FatalErrorFromServerException
	 * @throw InvalidServerResponseException
	 * @throws IOException
	 */
	public int locateResponse(byte[] start, byte[] end, boolean required)
			throws FatalErrorFromServerException, InvalidServerResponseException, SocketTimeoutException, IOException {
		boolean isGenericError = false;
		skipWhitespace();
		ensureAvailable(2);
		// Every response starts with '<', so only the second byte is compared. Any response whose
		// second byte matches that of "<GenericError>" is parsed with the generic error tags
		// instead of the requested ones.
		if (readBuffer[position + 1] == genericErrorStart[1]) { //does checking if the response is of the error type
			start = genericErrorStart;
			end = genericErrorEnd;
			isGenericError = true;
		}
		ensureAvailable(start.length);
		// A mismatch throws and closes the connection when required is true. Otherwise 0 is
		// returned with nothing consumed.
		if (!matchBytes(start, required)) {
			return 0;
		}
		int index = start.length;
		while (true) { //loop that goes through each of the data sets and skips out if the match is found else extends the length of the index to find the next reponse
			ensureAvailable(index + end.length);
			// A cheap pre-check on '<', '/' and the closing '>' before comparing the inner bytes.
			// Example: for "</Result>" (length 9), offsets 0, 1 and 8 are tested first, then bytes
			// 2 to 7.
			if (readBuffer[position + index] != '<'
					|| readBuffer[position + index + 1] != '/'
					|| readBuffer[position + index + end.length - 1] != '>') {
				index++;
				continue;
			}
			boolean foundEnd = true;
			for (int j = 2; j < end.length - 1; j++) {
				if (readBuffer[position + index + j] != end[j]) {
					foundEnd = false;
					break;
				}
			}
			if (foundEnd) {
				index += end.length;
				break;
			}
			index++; //increment the index position
		}
		if (isGenericError) { //if we have reached the end of the generic error then we should close the connection and this throws that particular error
			close();
			// close() catches every Throwable and can stop before setting its own flag. Setting
			// closed here keeps isClosed() true even then.
			closed = true;
			throw new FatalErrorFromServerException("\nGeneric error:\n"
					+ DalberexProvider.toString(readBuffer, position, index));
		}
		// The returned index is a length counted from position, covering the start tag through the
		// end tag. Nothing is consumed here, and the bytes stay in readBuffer for the caller.
		return index;
	}

	/**
	 * Method that increases the buffer size
	 * @throws IOException
	 */
	void growBuffer() throws IOException {
		// The buffer doubles from 4096 up to 1 MiB. A request that would need more closes the
		// connection instead.
		if (bufferSize >= 1024 * 1024) {
			close();
			closed = true;
			throw new IOException("Response is too large");
		}
		bufferSize *= 2; //the buffer size is increased by 2 and the elements are copied to
		byte[] tmp = new byte[bufferSize];//the new blank buffer set of the new buffer size created
		System.arraycopy(readBuffer, position, tmp, 0, available);
		readBuffer = tmp;
		position = 0;
	}

	//Big data chunk handling
	private boolean dataStarted = false;

	private boolean chunkOpen = false;

	private long remainingChunk = -1;

	//===========> Big data handling part
	private static final byte[] dataSetStart = DalberexProvider.toByteArray("<DataSet" + ">");

	private static final byte[] dataSetEnd = DalberexProvider.toByteArray("</DataSet>");

	private static final byte[] dataSetElementStart = DalberexProvider.toByteArray("<DataSetElement>");

	private static final byte[] dataSetElementEnd = DalberexProvider.toByteArray("</DataSetElement>");

	private static final byte[] keyVersionStart = DalberexProvider.toByteArray("<KeyVersion>");

	private static final byte[] keyVersionEnd = DalberexProvider.toByteArray("/KeyVersion>");

	/**
	 * Bulk encryption handler.
	 * The key version in each element is skipped.
	 * @param output
	 * @param offset
	 * @param len
	 * @return amount of data written in this output
	 * @throws InvalidServerResponseException
	 * @throws ShortBufferException
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public int processEncryptAllData(byte[] output, int offset, int len)
			throws InvalidServerResponseException, ShortBufferException, GeneralSecurityException, SocketTimeoutException, IOException {
		int returnValue = 0;
		skipWhitespace();
		expectBytes(dataSetStart);
		// One iteration per DataSetElement. The loop stops when no more input is at hand or the
		// output is full.
		do {
			skipWhitespace();
			expectBytes(dataSetElementStart);
			skipWhitespace();
			expectBytes(keyVersionStart);
			// Skips the key version value up to and including the next '<'. That is why
			// keyVersionEnd has no leading '<'.
			ensureAvailable(1);
			while (!consumeChar('<')) {
				skip(1);
				ensureAvailable(1);
			}
			expectBytes(keyVersionEnd);
			int processed = -1;
			endOfData = false;
			// The inner loop ends at end of data, when nothing is buffered or ready, or when a
			// call copied nothing.
			do {
				processed = processDataInternal(output, offset, len);
				offset += processed;
				len -= processed;
				returnValue += processed;
			} while (!endOfData && (available > 0 || inputStream.available() > 16) && processed != 0);

			expectBytes(dataSetElementEnd);// One data chunk read
		} while ((available > 0 || inputStream.available() > 16) && len > 0);
		skipWhitespace();
		expectBytes(dataSetEnd);
		return returnValue;
	}

	/**
	 * Reads as much encrypted data as is available in the input buffer and pipes it
	 * to the specified output buffer.
	 *
	 * If len is 0 or the end of the input stream is reached (without possibly reading
	 * the full input buffer) no more data is read. This indicates that we have reached
	 * the end of this stream. The next response is yet to be read from the underlying
	 * network connection.
	 *
	 * @param output
	 * @param offset
	 * @param len
	 * @return
	 * @throws InvalidServerResponseException
	 * @throws ShortBufferException
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public int processData(byte[] output, int offset, int len)
			throws InvalidServerResponseException, ShortBufferException, GeneralSecurityException, IOException {
		int returnValue = 0;
		do{
			int processed = processDataInternal(output, offset, len);
			offset += processed;
			len -= processed;
			returnValue += processed;
		} while (!endOfData && (available > 0 || inputStream.available() > 16) && len > 0);
		return returnValue;
	}

	private byte[] authTag;
	private boolean hasAuthTag;

	/**
	 *
	 * @param output
	 * @param offset
	 * @param len
	 * @return
	 * @throws InvalidServerResponseException
	 * @throws ShortBufferException
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public int processDataInternal(byte[] output, int offset, int len)
			throws InvalidServerResponseException, ShortBufferException, GeneralSecurityException, SocketTimeoutException, IOException {
		// State machine across calls. dataStarted means "<Data>" was consumed. chunkOpen means a
		// Size header was read and remainingChunk bytes of it are still to be copied.
		if (!dataStarted) { //Start of data size
			skipWhitespace();
			expectBytes(dataStart);
			dataStarted = true;
			chunkOpen = false;
			chunkSize = 0;
			remainingChunk = 0;
		}
		if (!chunkOpen) {
			dataStarted = true;
			chunkOpen = false;
			skipWhitespace();
			if (readChunkHeader()) {
				if (hasAuthTag) {
					// The tag is written at the very end of the whole output array, not after
					// offset. The caller must reserve authTag.length bytes there.
					System.arraycopy(authTag, 0, output, output.length - authTag.length, authTag.length);
					hasAuthTag = false;
				}
				dataStarted = false;
				endOfData = true;
				return 0;
			}
			chunkOpen = true;
			remainingChunk = chunkSize;
		}
		ensureAvailable(1);
		// The chunk continues past the buffered bytes, so all buffered bytes are copied and len
		// must cover all of them. Otherwise only the rest of the chunk is copied. Example: a
		// 5000-byte chunk with 4000 bytes buffered returns 4000 and leaves remainingChunk at 1000.
		if (remainingChunk > available) {
			// End not reached: copy all data
			if (len >= available) {
				System.arraycopy(readBuffer, position, output, offset, available);
				position += available;
				remainingChunk -= available;
				int retVal = available;
				available = 0;
				return retVal;
			} else {
				throw new ShortBufferException("Output buffer is too short.");
			}
		} else {
			// End reached: copy until end of data
			if (len >= remainingChunk) {
				System.arraycopy(readBuffer, position, output, offset, (int) remainingChunk);
				available -= (int) remainingChunk;
				position += (int) remainingChunk;
				chunkOpen = false;
				int retVal = (int) remainingChunk;
				remainingChunk = 0;
				return retVal;
			} else {
				throw new ShortBufferException("Output buffer is too short.");
			}
		}
	}

	/**
	 * This method implements the batch decryption.
	 *
     * If the end of the input stream is reached (without possibly reading
     * the full input buffer) no more data is read. This indicates that we have reached
     * the end of this stream. The next response is yet to be read from the underlying
     * network connection.
     *
     * @param output
     * @return
     * @throws InvalidServerResponseException
     * @throws ShortBufferException
     * @throws GeneralSecurityException
     * @throws IOException
	 */
	public int processDataBulkInternal(byte[][] output)
			throws InvalidServerResponseException, ShortBufferException, GeneralSecurityException, IOException {
		int destPos=0;
		int i=0;
		while (i<output.length){
			// Each output element may be built from several Size chunks, concatenated at destPos.
			if (!dataStarted) { //Start of data size, actually there are two size blocks
				skipWhitespace();
				expectBytes(dataStart);
				dataStarted = true;
				chunkOpen = false;
				chunkSize = 0;
				remainingChunk = 0;
			}
			if (!chunkOpen) {
				dataStarted = true;
				chunkOpen = false;
				skipWhitespace();
				if (readChunkHeader()) {
					dataStarted = false;
				}
				remainingChunk = chunkSize;
			}
			// Each chunk must fit in the space left in the current output element.
			if (chunkSize > output[i].length - destPos) {
				throw new ShortBufferException("Output buffer is too short.");
			}
			ensureAvailable((int) remainingChunk);
			System.arraycopy(readBuffer, position, output[i], destPos, (int)chunkSize);
			position += chunkSize;
			available -= chunkSize;
			
			skipWhitespace();
			// A following "<Size>" is only peeked, not consumed. readChunkHeader reads it on the
			// next pass.
			if (matchBytes(sizeStart, false)) {
				// another chunk follows for the same output element
				destPos += chunkSize;
				dataStarted = true;
				chunkOpen = false;
			} else {
				dataStarted = false;
				chunkOpen = false;
				destPos=0;
				expectBytes(dataEnd);
				i++;
			}
		}
		// This method always returns 0. Callers learn that it has finished through endOfData.
		endOfData = true;
        return 0;
	}

	/**
	 * @return
	 * @throws IOException
	 * @throws SignatureException
	 * @throws InvalidParameterException
	 * @throws IllegalStateException
	 * @throws GeneralSecurityException
	 * @throws XMLException
	 */
	boolean negotiateVersion()
			throws IOException, XMLException, GeneralSecurityException {
		long requestID = nextRequestID();
		XMLVersionRequest.write(this, requestID);
		try{
			BannerResponseProcessor ban = new BannerResponseProcessor();
			// The banner is read before the version response because both arrive on the same
			// stream, in that order after the request.
			ban.processResponse(this,null);
			serverVersion = ban.getVersion();
		}catch(FatalErrorFromServerException fe){
			throw fe;
		}
		VersionResponseProcessor versionProcessor = new VersionResponseProcessor();
		versionProcessor.processResponse(this, Long.toString(requestID));
		this.setVersion(versionProcessor.getProtocolVersion());
		return true;
	}


	// Mini decimal number parser without bounds checking or sign checking etc.
	/**
	 * Parse the decimal number.
	 * @param buf
	 * @param start
	 * @param len
	 * @return  the decimal value
	 * @throws NumberFormatException
	 */
	private static final long parseDecimal(byte[] buf, int start, int len)
			throws NumberFormatException {
		long ret = 0;
		for (int i = 0; i < len; i++) {
			// zeroChar is the byte of "0". Example: the bytes "123" give 123. A zero length gives
			// 0.
			int digit = buf[i + start] - zeroChar;
			if (digit < 0 || digit > 9) {
				throw new NumberFormatException();
			}
			ret = ret * 10 + digit;
		}
		return ret;
	}

	/**
	 * Read the new chunk header and determine its size and the value of the closed flag
	 * @return
	 * @throws IOException
	 * @throws InvalidServerResponseException
 	 * @throws GeneralSecurityException 
	 */
	boolean readChunkHeader()
			throws IOException, InvalidServerResponseException, GeneralSecurityException {
		// 1st, check for ends of data
		ensureAvailable(dataEnd.length);
		// The dataEnd.length bytes ensured above let the switch read past the '<' without
		// refilling.
		expectChar('<');
		switch (readBuffer[position]) {
			case 'A':
				hasAuthTag = true;
				readAuthTag();
				expectBytes("</AuthTag>".getBytes("UTF-8"));
				expectBytes("</Data>".getBytes("UTF-8"));
				return true;
			case 'S':
				//Size reading
				position++;
				available--;
				// "<Send/>" ends a block. It must be followed by either "</Data>" or another
				// "<Size>".
				if (consumeChar('e')) {
					//End of block
					expectBytes(sendEndSuffix);
					skipWhitespace();
					ensureAvailable(dataEnd.length);
					expectChar('<');
					if (consumeChar('/')) {
						//End of send
						expectBytes(dataSuffix);
						return true;
					} else {
						if (readBuffer[position] == 'F'
								|| readBuffer[position] == 'N') {
							handleErrorResponse();
						}
						expectChar('S');
					}
				}
				//Size block
				expectBytes(sizeSuffix);
				ensureAvailable(10); // Ten digits: Max signed 32 bit  is
										// 2147483647
				int sizeStart = position;
				// The digits are scanned in place, without calling ensureAvailable, because a
				// refill could compact the buffer and leave sizeStart pointing at the wrong bytes.
				// All digits and the following '<' must already be buffered. Running out throws
				// "Invalid chunk size" rather than reading more.
				while (readBuffer[position] != '<') { //This is like the skipWhitespace() one that checks for the numbers
					if (readBuffer[position] >= '0'
							&& readBuffer[position] <= '9') {
						position++;
						available--;
						if (available == 0) {
							close();
							closed = true;
							throw new InvalidServerResponseException(
									"Invalid chunk size");
						}
					} else {
						close();
						closed = true;
						throw new InvalidServerResponseException(
								"Invalid characters in server response");
					}
				}
				try {
					// An empty digit run parses as 0, so "<Size></Size>" is taken as a zero-length
					// chunk.
					chunkSize = parseDecimal(readBuffer, sizeStart, position - sizeStart);
				} catch (NumberFormatException e) {
					close();
					closed = true;
					throw new InvalidServerResponseException("Invalid chunk size");
				}
				// parseDecimal does no overflow check. A value that wrapped negative is rejected
				// here, as is anything that would not fit the int casts used when copying.
				if (chunkSize < 0 || chunkSize > Integer.MAX_VALUE) {
					close();
					closed = true;
					throw new InvalidServerResponseException("Invalid chunk size");
				}
				expectBytes(sizeEnd);
				return false;
			// An error element inside the data. handleErrorResponse always throws and closes the
			// connection.
			case 'N':
			case 'F':
				handleErrorResponse();
				return true;
			// "</Data>": the data element ended with no further chunk.
			case '/':
				position++;
				available--;
				expectBytes(dataSuffix);
				return true;
			default:
				close();
				closed = true;
				throw new InvalidServerResponseException("Invalid server response: " + 
						DalberexProvider.toString(readBuffer, position, available)
						+ "\n");
		}
	}
	
	/**
	 * Method to read the authentication tag.
	 * @throws InvalidServerResponseException
	 * @throws IOException
	 */
	private void readAuthTag() throws InvalidServerResponseException, IOException {
		// Authentication tag block
		expectBytes("AuthTag>".getBytes("UTF-8"));
		int sizeStart = position;
		// As with the size digits, the hex text is scanned in place without refilling. The whole
		// tag value must already be buffered, or the response is rejected.
		while (readBuffer[position] != '<') {
			position++;
			available--;
			if (available == 0) {
				close();
				closed = true;
				throw new InvalidServerResponseException("Invalid chunk size");
			}
		}
		try {
			String s = new String(readBuffer, sizeStart, position - sizeStart);
			authTag = DalberexProvider.hex2ByteArray(s);
		} catch (NumberFormatException e) {
			close();
			closed = true;
			throw new InvalidServerResponseException("Invalid chunk size");
		}
		if (chunkSize < 0) {
			close();
			closed = true;
			throw new InvalidServerResponseException("Invalid chunk size");
		}
	}

	//=========> Error handling part
	/**
	 * Receives and handles an error response from the server
	 * (&lt;FatalError&gt; or &lt;NonFatalError&gt;). When this method is called,
	 * the initial '&lt;' has already been consumed.
	 *
	 * The connection is closed and an exception matching the server's
	 * error code is thrown.
	 *
	 * @throws IOException IO Exception
	 * @throws InvalidServerResponseException Invalid Server response
	 * @throws GeneralSecurityException
	 * @throws InvalidParameterException
	 * @throws SignatureException
	 * @throws IllegalStateException
	 */
	void handleErrorResponse()
			throws IOException, InvalidServerResponseException, GeneralSecurityException, IllegalStateException, SignatureException, InvalidParameterException{
		// Enough bytes for the longer error tag are buffered before consumeChar and expectBytes
		// run.
		ensureAvailable(nonFatalErrorSuffix.length);

		// The '<' was consumed by the caller, so start points just past it. The '<' is written
		// back into errorBuffer below.
		int start = position;

		if (consumeChar('F')) {
			expectBytes(fatalErrorSuffix);
		} else if (consumeChar('N')) {
			expectBytes(nonFatalErrorSuffix);
		}

		ByteArrayOutputStream errorBuffer = new ByteArrayOutputStream();
		errorBuffer.write('<');
		errorBuffer.write(readBuffer, start, position - start);

		// collect the error response until the closing '</Data>'
		while (true) {
			// Bytes are collected one at a time until "</Data>". The connection is always closed
			// before the exception is thrown.
			if (consumeBytes(dataEnd)) {
				String errorMsg;
				closed=true;
				close();
				String errorCode;
				String errorText;
				errorMsg = DalberexProvider.toString(errorBuffer.toByteArray());
			
				// The error code is the text between the first '>' and the next '<'. For
				// "<X>12<Y>..." the code is "12".
				int ind = errorMsg.indexOf('>');
				errorCode = errorMsg.substring(ind+ 1,  errorMsg.indexOf('<', ind));

				ind = errorMsg.indexOf("<ErrorString>");
				int len = ("<ErrorString>").length();

				// The error text runs from after "<ErrorString>" to the last '<' in the collected
				// message.
				errorText = errorMsg.substring(ind + len,  errorMsg.lastIndexOf('<'));

				// Server error codes are mapped to standard exception types. The full response
				// text is kept as the cause.
				if (errorCode.equals("303")) {
					Exception e = new NoSuchPaddingException(errorCode +": "+errorText);
					e.initCause(new InvalidServerResponseException(
							"\nNAE Server returned the following error when processing data:\n"
							+ DalberexProvider.toString(errorBuffer.toByteArray())));
					throw (NoSuchPaddingException)e;
				} else if (errorCode.equals("309") || errorCode.equals("310")
						|| errorCode.equals("1345")) {
					Exception e = new SignatureException(errorCode +": "+errorText);
					e.initCause(new InvalidServerResponseException(
							"\nNAE Server returned the following error when processing data:\n"
							+ DalberexProvider.toString(errorBuffer.toByteArray())));
					throw (SignatureException)e;
				} else if (errorCode.equals("301") || errorCode.equals("302") 
					|| errorCode.equals("1360")) {
					Exception e = new IllegalBlockSizeException(errorCode +": "+errorText);
					e.initCause(new InvalidServerResponseException(
							"\nNAE Server returned the following error when processing data:\n"
							+ DalberexProvider.toString(errorBuffer.toByteArray())));
					throw (IllegalBlockSizeException)e;
				} else if (errorCode.equals("307") || errorCode.equals("308")
				    || errorCode.equals("304") || errorCode.equals("305")
				    || errorCode.equals("300") || errorCode.equals("306")
					|| errorCode.equals("1344") || errorCode.equals("1302")
					|| errorCode.equals("322")) {
					Exception e = new IllegalStateException(errorCode +": "+errorText);
					e.initCause(new InvalidServerResponseException(
							"\nNAE Server returned the following error when processing data:\n"
							+ DalberexProvider.toString(errorBuffer.toByteArray())));
					throw (IllegalStateException)e;
				} else if (errorCode.equals("1400") || errorCode.equals("1401")
					|| errorCode.equals("1403") || errorCode.equals("1404")
					|| errorCode.equals("1421") || errorCode.equals("1443")
					|| errorCode.equals("1444") || errorCode.equals("1445")
					|| errorCode.equals("1440") || errorCode.equals("1441")
					|| errorCode.equals("1450") || errorCode.equals("1451")
					|| errorCode.equals("1460") || errorCode.equals("1461")
					|| errorCode.equals("1462") || errorCode.equals("1463")
					|| errorCode.equals("1464") || errorCode.equals("1428")
					|| errorCode.equals("1442") || errorCode.equals("1481")
					|| errorCode.equals("1482") || errorCode.equals("1473")
					|| errorCode.equals("1474") || errorCode.equals("1475")
					|| errorCode.equals("1109") || errorCode.equals("116")
					|| errorCode.equals("113") || errorCode.equals("1446")
					|| errorCode.equals("1447") || errorCode.equals("1448")
					|| errorCode.equals("1449") || errorCode.equals("1452")) {
					Exception e = new InvalidKeyException(errorCode +": "+errorText);
					e.initCause(new InvalidServerResponseException(
							"\nNAE Server returned the following error when processing data:\n"
							+ DalberexProvider.toString(errorBuffer.toByteArray())));
					throw (InvalidKeyException)e;
				} else if (errorCode.equals("1426") || errorCode.equals("1427")
					|| errorCode.equals("1423") || errorCode.equals("1322") 
					|| errorCode.equals("1323")) {
					Exception e = new InvalidKeySpecException(errorCode +": "+errorText);
					e.initCause(new InvalidServerResponseException(
							"\nNAE Server returned the following error when processing data:\n"
							+ DalberexProvider.toString(errorBuffer.toByteArray())));
					throw (InvalidKeySpecException)e;
				} else if (errorCode.equals("1470") || errorCode.equals("1471")
					|| errorCode.equals("1300") || errorCode.equals("1301") 
					|| errorCode.equals("1350") || errorCode.equals("1001")
					|| errorCode.equals("320")  || errorCode.equals("1490")) {
					Exception e = new GeneralSecurityException(errorCode +": "+errorText);
					e.initCause(new InvalidServerResponseException(
							"\nNAE Server returned the following error when processing data:\n"
							+ DalberexProvider.toString(errorBuffer.toByteArray())));
					throw (GeneralSecurityException)e;
				} else if (errorCode.equals("1420") || errorCode.equals("1424")
					|| errorCode.equals("1425") || errorCode.equals("1422")
                    || errorCode.equals("1100") || errorCode.equals("400") 
					|| errorCode.equals("401")  || errorCode.equals("402") 
					|| errorCode.equals("403")  || errorCode.equals("404") 
					|| errorCode.equals("405")  || errorCode.equals("406") 
					|| errorCode.equals("407")  || errorCode.equals("408") 
					|| errorCode.equals("409")  || errorCode.equals("4010")
					|| errorCode.equals("411"))  {
					Exception e = new InvalidParameterException(errorCode +": "+errorText);
					e.initCause(new InvalidServerResponseException(
							"\nNAE Server returned the following error when processing data:\n"
							+ DalberexProvider.toString(errorBuffer.toByteArray())));
					throw (InvalidParameterException)e;
				} else if (errorCode.equals("1320") || errorCode.equals("1321")
					|| errorCode.equals("1303") || errorCode.equals("1304")) {
					Exception e = new NoSuchAlgorithmException(errorCode +": "+errorText);
					e.initCause(new InvalidServerResponseException(
							"\nNAE Server returned the following error when processing data:\n"
							+ DalberexProvider.toString(errorBuffer.toByteArray())));
					throw (NoSuchAlgorithmException)e;
				} else if (errorCode.equals("1340") || errorCode.equals("1341")
					|| errorCode.equals("1342") || errorCode.equals("1343")) {
					Exception e = new InvalidAlgorithmParameterException(errorCode +": "+errorText);
					e.initCause(new InvalidServerResponseException(
							"\nNAE Server returned the following error when processing data:\n"
							+ DalberexProvider.toString(errorBuffer.toByteArray())));
					throw (InvalidAlgorithmParameterException)e;
				} else if (errorCode.equals("1472") || errorCode.equals("1477")
					|| errorCode.equals("1478") || errorCode.equals("1479") 
					|| errorCode.equals("1324") || errorCode.equals("1476")
					|| errorCode.equals("1480") || errorCode.equals("1324")
					|| errorCode.equals("1500") || errorCode.equals("1501")
					|| errorCode.equals("1502") || errorCode.equals("1510")
					|| errorCode.equals("1511") || errorCode.equals("1512")
					|| errorCode.equals("1520") || errorCode.equals("1521")
					|| errorCode.equals("1522") || errorCode.equals("1523")
					|| errorCode.equals("1524") || errorCode.equals("1525")
					|| errorCode.equals("1526") || errorCode.equals("1527")
					|| errorCode.equals("1528") || errorCode.equals("1529")
					|| errorCode.equals("1530") || errorCode.equals("1531")
					|| errorCode.equals("1532") || errorCode.equals("1533")
					|| errorCode.equals("1534") || errorCode.equals("1535")
					|| errorCode.equals("1536") || errorCode.equals("1537")
					|| errorCode.equals("1540") || errorCode.equals("1541")
					|| errorCode.equals("1542") || errorCode.equals("1543")
					|| errorCode.equals("1544") || errorCode.equals("1545")
					|| errorCode.equals("1546") || errorCode.equals("1547")
					|| errorCode.equals("1548") || errorCode.equals("1549")
					|| errorCode.equals("1550") || errorCode.equals("1551")
					|| errorCode.equals("1552") || errorCode.equals("1553")
					|| errorCode.equals("1554") || errorCode.equals("1555")
					|| errorCode.equals("1556") || errorCode.equals("1557")
					|| errorCode.equals("1558") || errorCode.equals("1559")
					|| errorCode.equals("1561") || errorCode.equals("1562")
                    || errorCode.equals("1101") || errorCode.equals("1102")
                    || errorCode.equals("1103") || errorCode.equals("1104")
                    || errorCode.equals("1105") || errorCode.equals("1106")
                    || errorCode.equals("1108") || errorCode.equals("1107")
                    || errorCode.equals("1563")) {
					Exception e = new CertificateException(errorCode +": "+errorText);
					e.initCause(new InvalidServerResponseException(
							"\nNAE Server returned the following error when processing data:\n"
							+ DalberexProvider.toString(errorBuffer.toByteArray())));
					throw (CertificateException)e;
				} else{
					// Codes not listed above surface as InvalidServerResponseException.
					Exception e = new InvalidServerResponseException(errorCode +": "+errorText);
					e.initCause(new InvalidServerResponseException(
							"\nNAE Server returned the following error when processing data:\n"
							+ DalberexProvider.toString(errorBuffer.toByteArray())));
					throw (InvalidServerResponseException)e;
				}
			}

			errorBuffer.write(readBuffer[position]);
			position++;
			available--;
		}
	}

	/**
	 * @param c
	 * @throws InvalidServerResponseException
	 */
	void expectChar(char c) throws InvalidServerResponseException {
		// No refill is done here. The caller must already have at least one byte buffered.
		if (readBuffer[position] == c) {
			position++;
			available--;
		} else {
			close();
			closed = true;
			throw new InvalidServerResponseException("Invalid server response");
		}
	}

	/**
	 * @param chars
	 * @throws IOException
	 * @throws InvalidServerResponseException
	 */
	void expectBytes(byte[] chars) throws IOException, InvalidServerResponseException {
		ensureAvailable(chars.length);

		for (int i = 0; i < chars.length; i++) {
			if (chars[i] != readBuffer[position + i]) {
				close();
				throw new InvalidServerResponseException(DalberexProvider.toString(readBuffer, position, available)+"\n");
			}
		}
		position += chars.length;
		available -= chars.length;
	}

	/**
	 * @param c
	 * @return
	 */
	boolean consumeChar(char c) {
		// Like expectChar, this needs one buffered byte and never reads from the socket.
		if (readBuffer[position] == c) {
			position++;
			available--;
			return true;
		}
		return false;
	}

	/**
	 * @param chars
	 * @throws IOException
	 * @throws InvalidServerResponseException
	 */
	boolean matchBytes(byte[] chars, boolean closeConnection) throws IOException, InvalidServerResponseException {
		// This only compares and never consumes. On a mismatch it either returns false or, when
		// closeConnection is set, closes and throws.
		ensureAvailable(chars.length);
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] != readBuffer[position + i]) {
				if (closeConnection) {
					close();
					closed = true;
					throw new InvalidServerResponseException("Invalid server response");
				}
				return false;
			}
		}
		return true;
	}
	/**
	 * @param chars
	 * @throws IOException
	 * 
	 * 
	 */
	boolean consumeBytes(byte[] chars) throws IOException {
		// This consumes the bytes only on a full match. A mismatch leaves position unchanged.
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
	 * @param i
	 */
	public void skip(int i) {
		// No bounds check is done. The caller must know that i bytes are buffered.
		position += i;
		available -= i;
	}

	/**
	 * Close this batch.<br>
	 *
	 * @throws IOException
	 */
	public void closeBatch() throws IOException {
		//Use Raw outputs stream to do this
		if(batch){
			// The batch end marker goes on the raw stream. Batch mode, the cipher and the IV are
			// then cleared. Any write failure closes the connection and is rethrown.
			try {
				OutputStream os = getRawOutputStream();
				XMLRequest.writeBatchEnd(os);
				setBatch(false);
				setCipher(null);
				iv = null;
			} catch (IOException e) {
				close();
				closed = true ;
				throw e;
			}
		}
	}

	/**
	 * For logging connections on the client side
	 *
	 * @return
	 */
	public String getLogString() {
		return socket.getInetAddress().toString().substring(1) + ", " + Integer.toHexString(this.hashCode());
	}

	//Unique connection id
	private long connectionID;

	//Unique code for a particular connection
	private static long connectionCounter = 1; // this has to be non-zero

	private static transient SocketConnector connector = new SocketConnector();

	//Parameters for parsing responses
	private static final byte[] genericErrorStart = DalberexProvider.toByteArray("<GenericError>");

	private static final byte[] genericErrorEnd = DalberexProvider.toByteArray("</GenericError>");

	private static final byte[] dataStart = DalberexProvider.toByteArray("<Data>");

	private static final byte[] dataEnd = DalberexProvider.toByteArray("</Data>");

	private static final byte[] sendTag = DalberexProvider.toByteArray("<Send/>");

	private static final byte[] sizeStart = DalberexProvider.toByteArray("<Size>");

	private static final byte[] sizeEnd = DalberexProvider.toByteArray("</Size>");

	private static byte zeroChar = DalberexProvider.toByteArray("0")[0];

	/**
	 * These suffixes leave out the leading characters because the caller has already consumed
	 * them. For example, "atalError>" is matched after 'F' was taken by consumeChar.
	 */
	static final byte[] fatalErrorSuffix = DalberexProvider.toByteArray("atalError>");
	static final byte[] nonFatalErrorSuffix = DalberexProvider.toByteArray("onFatalError>");
	static final byte[] operationIndexEnd = DalberexProvider.toByteArray("</OperationIndex>");
	private static final byte[] sendEndSuffix = DalberexProvider.toByteArray("nd/>");
	private static final byte[] sizeSuffix = DalberexProvider.toByteArray("ize>");
	private static final byte[] dataSuffix = DalberexProvider.toByteArray("Data>");

	/**
	 *
	 * @return the server version
     */
	public final ServerVersion getServerVersion(){
		return serverVersion;
	}
}
