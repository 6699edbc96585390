/*
 * Opens plain TCP and TLS client sockets and builds the TLS socket factories they use. A static
 * initializer resolves reflective handles for address lookup, timed connect and the JSSE factory
 * classes. connectTcp and connectSsl call through those handles and fall back to plain constructor
 * calls when a handle is missing or fails. getSSLSocketFactory turns key and trust material into a
 * TLS factory that callers pass to connectSsl; the material comes either from a keystore file
 * pruned to one certificate chain or from a PKCS#11 token. For a timed handshake, connectSsl
 * registers this instance as a handshake listener and schedules HandshakeTimerTask, which shares
 * the volatile handshake flags with it and closes the socket if the handshake has not finished.
 */
package com.dalberex.internal.session;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.security.nae.NAEException;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.SocketFactory;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Reflective handles are static and shared by all instances, while the handshake flags and user
 * keystore are per instance; each timed connectSsl call resets the flags, so they only describe
 * the most recent call.
 */
public class SocketConnector implements HandshakeCompletedListener {
	
	/*
	 * ctor of Socket
	 */
	static Constructor socketConstructor;
	/*
	 * ctor of InetSocketAddress
	 */
	static Constructor inetSocketAddressConstructor;
	/**
	 * Cleared when the first static try block fails, which sends connectTcp to its plain Socket
	 * fallback.
	 */
	static Method inetAddressGetByName;
	/*
	 * Method that actually makes the socket connection
	 */
	static Method socketConnectMethod;

	/**
	 * Invoked on the factory passed to connectSsl to get an unconnected socket, so settings and
	 * the connect timeout can be applied before connecting.
	 */
	static Method socketFactoryCreateSocket;


	/**
	 * SSLContext handles resolved from whichever SSL package the static block found; they stay
	 * null if that resolution failed, and getSSLSocketFactory's reflective calls then throw into
	 * its exception handling.
	 */
	static Method sslContextGetInstance;
	static Method sslContextInit;
	static Method sslContextGetProvider;
	static Method sslContextGetSocketFactory;

	/**
	 * KeyManagerFactory handles; kmfInit takes a keystore and a password char array.
	 */
	static Method kmfGetDefaultAlgorithm;
	static Method kmfGetInstance;
	static Method kmfInit;
	static Method kmfGetKeyManagers;

	/**
	 * TrustManagerFactory handles; tmfInit takes only a keystore.
	 */
	static Method tmfGetDefaultAlgorithm;
	static Method tmfGetInstance;
	static Method tmfInit;
	static Method tmfGetTrustManagers;
	
