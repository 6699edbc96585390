/*
 * Opens plain TCP and TLS client sockets and builds the TLS socket factory they use. A static
 * initializer looks up socket, address and SSL factory members by reflection, using javax.net.ssl
 * when its SSLContext loads and com.sun.net.ssl otherwise. connectTcp and connectSsl use those
 * handles when the connect method was found, and fall back to plain constructors when it was not.
 * getSSLSocketFactory builds key and trust managers from either a PKCS#11 token or a file keystore
 * read by loadKeyStore, and switches to the default SSL factory on errors. connectSsl,
 * HandshakeTimerTask and handshakeCompleted share two instance flags, so overlapping connectSsl
 * calls on one instance would see each other's flags.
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
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.SocketFactory;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Registers itself as the handshake listener on sockets opened by connectSsl; the listener
 * callback and the timer task both write flags that connectSsl reads after startHandshake returns
 * or fails.
 */
public class SocketConnector implements HandshakeCompletedListener {

/**
 * Reflective socket handles set by the static initializer; the connect methods test only
 * s_connectMethod before using the others, because a failed lookup nulls it.
 */
static Constructor s_socketCtor;
static Constructor s_inetAddressCtor;
static Method s_connectMethod;
static Method s_createSocketMethod;
/**
 * SSL handles from whichever package loaded; a failed lookup leaves them null, so invoking one in
 * getSSLSocketFactory throws and that method ends up returning the default factory or null.
 */
static Method s_ssl_sslContextGetInstance;
static Method s_ssl_sslContextInit;
static Method s_ssl_sslContextGetProvider;
static Method s_ssl_sslContextGetSocketFactory;
static Method s_ssl_kmfGetDefaultAlgorithm;
static Method s_ssl_kmfGetInstance;
static Method s_ssl_kmfInit;
static Method s_ssl_kmfGetKeyManagers;
static Method s_ssl_tmfGetDefaultAlgorithm;
static Method s_ssl_tmfGetInstance;
static Method s_ssl_tmfInit;
static Method s_ssl_tmfGetTrustManagers;
/**
 * Token provider built on the first token-enabled call and reused afterwards, so its name, slot
 * and library lines come from that first call.
 */
static Object eTokenProvider;


    // internal log
    private final static DalberexLogger logger = new DalberexLogger(
            "dalberex.internal.session.SocketConnector");