	/**
	 * Created on the first token-based factory build and reused afterwards, so later builds keep
	 * the first token's slot and library configuration.
	 */
	static Object pkcs11Provider;
	private static final DalberexLogger LOG = new DalberexLogger("dalberex.internal.session.SocketConnector");
	
	
	static {
		try {
			LOG.debug ("HandshakeTimerTask", System.getProperty("java.vm.vendor"));LOG.debug ("HandshakeTimerTask", System.getProperty("java.version"));
			Class inetClass = Class.forName("java.net.InetSocketAddress");
			Class inet1Class = Class.forName("java.net.InetAddress");
			Class sockAddrClass = Class.forName("java.net.SocketAddress");
			Class sockClass = Class.forName("java.net.Socket");
			
			Class.forName("javax.net.SocketFactory");
			
			inetAddressGetByName =
				inet1Class.getMethod("getByName",  String.class);
			
			inetSocketAddressConstructor =
				inetClass.getConstructor( InetAddress.class, int.class);
		
			// Socket.connect(SocketAddress, int) is the timed connect; its second argument is the
			// timeout in milliseconds.
			socketConnectMethod = Socket.class.getMethod("connect", sockAddrClass, int.class);
		
			socketConstructor = sockClass.getConstructor();
			
			socketFactoryCreateSocket = SocketFactory.class.getMethod("createSocket");


		} catch (Exception e) {
			LOG.debug ("HandshakeTimerTask","set connectMethod to null due to exception {}", e);
			// Only this handle is cleared; connectTcp tests it to choose between the reflective
			// and the plain path.
			inetAddressGetByName = null;
		}


		// Starts with the com.sun.net.ssl package and switches to javax.net.ssl when SSLContext
		// loads there, so every factory class below is looked up in one package.
		String sslPackage = "com.sun.net.ssl.";
		try {
			Class.forName("javax.net.ssl.SSLContext");
			sslPackage = "javax.net.ssl.";
		} catch (Exception e) {
			LOG.debug("run","cannot load SSLContext Class: {}", e);
		}
		try {
			Class tmfClass = Class.forName(sslPackage + "TrustManagerFactory");

			tmfGetDefaultAlgorithm = tmfClass.getMethod("getDefaultAlgorithm",
				(Class[])null);
			tmfGetInstance = tmfClass.getMethod("getInstance",
				String.class);
			tmfInit = tmfClass.getMethod("init",KeyStore.class);

			tmfGetTrustManagers = tmfClass.getMethod("getTrustManagers",
				(Class[])null);

			Class kmfClass = Class.forName(sslPackage + "KeyManagerFactory");

			kmfGetDefaultAlgorithm = kmfClass.getMethod("getDefaultAlgorithm",
				(Class[])null);
			kmfGetInstance = kmfClass.getMethod("getInstance",
				String.class);
			kmfInit = kmfClass.getMethod("init",KeyStore.class,char[].class);
			kmfGetKeyManagers = kmfClass.getMethod("getKeyManagers",
				(Class[])null);


			Class sslContextClass = Class.forName(sslPackage + "SSLContext");
			
			// SSLContext.init takes KeyManager[] and TrustManager[], so the array classes are
			// obtained from zero-length arrays to match that signature.
			Class trustManagerArrayClass = Array.newInstance(
					Class.forName(sslPackage + "TrustManager"), 0).getClass();

			Class keyManagerArrayClass = Array.newInstance(
					Class.forName(sslPackage+ "KeyManager"), 0).getClass();

			sslContextGetInstance = sslContextClass.getMethod("getInstance",
				String.class);
			sslContextInit = sslContextClass.getMethod("init",
				keyManagerArrayClass,
				trustManagerArrayClass,
				SecureRandom.class);
			sslContextGetProvider = sslContextClass.getMethod("getProvider",
					(Class[])null);
			sslContextGetSocketFactory = sslContextClass.getMethod(
					"getSocketFactory", (Class[])null);
		} catch(Exception ex) {
			// A failure leaves the remaining SSL handles null.
			LOG.catching("HandshakeTimerTask",ex);
			LOG.warn("HandshakeTimerTask","SSL not configured.");
		}

	}
	
	/**
	 * Runs once on the Timer thread when the handshake timeout elapses; connectSsl cancels the
	 * timer after a successful handshake.
	 */
	class HandshakeTimerTask extends TimerTask{
		private SSLSocket socket = null;		
		public HandshakeTimerTask(SSLSocket socket) {
			this.socket = socket;
		}

		/**
		 * If the TimerTask is cancelled this method is not invoked.  If the
		 * handshake does not complete within the designated time then the socket
		 * is closed.
		 */
		@Override
		public void run(){			
			LOG.debug("run","Handshake timer expired.");
			// Reads the outer instance's volatile flag set by handshakeCompleted; closing the
			// socket makes the blocked startHandshake in connectSsl throw an IOException.
			if (!handshakeDone){
				LOG.debug("run","Handshake did not complete.");
				if (socket != null){
					try{
						LOG.debug("run","Closing socket.");
						socket.close();
					} catch (IOException ioe){
						LOG.error("run", "Exception closing socket: " 
							+ ioe.toString());
						// Tells connectSsl's catch block that the timer task itself failed,
						// selecting its third log message.
						handshakeError = true;
					}
				} else {
					LOG.error("run","Socket is null.");
					handshakeError = true;
				}
			}
		}
		
	}

	/**
	 * The socket is made unconnected and connected with connectionTimeout as the connect limit;
	 * 0 waits without limit, as Socket.connect defines.
	 */
	Socket connectTcp(String IP, int port, int connectionTimeout) throws IOException {
		LOG.debug("connectTCP","IP = " + IP);
		LOG.debug("connectTCP", "port = " + port);
		// Reflective path, taken only when the static block resolved the lookup handle.
		if (inetAddressGetByName != null) {
			try {
				InetAddress sockAddr = (InetAddress) inetAddressGetByName.invoke(null, IP);
				
				Socket socket = (Socket) socketConstructor.newInstance();
				socket.setReuseAddress(true);
				// The connect limit also becomes the read timeout, e.g. 5000 limits both the
				// connect and each later blocking read to 5 seconds.
				socket.setSoTimeout(connectionTimeout);
				socketConnectMethod.invoke(socket, inetSocketAddressConstructor.newInstance(sockAddr, port), connectionTimeout);
				return socket;
			} catch (InvocationTargetException e) { 
				if (e.getTargetException() instanceof IOException) {
					LOG.warn("connectTCP","IOException: " + e.getTargetException().getMessage());
					throw (IOException)e.getTargetException(); 
				}else{
					throw (RuntimeException)e.getTargetException();
				}
			} catch (InstantiationException e) {
					// Reflection failures are logged and fall through to the plain constructor
					// below.
					LOG.warn("connectTCP", "InstantiationException ", e);
			} catch (IllegalAccessException e) {
					LOG.warn("connectTCP", "IllegalAccessException ", e);
			}
		}
		use_alternate: {
			// Fallback connect with neither a connect nor a read timeout.
			return new Socket(IP, port);
		}
	}

	/**
	 * Written by handshakeCompleted and the timer thread and read by connectSsl on another thread,
	 * hence volatile.
	 */
	private volatile boolean handshakeDone = false;
	private volatile boolean handshakeError = false;
	/**
	 * Set through setKeyStore; when present, getSSLSocketFactory uses it for both keys and trust
	 * instead of loading files.
	 */
	private KeyStore userKeyStore;
	
	
	@Override
	public void handshakeCompleted(HandshakeCompletedEvent event){
		LOG.debug("handshakeCompleted","SSL Handshake completed.");
		handshakeDone = true;
		SSLSocket socket = event.getSocket();
		socket.removeHandshakeCompletedListener(this);
	}