    static {
        // If any lookup here fails, the catch nulls s_connectMethod, which sends both connect
        // methods down their constructor fallback path.
        try { // Build method and ctor references that use Java 1.2
            logger.debug("HandshakeTimerTask", System
                    .getProperty("java.vm.vendor"));
            logger.debug("HandshakeTimerTask", System
                    .getProperty("java.version"));
            Class c = Class.forName("java.net.InetSocketAddress");
            Class v = Class.forName("java.net.SocketAddress");
            Class p = Class.forName("java.net.Socket");
            Class.forName("javax.net.SocketFactory");
            s_inetAddressCtor =
                    c.getConstructor(new Class[] { String.class, int.class });
            s_connectMethod = Socket.class.getMethod("connect", new Class[] {
                    v, Integer.TYPE });
            s_socketCtor = p.getConstructor(new Class[] {});
            s_createSocketMethod =
                    SocketFactory.class.getMethod("createSocket",
                            new Class[] {});
        } catch (Exception e) {
            logger.debug("HandshakeTimerTask",
                    "set connectMethod to null due to exception {}", e);
            s_connectMethod = null;
        }

        try { // use java.x and com.sun.x classes for SSL
            // Starts from the com.sun.net.ssl package and switches only when SSLContext loads from
            // javax.net.ssl; Class.forName throws rather than returning null, so the null check
            // passes whenever it is reached.
            String pkg = "com.sun.net.ssl.";
            try {
                Class j = Class.forName("javax.net.ssl.SSLContext");
                if (j != null) {
                    pkg = "javax.net.ssl.";
                }
            } catch (Exception e) {
                logger.debug("run", "cannot load SSLContext Class: {}", e);
            }
            try {
            	

                Class x = Class.forName(pkg + "TrustManagerFactory");
                s_ssl_tmfGetDefaultAlgorithm =
                        x.getMethod("getDefaultAlgorithm", (Class[]) null);
                s_ssl_tmfGetInstance = x.getMethod("getInstance", new Class[] {
                        String.class, });
                s_ssl_tmfInit = x.getMethod("init", new Class[] { KeyStore.class });
                s_ssl_tmfGetTrustManagers =
                        x.getMethod("getTrustManagers", (Class[]) null);

                x = Class.forName(pkg + "KeyManagerFactory");
                s_ssl_kmfGetDefaultAlgorithm =
                        x.getMethod("getDefaultAlgorithm", (Class[]) null);
                s_ssl_kmfGetInstance = x.getMethod("getInstance", new Class[] {
                        String.class });
                s_ssl_kmfInit = x.getMethod("init", new Class[] { KeyStore.class,
                        char[].class });
                s_ssl_kmfGetKeyManagers =
                        x.getMethod("getKeyManagers", (Class[]) null);

                // The SSLContext lookups that follow resolve against the same package as the
                // factories, so all handles agree on one API.
                x = Class.forName(pkg + "SSLContext");
                
                // array classes of the manager types from the same package,
                // needed to look up SSLContext.init
                Class y = Class.forName(pkg + "TrustManager");
                // SSLContext.init takes KeyManager[] and TrustManager[], so zero-length arrays of
                // the loaded element types supply the array classes getMethod needs to match that
                // signature.
                Class z = Array.newInstance(y, 0).getClass();
                y = Class.forName(pkg + "KeyManager");
                Class k = Array.newInstance(y, 0).getClass();
                
                s_ssl_sslContextGetInstance =
                        x.getMethod("getInstance", new Class[] { String.class });
                s_ssl_sslContextInit =
                        x.getMethod("init", new Class[] { k, z, SecureRandom.class });
                s_ssl_sslContextGetProvider =
                        x.getMethod("getProvider", (Class[]) null);
                s_ssl_sslContextGetSocketFactory =
                        x.getMethod("getSocketFactory", (Class[]) null);
            } catch (Exception e) {
                logger.catching("HandshakeTimerTask", e);
                logger.warn("HandshakeTimerTask", "SSL not configured.");
                // Rethrown only to reach the outer catch, which discards it; handles assigned
                // before the failure keep their values and later ones stay null.
                throw e;
            }
        } catch (Exception e) {
            // can ignore
        }
    }
    
    
    // local vars
    private volatile boolean handshakeDone = false;
    /**
     * Both flags are written on the timer thread or in the listener callback and read on the
     * connecting thread, hence volatile.
     */
    private volatile boolean timerFailed = false;

    /**
     * Scheduled once per timed handshake; closing the socket makes a blocked startHandshake in
     * connectSsl fail with an IOException.
     */
    class HandshakeTimerTask extends TimerTask {
        private SSLSocket socket = null;

        public HandshakeTimerTask(SSLSocket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            logger.debug("run", "Handshake timer expired.");
            // If the handshake already finished, the task does nothing, which covers a timer that
            // fires just before connectSsl cancels it.
            if (handshakeDone == false) {
                logger.debug("run", "Handshake did not complete.");

                if (socket != null) {
                    try {
                        logger.debug("run", "Closing socket.");
                        socket.close();
                    } catch (IOException ioe) {
                        logger.error("run", "Exception closing socket: {}",
                                ioe.toString());
                        // Lets connectSsl report a failure of the timer itself instead of a plain
                        // timeout.
                        timerFailed = true;
                    }
                } else {
                    logger.error("run", "Socket is null.");
                    timerFailed = true;
                }
            }
        }
    }