	Socket connectSsl(HostIPMapper hostIPMapper, int port, int connectionTimeout,
		SocketFactory factory, boolean verifySSLCert, long handshakeTimeout) throws
			IOException {
		LOG.debug("handshakeCompleted","Server = " + hostIPMapper.getServer());
		LOG.debug("handshakeCompleted", "IP = " + hostIPMapper.getIp());
		LOG.debug("handshakeCompleted", "port = " + port);
		LOG.debug("handshakeCompleted", "connectMethod = " + inetAddressGetByName);
		// When the connect handle is missing, the method goes straight to the fallback block.
		if ( socketConnectMethod != null) {
			SSLSocket socket = null;
			// Marks success; the finally block closes the socket on every other exit, including
			// exceptions that are only logged.
			boolean returned = false;
			try {
				// Connects to the mapped IP, while SNI and certificate verification below use the
				// server name.
				InetAddress hostAddr = (InetAddress)inetAddressGetByName.invoke(null, hostIPMapper.getIp());
				//Create address for socket.
				Object sockAddr = 
					inetSocketAddressConstructor.newInstance(hostAddr, new Integer(port));

				socket = (SSLSocket) socketFactoryCreateSocket.invoke(factory, (Object[]) null);
				socket.setReuseAddress(true);

				configureSni(socket, hostIPMapper.getServer());

				String[] supportedProtocols = socket.getSupportedProtocols();

				// Enabled protocols are the supported ones minus Config.BLACKLIST_PROTOCOLS, e.g.
				// supported [TLSv1, TLSv1.1, TLSv1.2] with TLSv1 and TLSv1.1 listed leaves only
				// TLSv1.2.
				socket.setEnabledProtocols(Arrays.stream(supportedProtocols).filter(protocol -> !Config.BLACKLIST_PROTOCOLS.contains(protocol)).toArray(String[]::new));

				socketConnectMethod.invoke(socket, sockAddr, new Integer(connectionTimeout));
				// With no positive timeout the socket is returned without an explicit handshake,
				// and SSLSocket handshakes on first use.
				if (handshakeTimeout >0 ){
				// Flags are reset before the listener and timer are armed so a previous call's
				// state cannot be read as this handshake's.
				handshakeDone = false;
				handshakeError = false;
				socket.addHandshakeCompletedListener(this);
				// A Timer runs its own thread; cancel in both outcomes stops it.
				Timer timer = new Timer();
				timer.schedule(new HandshakeTimerTask(socket), handshakeTimeout);
				try{
					socket.startHandshake();
					timer.cancel();
					timer = null;
				} catch(IOException ioe){
					// Picks the message from the flags: neither set is logged as a timeout, done
					// without error as a handshake failure, and error as a timer task failure.
					if (!handshakeDone && ! handshakeError)
						LOG.error("handshakeCompleted","SSL handshake did not complete within alloted time {}", ioe);
					else if (!handshakeError)
						LOG.error("handshakeCompleted","error during SSL handshake {}", ioe);
					else
						LOG.error("handshakeCompleted","error during invocation of SSL handshake timer {}", ioe);
					timer.cancel();
					timer = null;
					throw ioe;
				}
				}
				// Runs after the handshake so the peer certificates are available to check against
				// the mapped host.
				if (verifySSLCert){
					LOG.debug("handshakeCompleted","Verifying server SSL certificate.");
					VerifyCertificate.verifySocket(socket, hostIPMapper);
				}

				returned = true;
				return socket;
			} catch (InvocationTargetException e) { 
				if (e.getTargetException() instanceof IOException) {
					LOG.warn("handshakeCompleted","IOException: " + e.getTargetException().getMessage());
					throw (IOException)e.getTargetException(); 
				}else{
					throw (RuntimeException)e.getTargetException();
				}
			} catch (IOException e) {
				throw e;
			} catch (InstantiationException e) {
					LOG.warn("handshakeCompleted", "InstantiationException {}", e);
			} catch (IllegalAccessException e) {
					LOG.warn("handshakeCompleted", "IllegalAccessException {}", e);
			}catch(Exception e){
				LOG.warn("handshakeCompleted", "IllegalAccessException {}", e);
			} finally {
				if (!returned)
					closeQuietly(socket);
			}
		}
		// Fallback: the factory creates an already connected socket by server name, with no
		// connect timeout.
		use_alternate: {
			if (handshakeTimeout >0 ){
				// Timed handshakes need the reflective path, so a positive timeout fails here
				// rather than connecting without one.
				throw new IOException("This version does not support SSL handshake timeout.");
			}
			Socket soc = factory.createSocket(hostIPMapper.getServer(), port);

			try {
				// SNI is applied after the connect here, and its failures are only logged.
				configureSni((SSLSocket)soc, hostIPMapper.getServer());
			} catch (Exception e) {
				LOG.warn("handshakeCompleted", "IllegalAccessException {}", e);

			}

			return soc;
		}
	}

	/**
	 * Uses DevRandom from a registered CryptixRandom provider; when that provider is absent or the
	 * lookup throws, the default SecureRandom is used.
	 */
	private SecureRandom getSecureRandom() {

		SecureRandom secureRandom = null;
		if (Security.getProvider("CryptixRandom") != null) {
			try {
				secureRandom = SecureRandom.getInstance(
						"DevRandom", "CryptixRandom");
			} catch (Throwable e) {
				LOG.error("getSecureRandom", e.getMessage(), e);					
				secureRandom = new SecureRandom();

			}
		} else {
			secureRandom = new SecureRandom();
		}
		return secureRandom;
	}

	/**
	 * Null or empty storeFile and storePass fall back to the javax.net.ssl system properties; with
	 * a certAlias, entries outside that alias's certificate chain are deleted from the loaded
	 * store.
	 */
	private KeyStore loadKeyStore(String certAlias, String password, 
		String storeFile, String storePass ) throws KeyStoreException, 
		NoSuchAlgorithmException, CertificateException, FileNotFoundException, 
		IOException{

		String keyStoreType = System.getProperty ("javax.net.ssl.keyStoreType","JKS");

		LOG.debug("keystoreForClientCert","keyStoreType = " + keyStoreType);

		KeyStore keystore = KeyStore.getInstance(keyStoreType);

		if (storePass == null || storePass.equals("")) {
			storePass = System.getProperty( "javax.net.ssl.keyStorePassword");
		}

		if (storeFile == null || storeFile.equals("")) {
			storeFile = System.getProperty( "javax.net.ssl.keyStore");
		}
		
		FileInputStream storeStream = null;
		char[] passwdA = null;

		// With no file from argument or property, the keystore is never loaded.
		if (storeFile != null && !storeFile.equals("")) {
			try {
				storeStream = new FileInputStream(storeFile);
			} catch (FileNotFoundException e) {
				String fileSep = System.getProperty("file.separator");
				String keyStore =System.getProperty("java.home")
				+ fileSep + "lib"+ fileSep + "security" + fileSep
				+ "cacerts";
				if (LOG.isDebugEnabled())
					LOG.debug("keystoreForClientCert",storeFile + " file not found.  Switching to default " +
					"keystore present at " + keyStore);
				storePass = "changeit";
				storeStream = new FileInputStream(keyStore);
			}
		}
		if (storePass != null)
			passwdA= storePass.toCharArray();

		if (storeStream != null) {
			try {
				keystore.load(storeStream, passwdA);
			} finally {
				storeStream.close();
			}
		}
		
		//Clean up keystore by deleting entries not in the certificate chain.		
		if (certAlias != null && !certAlias.equals("")){
		// If certAlias has no chain, clientCertChain is null, no alias counts as found and every
		// entry is deleted.
		Certificate[] clientCertChain = keystore.getCertificateChain(certAlias); 		
		// Aliases are copied into a list first so deleting entries does not disturb the
		// enumeration.
		Enumeration aliases = Collections.enumeration(Collections.list(keystore.aliases()));
		
		while (aliases.hasMoreElements()){
			String alias = (String)aliases.nextElement();
			boolean found = false;

			// An alias survives when it is the alias of some chain certificate, e.g. aliases
			// client, root and other with client's chain [clientCert, rootCert] keep client and
			// root and delete other.
			for (int i = 0; clientCertChain!=null && i < clientCertChain.length;
				 i++){
			
				String clientCertAlias = 
						 keystore.getCertificateAlias(clientCertChain[i]);
				if (alias.equals(clientCertAlias))
					found = true;
				
			}
			
			if (!found)
				keystore.deleteEntry(alias);
		}		
		}

		return keystore;
	}