    /**
     * Connects with a timeout through InetSocketAddress and Socket.connect; per Socket.connect the
     * timeout is in milliseconds and 0 means wait without limit.
     */
    Socket connectTcp(String IP, int port, int connectionTimeout)
            throws IOException {

        logger.debug("connectTCP", "IP = {}", IP);
        logger.debug("connectTCP", "port = {}", Integer.valueOf(port));

        if (s_connectMethod != null) { // 1.2+
            try {
                Object socketAddr =
                        s_inetAddressCtor.newInstance(new Object[] { IP,
                                new Integer(port) });

                Socket socket =
                        (Socket) s_socketCtor.newInstance((Object[]) null);
                // Set before connecting, because the option applies when the socket is bound,
                // which connect does.
                socket.setReuseAddress(true);

                s_connectMethod.invoke(socket, new Object[] { socketAddr,
                        new Integer(connectionTimeout) });

                return socket;
            } catch (InvocationTargetException e) {
                // Reflection wraps the connect failure, so the cause is unwrapped and callers see
                // the original IOException, such as a timeout or a refused connection.
                if (e.getTargetException() instanceof IOException) {
                    logger.warn("connectTCP", "IOException: {}", e
                            .getTargetException().getMessage());
                    throw (IOException) e.getTargetException();
                } else {
                    throw (RuntimeException) e.getTargetException();
                }
            } catch (InstantiationException e) {
                // Reflection failures are only logged and fall through to the plain constructor
                // below.
                logger.warn("connectTCP", "InstantiationException {}", e);
            } catch (IllegalAccessException e) {
                logger.warn("connectTCP", "IllegalAccessException {}", e);
            }
        }
        // This path applies no connect timeout.
        return new Socket(IP, port); // 1.1
    }

    /**
     * Called by the java handshake protocol when handshake is completed.
     */
    @Override
    public void handshakeCompleted(HandshakeCompletedEvent event) {

        logger.debug("handshakeCompleted", ("SSL Handshake completed."));

        handshakeDone = true;

        SSLSocket socket = event.getSocket();
        // Removing the listener stops later renegotiations on the same socket from calling back
        // into this instance.
        socket.removeHandshakeCompletedListener(this);
    }
    

    /**
     * Opens a TLS socket from the given factory, restricts it to non-SSL protocols, connects with
     * connectionTimeout, optionally bounds the handshake by handshakeTimeout milliseconds (0 or
     * less means no timer) and optionally verifies the peer certificate against IP. On any failure
     * after the socket exists it closes the socket before rethrowing.
     */
    Socket connectSsl(String IP, int port, int connectionTimeout,
            SocketFactory s_sslSocketFactory, boolean verifySSLCert,
            long handshakeTimeout) throws IOException {

        logger.debug("handshakeCompleted", "IP = {}", IP);
        logger
                .debug("handshakeCompleted", "port = {}", Integer
                        .valueOf(port));
        logger.debug("handshakeCompleted", "connectMethod = {}",
                s_connectMethod);

        if (s_connectMethod != null) { // 1.2+
            try {
                Object socketAddr =
                        s_inetAddressCtor.newInstance(new Object[] { IP,
                                new Integer(port) });

                // createSocket() gives an unconnected socket, so protocol and reuse options can be
                // set before connect.
                SSLSocket socket =
                        (SSLSocket) s_createSocketMethod.invoke(
                                s_sslSocketFactory, (Object[]) null);
                socket.setReuseAddress(true);
                // Example: supported {"SSLv3", "TLSv1", "TLSv1.2"} is reduced to {"TLSv1",
                // "TLSv1.2"} by tlsProtocols.
                socket.setEnabledProtocols(tlsProtocols(socket.getSupportedProtocols()));

                s_connectMethod.invoke(socket, new Object[] { socketAddr,
                        new Integer(connectionTimeout) });

                if (handshakeTimeout > 0) {
                    // The flags are reset on every timed handshake because the instance may be
                    // reused across connections.
                    handshakeDone = false;
                    timerFailed = false;
                    socket.addHandshakeCompletedListener(this);
                    // A new Timer starts its own thread; both the success and failure paths cancel
                    // it so that thread ends.
                    Timer timer = new Timer();
                    timer.schedule(new HandshakeTimerTask(socket),
                            handshakeTimeout);
                    try {
                        // startHandshake blocks until the handshake ends; if the timer closes the
                        // socket first, it throws and the catch below classifies the cause.
                        socket.startHandshake();
                        timer.cancel();
                        timer = null;
                    } catch (IOException ioe) {
                        // Neither flag set is reported as a timeout; a completed handshake with no
                        // timer failure is reported as a handshake error; a set timerFailed is
                        // reported as a timer error.
                        if (handshakeDone == false && timerFailed == false) {
                            logger
                                    .error(
                                            "handshakeCompleted",
                                            "SSL handshake did not complete within alloted time {}",
                                            ioe);
                        } else if (!timerFailed) {
                            logger.error("handshakeCompleted",
                                    "error during SSL handshake {}", ioe);
                        } else {
                            logger
                                    .error(
                                            "handshakeCompleted",
                                            "error during invocation of SSL handshake timer {}",
                                            ioe);
                        }
                        timer.cancel();
                        timer = null;
                        closeQuietly(socket);
                        throw ioe;
                    }
                }

                // verifyPeerCertificate signals failure by throwing; the finally closes the socket
                // and lets that exception propagate.
                if (verifySSLCert) {
                    logger.debug("handshakeCompleted",
                            "Verifying server SSL certificate.");
                    boolean verified = false;
                    try {
                        VerifyCertificate.verifyPeerCertificate(socket, IP);
                        verified = true;
                    } finally {
                        if (!verified) {
                            closeQuietly(socket);
                        }
                    }
                }

                return socket;
            } catch (InvocationTargetException e) {
                if (e.getTargetException() instanceof IOException) {
                    logger.warn("handshakeCompleted", "IOException: {}", e
                            .getTargetException().getMessage());
                    throw (IOException) e.getTargetException();
                } else {
                    throw (RuntimeException) e.getTargetException();
                }
            } catch (InstantiationException e) {
                logger.warn("handshakeCompleted", "InstantiationException {}",
                        e);
            } catch (IllegalAccessException e) {
                logger.warn("handshakeCompleted", "IllegalAccessException {}",
                        e);
            }
        }
        // The fallback path cannot time the handshake, so a positive timeout is rejected instead
        // of being ignored.
        if (handshakeTimeout > 0)
            throw new IOException(
                    "This version does not support SSL handshake timeout.");
        // createSocket(host, port) applies no connect timeout, and the handshake runs on first I/O
        // rather than here.
        Socket soc = s_sslSocketFactory.createSocket(IP, port); // 1.1
        return soc;
    }
    