	/**
	 * In token mode keyStore is the PKCS#11 library path and keyStorePass the token PIN. A failure
	 * with a non-empty certAlias yields SSLSocketFactory.getDefault(); with an empty certAlias it
	 * is only logged, and the result is whatever factory holds, null if the failure came before
	 * the final step.
	 */
	protected SocketFactory getSSLSocketFactory(String certAlias,
		String password, String keyStore, String keyStorePass) {
		SocketFactory factory = null;
		
		try {
			Object km = null;
			Object tm = null;
			KeyStore keyStoreObj = null;
			KeyStore truststore = null;
			
			try {
				// ETOKEN support starts.
				
				if(Config.s_iseTokenEnabled) {
				    // PKCS#11 module classes are loaded by name, so that library is needed only at
				    // run time when tokens are enabled.
				    Method getInstance = Class.forName("iaik.pkcs.pkcs11.Module").getMethod("getInstance", String.class);							
				    Object pkcs11Module = getInstance.invoke(null, keyStore);
				    
				    Method init = Class.forName("iaik.pkcs.pkcs11.Module").getMethod("initialize", Class.forName("iaik.pkcs.pkcs11.InitializeArgs"));							
				    init.invoke(pkcs11Module, new Object[] {null});
					    
				    Method getSlotList = Class.forName("iaik.pkcs.pkcs11.Module").getMethod("getSlotList", boolean.class);									

			        String tokenName = null;
			        long slotNo = 0;
			        
					    // Only slots with a token present are listed; each token label is compared
					    // to Config.s_eTokenName after trimming and ignoring case, and the last
					    // match wins.
					    Object[] slots = (Object[]) getSlotList.invoke(pkcs11Module, true);
			        for (Object o1 : slots) {
			          
			          Method getToken = o1.getClass().getMethod("getToken",(Class[])null);
					  Object token = getToken.invoke(o1, (Object[])null);
					  if(token == null)
					    continue;
						
					  Method getTokenInfo = token.getClass().getMethod("getTokenInfo",(Class[])null);
					  Object tokenInfo = getTokenInfo.invoke(token, (Object[])null);
					  
					  if(tokenInfo == null)
					    continue;
					  
					  String name = (String) tokenInfo.getClass().getMethod("getLabel",(Class[])null).invoke(tokenInfo, (Object[])null);								  
					  long sno = (long) o1.getClass().getMethod("getSlotID",(Class[])null).invoke(o1, (Object[])null);								    				    
					  
					  if (name != null && name.trim().equalsIgnoreCase(Config.s_eTokenName)) {
					    tokenName = name;
					    slotNo = sno;
					  }
					}
			        
		            if(tokenName == null) {
		              throw new NAEException(Config.s_eTokenName + " etoken is not found");
		            }
		        
			        char[] pwd = keyStorePass.toCharArray();
				    StringBuilder buf = new StringBuilder();
				    // SunPKCS11 configuration text naming the token, its slot and the library
				    // path.
				    buf.append("name=" + tokenName).append("\n").append("slot=" + slotNo + "\n").append("\n").append("library = " + keyStore + "\n");
				      
				    if(pkcs11Provider == null)
				      pkcs11Provider = Class.forName("sun.security.pkcs11.SunPKCS11").getDeclaredConstructor(InputStream.class).newInstance(new ByteArrayInputStream(buf.toString().getBytes()));
					
				    // Security.addProvider adds nothing if a provider of the same name is already
				    // installed, so repeated builds do not stack providers.
				    java.security.Security.addProvider((Provider)pkcs11Provider);								
					
				    KeyStore ks = KeyStore.getInstance("PKCS11",(Provider)pkcs11Provider);							
				    // Loading with a null stream and the PIN logs into the token.
				    ks.load(null, pwd);
				    
				    if(!(ks.containsAlias(certAlias))) {
				      throw new NAEException("certificate is not found in KeyStore ...");	
				    }
			        
				    String keyStoreAlgo = (String) kmfGetDefaultAlgorithm.invoke(null, (Object[]) null);
					Object kmf = kmfGetInstance.invoke(null, keyStoreAlgo);
					kmfInit.invoke(kmf, ks, password.toCharArray());
					km = kmfGetKeyManagers.invoke(kmf, (Object[]) null);							
										
					Object context = sslContextGetInstance.invoke(null, "TLS");
					// Trust managers are null here, so the context uses the default trust source.
					sslContextInit.invoke(context, km, null, getSecureRandom());
					factory = (SocketFactory) sslContextGetSocketFactory.invoke(context, (Object[]) null);
					
				    
				} else {				// ETOKEN support ends.
				
					// Without a user keystore the same file is loaded twice: pruned to certAlias's
					// chain for client keys, and unpruned for trust.
					if (userKeyStore == null){
						keyStoreObj = loadKeyStore(certAlias, password, keyStore, keyStorePass);
						truststore = loadKeyStore(null, null, keyStore, keyStorePass);
					} else {
						keyStoreObj= userKeyStore;
						truststore = userKeyStore;
					}
					
					String keyStoreAlgo = (String) kmfGetDefaultAlgorithm.invoke(null, (Object[]) null);
					LOG.debug("getSSLSocketFactory", "keyStoreAlgo = " + keyStoreAlgo);
					String trustStoreAlgo = (String) tmfGetDefaultAlgorithm.invoke(null, (Object[]) null);
					LOG.debug("getSSLSocketFactory","trustStoreAlgo = " + trustStoreAlgo);
					Object kmf = kmfGetInstance.invoke(null, keyStoreAlgo); 
					Object tmf = tmfGetInstance.invoke(null, trustStoreAlgo);

					char[] certPass = null;
															
					// Key password precedence is password, then keyStorePass, then the
					// javax.net.ssl.keyStorePassword property; with none, null reaches
					// KeyManagerFactory.init.
					if (password != null && !password.equals("")){
						certPass = password.toCharArray();
					}else if (keyStorePass != null && !keyStorePass.equals("")){
						certPass = keyStorePass.toCharArray();
					} else {
						String passwd = 
							System.getProperty( "javax.net.ssl.keyStorePassword");
						if (passwd != null && !passwd.equals("")){
							certPass = passwd.toCharArray();
						} else {
							LOG.debug("getSSLSocketFactory","No password found");
							//opening a private keystore anyway to see if 
							//exception is thrown.
						}
					}

					kmfInit.invoke(kmf, keyStoreObj, certPass);
					km = kmfGetKeyManagers.invoke(kmf, (Object[]) null);												
					tmfInit.invoke(tmf, truststore);
					tm = tmfGetTrustManagers.invoke(tmf, (Object[]) null);
					
					// "TLS" lets the provider choose the version, which connectSsl later narrows
					// through its protocol filter.
					Object context = sslContextGetInstance.invoke(null, "TLS");
					sslContextInit.invoke(context, km, tm, getSecureRandom());
					factory = (SocketFactory) sslContextGetSocketFactory.invoke(context, (Object[]) null);
				}
			
			} catch (Exception e) {
				LOG.debug("getSSLSocketFactory","Got exception {}" , e);

				// An empty certAlias makes the failure tolerated and only logged; otherwise the
				// exception goes to the outer handler and the default factory.
				if (certAlias == null || certAlias.equals(""))
					LOG.debug("getSSLSocketFactory",
							"Exception was expected due to null certAlias");
				else
					throw e;
													
			}
		
		} catch(Exception ex) {		
			LOG.catching("getSSLSocketFactory",ex);
			LOG.warn("getSSLSocketFactory","Error during factory creation of certAlias \"" +
				certAlias + "\". Using default SSL factory instead. ");
			factory = SSLSocketFactory.getDefault();
		}
		return factory;
	}