    /**
     * Used on error paths, where a close failure should not replace the exception being thrown.
     */
    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            logger.debug("closeQuietly", "Exception closing socket: {}", e);
        }
    }

    /**
     * Keeps every non-null name not starting with "SSL", in the order given; if all names start
     * with "SSL", the result is empty.
     */
    private static String[] tlsProtocols(String[] supported) {
        java.util.List<String> protocols = new java.util.ArrayList<String>();
        for (String protocol : supported) {
            if (protocol != null && !protocol.startsWith("SSL")) {
                protocols.add(protocol);
            }
        }
        return protocols.toArray(new String[protocols.size()]);
    }

    /**
     * Uses the "DevRandom" generator of the "CryptixRandom" provider when that provider is
     * registered; any Throwable from that lookup falls back to a default SecureRandom.
     */
    private SecureRandom getSecureRandom() {
        SecureRandom secureRandom = null;
        // see if we have cryptix
        if (Security.getProvider("CryptixRandom") != null) {
            // looks like we have cryptix
            try {
                secureRandom =
                        SecureRandom.getInstance("DevRandom", "CryptixRandom");
            } catch (Throwable e) {
                logger.error("getSecureRandom", e.getMessage(), e);
                secureRandom = new SecureRandom();
            }
        } else {
            // no cryptix
            secureRandom = new SecureRandom();
        }
        return secureRandom;
    }

    /**
     * Builds an in-memory KeyStore whose type comes from javax.net.ssl.keyStoreType, default JKS.
     * A null or empty file or store password falls back to the matching javax.net.ssl system
     * property; with no file at all, load is skipped and the store comes back unloaded.
     */
    private KeyStore loadKeyStore(String certAlias, String password,
            String storeFile, String storePass) throws KeyStoreException,
            NoSuchAlgorithmException, CertificateException,
            FileNotFoundException, IOException {
        String keyStoreType =
                System.getProperty("javax.net.ssl.keyStoreType", "JKS");
        logger.debug("keystoreForClientCert", "keyStoreType = {}", keyStoreType);
        KeyStore keystore = KeyStore.getInstance(keyStoreType);

        if ((storePass == null) || (storePass.equals(""))) {
            storePass = System.getProperty("javax.net.ssl.keyStorePassword");
        }

        if ((storeFile == null) || (storeFile.equals(""))) {
            storeFile = System.getProperty("javax.net.ssl.keyStore");
        }

        FileInputStream storeStream = null;
        char[] passwdA = null;

        if ((storeFile != null) && (!storeFile.equals(""))) {
            storeStream = new FileInputStream(storeFile);
        }

        // A null password is passed on to load as null, which KeyStore.load accepts and then skips
        // the integrity check.
        if (storePass != null) {
            passwdA = storePass.toCharArray();
        }

        if (storeStream != null) {
            try {
                keystore.load(storeStream, passwdA);
            } finally {
                storeStream.close();
            }
        }

        // Keeps only entries whose alias is the alias of some certificate in certAlias's chain.
        // Example: aliases {client, ca, other} with client's chain holding client's and ca's
        // certificates keeps client and ca and deletes other; if certAlias has no chain, every
        // entry is deleted. Only the in-memory store changes, since it is never written back.
        if ((certAlias != null) && (!certAlias.equals(""))) {
            // clear keystore of extra certs
            Certificate[] clientCertChain =
                    keystore.getCertificateChain(certAlias);
            // Iterates a copied alias list because deleteEntry changes the store during the loop.
            for (Enumeration aliases = java.util.Collections.enumeration(
                    java.util.Collections.list(keystore.aliases())); aliases
                    .hasMoreElements();) {
                String alias = (String) aliases.nextElement();
                boolean found = false;
                for (int i = 0; ((clientCertChain != null) && (i < clientCertChain.length)); i++) {
                    String clientCertAlias =
                            keystore.getCertificateAlias(clientCertChain[i]);
                    if (alias.equals(clientCertAlias)) {
                        found = true;
                    }
                }
                if (!found) {
                    keystore.deleteEntry(alias);
                }
            }
        }
        return keystore;
    }

    /**
     * Returns a factory for connectSsl. With the token flag set it reads the client key from a
     * PKCS#11 token; otherwise it loads the keystore file twice, once pruned to certAlias for keys
     * and once whole for trust. Errors end in the platform default factory, except that errors
     * with an empty certAlias are swallowed by the inner catch.
     */
    protected SocketFactory getSSLSocketFactory(
            String certAlias, String password, String keyStore, String keyStorePass) {
        SocketFactory factory = null;
        try {
        	Object km = null;
            Object tm = null;
        	 KeyStore keyStoreObj = null;
             KeyStore truststore = null;
            try {
                if (Config.s_iseTokenEnabled) {
                	// In this branch keyStore names the PKCS#11 library: it goes to
                	// Module.getInstance here and into the provider's library line below.
                	Method getInstance = Class.forName( "iaik.pkcs.pkcs11.Module" ).getMethod("getInstance", new Class[] { String.class });
                	Object pkcs11Module = getInstance.invoke(null, keyStore);
                	Method init = Class.forName( "iaik.pkcs.pkcs11.Module" ).getMethod("initialize", new Class[] {Class.forName("iaik.pkcs.pkcs11.InitializeArgs")});
                	init.invoke(pkcs11Module, new Object[]{ null });
                	Method getSlotList = Class.forName( "iaik.pkcs.pkcs11.Module" ).getMethod("getSlotList", new Class[] { boolean.class });
                	Object[] slots = (Object[]) getSlotList.invoke(pkcs11Module, new Object[] {true});

                	long slotNo = 0;
                	String tokenName = null;
                	// Matches labels trimmed and without regard to case, because PKCS#11 token
                	// labels are fixed-width and padded with blanks; if several slots match, the
                	// last one wins.
                	for (int i = 0; i < slots.length; i++) {
                		Object tokenSlot = slots[i];
                		Method getToken = tokenSlot.getClass().getMethod("getToken", (Class[])null);
                		Object token = getToken.invoke(tokenSlot, (Object[])null);
                		if (token != null) {
            	        	Method getTokenInfo = token.getClass().getMethod("getTokenInfo", (Class[])null);
            	        	Object tokenInfo = getTokenInfo.invoke(token, (Object[])null);
                			if (tokenInfo != null) {
                        		Method getLabel = tokenInfo.getClass().getMethod("getLabel", (Class[])null);
                        		String name = (String) getLabel.invoke(tokenInfo, (Object[])null);
                        		Method getSlotId = tokenSlot.getClass().getMethod("getSlotID", (Class[])null);
                        		long sno = (Long) getSlotId.invoke(tokenSlot, (Object[])null);
        	                	if(name != null && name.trim().equalsIgnoreCase(Config.s_eTokenName)) {
        	                		tokenName = name;
        	                		slotNo = sno;
        	                	} 
                			}
                		}
                	}
	            	if (tokenName == null) {
	            		throw new NAEException(Config.s_eTokenName + " etoken is not found");
	            	}

                	// In this branch keyStorePass is the token PIN, given to ks.load below, while
                	// password protects the key for the key manager factory.
                	char[] pwd = keyStorePass.toCharArray();     
	            	StringBuilder buf = new StringBuilder();
	            	// Configuration text read by the SunPKCS11 constructor from an InputStream:
	            	// provider name, slot number and library path.
	            	buf.append("name=" + tokenName)
	            	  .append("\nslot=" + slotNo + "\n")
					  .append( "\nlibrary = " + keyStore + "\n");
                	if(eTokenProvider == null) {
                		eTokenProvider = Class.forName( "sun.security.pkcs11.SunPKCS11" ).
                    		getDeclaredConstructor(InputStream.class).
                    		newInstance((new ByteArrayInputStream(buf.toString().getBytes())));
                	}
	            	// Security.addProvider returns -1 and does nothing if the provider is already
	            	// installed, so repeated calls are harmless.
	            	Security.addProvider((Provider) eTokenProvider);

	            	KeyStore ks = KeyStore.getInstance("PKCS11", (Provider) eTokenProvider);

					// For a PKCS#11 keystore a null stream means logging into the token with pwd
					// as the PIN.
					ks.load(null, pwd); 	          
					if(!ks.containsAlias(certAlias)) {
						throw new NAEException("certificate is not found in KeyStore ...");
					}					
					String keyStoreAlgo = (String) s_ssl_kmfGetDefaultAlgorithm.invoke(null, (Object[]) null);
		            Object kmf = s_ssl_kmfGetInstance.invoke(null, keyStoreAlgo);
		            s_ssl_kmfInit.invoke(kmf, ks, password.toCharArray());
		            km = s_ssl_kmfGetKeyManagers.invoke(kmf, (Object[]) null);
		             
		            Object context = s_ssl_sslContextGetInstance.invoke(null, "TLS");
		            // Trust managers are null, so SSLContext.init falls back to the default trust
		            // managers of the installed providers.
		            s_ssl_sslContextInit.invoke(context, km, null, getSecureRandom());
		            factory = (SocketFactory) s_ssl_sslContextGetSocketFactory.invoke(context, (Object[]) null);		                
		      
                }         
                else {
                	// The key store is pruned to certAlias's chain; the trust store uses the same
                	// file unpruned, because a null alias skips pruning.
                	keyStoreObj = loadKeyStore(certAlias, password, keyStore, keyStorePass);
                	truststore = loadKeyStore(null, null, keyStore, keyStorePass);
             
	                String keyStoreAlgo = (String) s_ssl_kmfGetDefaultAlgorithm.invoke(null, (Object[]) null);
	                logger.debug("getSSLSocketFactory", "keyStoreAlgo = {}", keyStoreAlgo);
	                String trustStoreAlgo = (String) s_ssl_tmfGetDefaultAlgorithm.invoke(null, (Object[]) null);
	                logger.debug("getSSLSocketFactory", "trustStoreAlgo = {}", trustStoreAlgo);
	                Object kmf = s_ssl_kmfGetInstance.invoke(null, keyStoreAlgo);
	                Object tmf = s_ssl_tmfGetInstance.invoke(null, trustStoreAlgo);
	
	                // Key password precedence: password, then keyStorePass, then the
	                // javax.net.ssl.keyStorePassword property. Example: password "" and
	                // keyStorePass "abc" gives "abc"; if all three are empty, null is passed to
	                // the key manager factory.
	                char[] certPass = null;
	                if ((password != null) && (!password.equals(""))) {
	                    certPass = password.toCharArray();
	                } else if ((keyStorePass != null) && (!keyStorePass.equals(""))) {
	                    certPass = keyStorePass.toCharArray();
	                } else {
	                    String passwd =
	                            System.getProperty("javax.net.ssl.keyStorePassword");
	                    if ((passwd != null) && (!passwd.equals(""))) {
	                        certPass = passwd.toCharArray();
	                    } else {
	                        logger.debug("getSSLSocketFactory", "No password found");
	                    }
	                }
	                s_ssl_kmfInit.invoke(kmf, keyStoreObj, certPass);
	                km = s_ssl_kmfGetKeyManagers.invoke(kmf, (Object[]) null);
	                s_ssl_tmfInit.invoke(tmf, truststore);
	                tm = s_ssl_tmfGetTrustManagers.invoke(tmf, (Object[]) null);
	
	                Object context = s_ssl_sslContextGetInstance.invoke(null, "TLS");
	                s_ssl_sslContextInit.invoke(context, km, tm, getSecureRandom());
	             
	                factory = (SocketFactory) s_ssl_sslContextGetSocketFactory.invoke(context, (Object[]) null);
                }
            } catch (Exception e) {
                // With a null or empty certAlias the exception stops here and the method returns
                // the factory as it stands, null if the failure came before assignment. With an
                // alias it is rethrown to the outer catch.
                logger.debug("getSSLSocketFactory","Got exception {}", e);
                if ((certAlias != null) && (!certAlias.equals(""))) {
                    throw e;
                }
                logger.debug("getSSLSocketFactory","Exception was expected due to null certAlias");

            }
        } catch (Exception ex) {
            logger.catching("getSSLSocketFactory", ex);
            logger.warn("getSSLSocketFactory",
                    "Error during factory creation of certAlias \"{}\". Using default SSL factory instead. ", certAlias);
            // Last resort: the platform default SSL factory, which ignores the given alias and
            // keystore.
            factory = SSLSocketFactory.getDefault();
        }
        return factory;
    }
}