	void setKeyStore(KeyStore userKeyStore) {
		this.userKeyStore = userKeyStore;		
	}

	/**
	 * Accepts null and logs close errors at debug level instead of rethrowing, so it can run in
	 * connectSsl's finally block without masking the original exception.
	 */
	private static void closeQuietly(Socket socket) {
		if (socket == null)
			return;
		try {
			socket.close();
		} catch (IOException e) {
			LOG.debug("closeQuietly", "Exception closing socket {}", e);
		}
	}

	/**
	 * Only when Config.sniHostUsed is "true", ignoring case, the socket's SSL parameters get a
	 * single SNI host name; an invalid name makes SNIHostName throw IllegalArgumentException to
	 * the caller.
	 */
	private void configureSni(SSLSocket sslSocket, String ipOfKeyManager) throws Exception {
		if(Config.sniHostUsed != null && Config.sniHostUsed.equalsIgnoreCase("true")) {
			SNIHostName serverName = new SNIHostName(ipOfKeyManager);
			List<SNIServerName> serverNames = new ArrayList<>(1);
			serverNames.add(serverName);
			javax.net.ssl.SSLParameters params = sslSocket.getSSLParameters();
			params.setServerNames(serverNames);
			sslSocket.setSSLParameters(params);
		}
	}
}
