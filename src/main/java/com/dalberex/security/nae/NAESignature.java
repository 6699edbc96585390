/*
 * Implements a JCA SignatureSpi whose signing and verifying run on a remote NAE server over a
 * session connection. Init checks the key class, sets SIGN or SIGNV, takes a connection (by key
 * name when Config.s_clusterSynchronizationDelay is nonzero), builds a one-entry Operations list
 * and clears state. Updates send the crypto request header once, stage input in a 2 KB buffer and
 * stream it to the server in size-prefixed chunks. Final sends the rest plus, for verify, the
 * signature, reads the reply, frees the connection and drops it so the next message gets a fresh
 * one. Every failure closes the connection and returns it as bad; the nested subclasses only
 * choose the algorithm name.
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
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;

import javax.crypto.ShortBufferException;

public abstract class NAESignature extends SignatureSpi {
  NAEKey naeKey;
  /**
   * True once the header exchange has succeeded for the current message; resetState clears it, so
   * the next update or final sends a new header.
   */
  private boolean headerSent;
  OperationName operationName; // SIGN, SIGNV
  AlgorithmName algorithmName; // SHA256WRSA, RSA , RSA/PSSPaddingSHA256
  Format format;
  CertList certList;

  Connection connection;
  Operations operations;
  /**
   * Receives each reply chunk in engineDoFinal; chunks are copied into resultStream, so the reply
   * may be longer than 16 KB.
   */
  private byte[] outputBuffer = new byte[16 * 1024];
  /**
   * Backs engineSign(), so a signature from that form is capped at 16 KB.
   */
  private final byte resultBuffer[] = new byte[16 * 1024];

  /**
   * Staging area for update data; bufferedLength counts its valid bytes and stays below 2048
   * between calls.
   */
  private byte[] dataBuffer = new byte[2 * 1024];
  private byte singleByteBuffer[] = new byte[1];
  private int bufferedLength = 0;
  /**
   * -1 means no PSSParameterSpec was given; the value goes into the Operation built at init.
   */
  private int saltLength = -1;

  static final OperationName SIGN_OPERATION = new OperationName("SIGN");
  static final OperationName SIGN_VERIFY_OPERATION = new OperationName("SIGNV");
  private ByteArrayOutputStream resultStream = new ByteArrayOutputStream();

  /**
   * Initialize for sign.
   */
  @Override
  protected void engineInitSign(PrivateKey key) throws InvalidKeyException, NAEException {
    // Any failure inside initKey, including an InvalidKeyException, is wrapped in NAEException;
    // only the key class check here throws InvalidKeyException directly.
    if (!(key instanceof NAEPrivateKey)) {
      logger.error("engineInitSign", "NAE private key expected");
      throw new InvalidKeyException("NAE private key expected");
    }

    operationName = SIGN_OPERATION;
    try {
      initKey(key);
    } catch (Exception e) {
      logger.error("engineInitSign", "Init error. {}", e);
      throw new NAEException(e);
    }
  }

  @Override
  protected void engineInitSign(PrivateKey key, SecureRandom random) throws InvalidKeyException {
    // The random source is ignored; the server produces the signature.
    engineInitSign(key);
  }

  @Override
  protected void engineInitVerify(PublicKey key) throws InvalidKeyException, NAEException {
    // Verification requires an NAEPublicKey and switches the operation to SIGNV before the
    // Operations list is built.
    if (!(key instanceof NAEPublicKey)) {
      logger.error("engineInitVerify", "NAE public key expected");
      throw new InvalidKeyException("NAE public key expected");
    }

    operationName = SIGN_VERIFY_OPERATION;
    try {
      initKey(key);
    } catch (Exception e) {
      logger.error("engineInitVerify", "Init error. {} ", e);
      throw new NAEException(e);
    }
  }

  private void initKey(Key key) throws InvalidKeyException, IOException, XMLException,
      GeneralSecurityException {
    if (key == null) {
      logger.error("initSelf", "Null key");
      throw new InvalidKeyException("Null key");
    } else if (key instanceof ChainedOperations) {
      logger.error("initSelf", "Sign Key expected");
      throw new InvalidKeyException("Sign Key expected");
    } else if (key instanceof NAEKey) {
      if (connection != null) {
        // On re-init, a connection still held from an unfinished message is closed and returned as
        // bad rather than reused mid-request.
        closeConnectionOnError();
      }
      naeKey = (NAEKey) key;
    } else {
      logger.error("initSelf", "An instance of NAEKey expected");
      throw new InvalidKeyException("An instance of NAEKey expected");
    }

    // Only this init-time lookup passes the key name; later lookups after a final use the session
    // alone.
    if(Config.s_clusterSynchronizationDelay != 0) {
      connection = NAESessionBase.getConnection(naeKey.getSession(), naeKey.getKeyName().getKeyName());
    } else {
      connection = NAESessionBase.getConnection(naeKey.getSession());
    }
    // Format, certList and saltLength are copied into the Operations here, so engineSetParameter
    // must run before init for its values to reach the server.
    operations = buildOperations();
    resetState();
  }

  private void resetState() {
    headerSent = false;
    bufferedLength = 0;
  }

  @Override
  protected void engineUpdate(byte b) {
    // The shared one-byte array avoids an allocation per byte; it feeds the array path like any
    // other input.
    singleByteBuffer[0] = b;
    engineUpdate(singleByteBuffer, 0, 1);
  }

  @Override
  protected void engineUpdate(byte[] b, int off, int len) {
    try {
      // request a new connection if none is held
      if (connection == null) {
        // After a final the connection is null, so the first update of the next message takes a
        // new one from the session.
        connection = NAESessionBase.getConnection(naeKey.getSession());
      }
      if (logger.isDebugEnabled()) {
        logger.debug("engineUpdate", "Send request to NAE Server " + connection.getIPAddress());
      }

      OutputStream os = connection.getRawOutputStream();
      // The header exchange must finish before any data bytes are written to the raw stream.
      sendHeaderIfNeeded();
      // if we don't have enough for a block write to temp buffer
      if (len < 2 * 1024 - bufferedLength) {
        System.arraycopy(b, off, dataBuffer, bufferedLength, len);
        bufferedLength += len;
        return;
      } else {
        // Example: with 500 bytes buffered, 1000 fits (1000 < 1548) and only stages; a later 3000
        // does not, so size 3500 is written, 548 bytes fill the buffer, the full 2048 are sent,
        // then the remaining 2452, totaling 3500.
        XMLRequest.writeSize(os, len + bufferedLength);
        int tmpLen = 2 * 1024 - bufferedLength;
        System.arraycopy(b, off, dataBuffer, bufferedLength, tmpLen);
        len -= tmpLen;
        off = off + tmpLen;

        os.write(dataBuffer);
        bufferedLength = 0;
        if (len > 0)
          os.write(b, off, len);
      }

      logger.info(
          "engineUpdate",
          "[" + connection.getLogString() + "] [-] [" + Long.valueOf(connection.getConnectionID())
              + "] " + "[op=CryptUpdate] [" + naeKey.getName() + "] Success");
    } catch (Exception e) {
      logger.error("engineUpdate", "Read error. {}", e);
      // The partial request cannot be resumed, so state is cleared and the connection is closed
      // and freed as bad before the NAEException is thrown.
      resetState();
      closeConnectionOnError();

      String s = "";
      try {
        int available = connection.getInputStream().available();

        if (available > 0) {
          byte[] error = new byte[available];
          connection.getInputStream().read(error);
          s += new String(error);
        }
      } catch (Exception ignore) {
      }

      throw new NAEException("Read error\n" + s, e);
    }
  }

  @Override
  protected byte[] engineSign() throws SignatureException {
    // Goes through the array form with the 16 KB buffer, then trims the copy to the signature
    // length.
    int len = engineSign(resultBuffer, 0, 16 * 1024);
    byte[] result = new byte[len];
    System.arraycopy(resultBuffer, 0, result, 0, len);
    return result;
  }

  @Override
  protected int engineSign(byte[] outbuf, int offset, int len) throws SignatureException {

    // A null signature tells engineDoFinal to run in sign mode: nothing extra is sent and the
    // reply length is not checked.
    byte[] tmp = engineDoFinal(null, 0, 0);

    if (tmp == null) {
      logger.error("engineSign", "NULL buffer");
      throw new SignatureException("NULL buffer");
    }

    // Example: a 256-byte signature with len 128 throws here before anything is copied.
    if (tmp.length > len) {
      logger.error("engineSign", "Output buffer too short");
      throw new SignatureException("Output buffer too short");
    }

    System.arraycopy(tmp, 0, outbuf, offset, tmp.length);
    resetState();
    return tmp.length;
  }

  @Override
  protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
    return engineVerify(sigBytes, 0, sigBytes.length);
  }

  @Override
  protected boolean engineVerify(byte[] sigBytes, int sigOffset, int sigLen)
      throws SignatureException {
    logger.entry("engineVerify");
    byte[] tmp = engineDoFinal(sigBytes, sigOffset, sigLen);

    // The server's verdict is a single byte, and only the value 1 counts as a valid signature.
    if (tmp == null || tmp.length != 1 || tmp[0] != 1) {
      logger.exit("engineVerify");
      return false;
    }
    logger.exit("engineVerify");
    return true;
  }

  protected byte[] engineDoFinal(byte[] sigBytes, int sigOffset, int sigLen)
      throws SignatureException {
    try {
      if (connection == null) {
        // A null connection means the previous message already completed, so the first update of
        // this one takes a new connection here.
        connection = NAESessionBase.getConnection(naeKey.getSession());
      }
      if (logger.isDebugEnabled()) {
        logger.debug("engineDoFinal", "Send request to NAE Server " + connection.getIPAddress());
      }

      sendHeaderIfNeeded();
      OutputStream os = connection.getRawOutputStream();

      NAESessionInterface session = naeKey.getSession();
      // An optional session crypto message is written before the data.
      String msg = session.getCryptoMessage();
      if (msg != null) {
        XMLRequest.writeCryptoMessage(os, msg);
      }
      // For unversioned keys the signature follows the data after a send marker; for versioned
      // keys the signature slice is sent first through writeIV, then the data.
      if (!naeKey.isVersioned()) {
        if (bufferedLength != 0) {
          XMLRequest.writeSize(os, bufferedLength);
          os.write(dataBuffer, 0, bufferedLength);
        }

        if (sigBytes != null) {
          XMLRequest.writeSend(os);
          XMLRequest.writeSize(os, sigLen);
          os.write(sigBytes, sigOffset, sigLen);
        }
      } else {
        if (sigBytes != null) {
          XMLRequest.writeIV(os, Arrays.copyOfRange(sigBytes, sigOffset, sigOffset + sigLen));
        }

        if (bufferedLength != 0) {
          XMLRequest.writeSize(os, bufferedLength);
          os.write(dataBuffer, 0, bufferedLength);
        }
      }
      XMLRequest.writeDataEnd(os);
      // Flushing delivers the whole request before the blocking reads below.
      os.flush();

      int count = 0;
      int tmp = 1;
      resultStream.reset();

      try {
        while (tmp != 0) {
          // count is always 0, so each chunk lands at the start of outputBuffer; a return of 0
          // ends the reply.
          tmp = connection
              .processDataInternal(this.outputBuffer, count, this.outputBuffer.length);
          if (tmp != 0) {
            resultStream.write(this.outputBuffer, 0, tmp);
          }
        }
      } catch (ShortBufferException sbe) {
        throw new SignatureException(sbe.getMessage());
      }

      if (resultStream.size() == 0) {
        throw new InvalidServerResponseException("Received invalid data section");
      }

      byte[] result = resultStream.toByteArray();

      if (sigBytes != null) { // for verify
        // Verify replies must be exactly one byte; sign replies may have any nonzero length.
        if (result.length != 1) {
          logger.error("engineDoFinal", "Invalid server response");
          throw new InvalidServerResponseException("Invalid server response");
        }
      }

      logger.info("engineDoFinal",
          "[" + connection.getLogString() + "] [-] [" + Long.valueOf(connection.getConnectionID())
              + "] " + "[op=CryptFinal] [" + naeKey.getName() + "] Success");

      // Success returns the connection as good; clearing the field and state lets the same object
      // sign or verify another message with the same key.
      NAESessionBase.freeConnectionImpl(naeKey.getSession(), connection, false);

      resetState();
      connection = null;
      return result;

    } catch (GeneralSecurityException e) {
      logger.error("engineDoFinal", "Crypto Error. {}", e);
      closeConnectionOnError();
      // Crypto errors become a SignatureException carrying the message, with the original cause
      // attached when present; I/O, XML and feature errors are wrapped in NAEException instead.
      SignatureException sException = new SignatureException(e.getMessage());
      if (e.getCause() != null) {
        sException.initCause(e.getCause());
      }
      throw sException;
    } catch (IOException e) {
      logger.error("engineDoFinal", "Read / Write error. {}", e);
      closeConnectionOnError();
      throw new NAEException(e);
    } catch (XMLException e) {
      logger.error("engineDoFinal", "XML error. {} ", e);
      closeConnectionOnError();
      throw new NAEException(e);
    } catch (NAEGeneralException e) {
      logger.error("engineDoFinal", "Feature not supported error. {} ", e);
      closeConnectionOnError();
      throw new NAEException(e);
    }
  }

  private void sendHeaderIfNeeded() throws IOException, XMLException, GeneralSecurityException {
    if (headerSent)
      return;

    // The header response is matched by the request ID taken here; the header goes on the buffered
    // output stream and is flushed before waiting.
    HeaderResponseProcessor processor = new HeaderResponseProcessor();
    long requestID = connection.nextRequestID();
    XMLRequest.writeCryptoRequestHeader(connection, requestID, operations,
        connection.getVersionString(), connection.getVersionPerRequest());
    XMLRequest.writeDataStart(connection.getOutputStream());
    connection.getOutputStream().flush();
    processor.processResponse(connection, Long.toString(requestID));
    // [{connection_info}] [{transaction ID}] [{connection ID}] [{operation}] [{key1}] [{result}]

    logger.info("sendHeaderIfNeeded",
        "[" + connection.getLogString() + "] [-] [" + Long.valueOf(connection.getConnectionID())
            + "] " + "[op=CryptoOp] [" + naeKey.getName() + "] Success");
    headerSent = true;
  }

  private void closeConnectionOnError() {
    try {
      if (connection != null) {
        try {
          connection.close();
        } finally {
          // The finally block frees the connection as bad even if close throws, so the balancer is
          // always told about the failure.
          NAESessionBase.freeConnectionImpl(naeKey.getSession(), connection, true);
        }
      }
    } catch (IOException e) {
      // ignore
    } finally {
      // State and the connection field are cleared whatever happens, so the next call starts a new
      // request.
      resetState();
      connection = null;
    }
  }

  private Operations buildOperations() {
    Operation op=null;
    Operations ops = new Operations();
    // Only verification sends certList; signing passes null there, and both keep the key version
    // and saltLength.
    if(operationName.contentEquals(SIGN_VERIFY_OPERATION)){
      op=new Operation(operationName, naeKey.getKeyName(), saltLength, format, certList, naeKey.getKeyV(), false, algorithmName, null,null,false);
    }else{
      op=new Operation(operationName, naeKey.getKeyName(), saltLength, format, null, naeKey.getKeyV(), false, algorithmName,null,null,false);
    }
    ops.add2(op);
    ops.finishAdd2();
    return ops;

  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Clone not supported
    throw new CloneNotSupportedException();
  }

  @Override
  protected Object engineGetParameter(String param) throws InvalidParameterException {
    // String parameters are never supported; the method always throws
    // UnsupportedOperationException.
    logger.error("engineGetParameter", "Algorithm has no parameters");
    throw new UnsupportedOperationException("Algorithm has no parameters");
  }

  @Override
  protected void engineSetParameter(String param, Object value) {
    logger.error("engineSetParameter", "Algorithm has no parameters");
    throw new UnsupportedOperationException("This algorithm does not have parameters");
  }

  @Override
  protected void engineSetParameter(AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException {
    if (logger.isDebugEnabled()) {
      logger.debug("engineSetParameter", "params : " + (params != null ? params.getClass() : null));
    }
    // A null spec clears format, certList and saltLength; a SignVerifySpec sets format and
    // certList but leaves saltLength unchanged.
    if (params == null) {
      format = null;
      certList = null;
      saltLength = -1;
    } else if (params instanceof SignVerifySpec) {
      SignVerifySpec signVerifySpec = (SignVerifySpec) params;
      format = signVerifySpec.getFormat();
      certList = signVerifySpec.getCertList();
    } else if (params instanceof PSSParameterSpec) {
      // Example: "SHA256withRSA/PSSPadding" contains "PSSPadding" and accepts the salt length,
      // while "SHA256withRSA" is rejected.
      if (!algorithmName.getName().contains("PSSPadding")) {
        throw new InvalidAlgorithmParameterException("PSSParameterSpec is not supported with "
            + algorithmName.getName());
      }
      saltLength = ((PSSParameterSpec) params).getSaltLength();
    } else {
      throw new InvalidAlgorithmParameterException("Invalid algorithm parameter : "
          + params.getClass());
    }
  }

  // Algorithm Names
  private static final AlgorithmName RSA = new AlgorithmName("RSA");
  /**
   * These strings are the algorithm names placed in each Operation sent to the server.
   */
  private static final AlgorithmName RSA_PSS_SHA1 = new AlgorithmName("RSA/PSSPaddingSHA1");
  private static final AlgorithmName RSA_PSS_SHA256 = new AlgorithmName("RSA/PSSPaddingSHA256");
  private static final AlgorithmName RSA_PSS_SHA384 = new AlgorithmName("RSA/PSSPaddingSHA384");
  private static final AlgorithmName RSA_PSS_SHA512 = new AlgorithmName("RSA/PSSPaddingSHA512");

  private static final AlgorithmName SHA1_WITH_RSA = new AlgorithmName("SHA1withRSA");
  private static final AlgorithmName SHA256_WITH_RSA = new AlgorithmName("SHA256withRSA");
  private static final AlgorithmName SHA384_WITH_RSA = new AlgorithmName("SHA384withRSA");
  private static final AlgorithmName SHA512_WITH_RSA = new AlgorithmName("SHA512withRSA");

  private static final AlgorithmName SHA256_WITH_RSA_PSS = new AlgorithmName(
      "SHA256withRSA/PSSPadding");
  private static final AlgorithmName SHA1_WITH_RSA_PSS = new AlgorithmName("SHA1withRSA/PSSPadding");
  private static final AlgorithmName SHA384_WITH_RSA_PSS = new AlgorithmName(
      "SHA384withRSA/PSSPadding");
  private static final AlgorithmName SHA512_WITH_RSA_PSS = new AlgorithmName(
      "SHA512withRSA/PSSPadding");

  private static final AlgorithmName ECDSA = new AlgorithmName("ECDSA");
  private static final AlgorithmName SHA256_WITH_ECDSA = new AlgorithmName("SHA256withECDSA");
  private static final AlgorithmName SHA1_WITH_ECDSA = new AlgorithmName("SHA1withECDSA");
  private static final AlgorithmName SHA384_WITH_ECDSA = new AlgorithmName("SHA384withECDSA");
  private static final AlgorithmName SHA512_WITH_ECDSA = new AlgorithmName("SHA512withECDSA");

  private static final DalberexLogger logger = new DalberexLogger(
      "dalberex.security.nae.NAESignature");

  // Inner classes

  // RSA

  public static class SHA1withRSA extends NAESignature {
    /**
     * Each subclass only fixes algorithmName in its constructor; the base class reads it when init
     * builds the Operations and when a PSSParameterSpec is checked.
     */
    public SHA1withRSA() {
      this.algorithmName = SHA1_WITH_RSA;
    }
  }

  public static class SHA256withRSA extends NAESignature {
    public SHA256withRSA() {
      this.algorithmName = SHA256_WITH_RSA;
    }

  }

  public static class SHA384withRSA extends NAESignature {
    public SHA384withRSA() {
      this.algorithmName = SHA384_WITH_RSA;
    }
  }

  public static class SHA512withRSA extends NAESignature {
    public SHA512withRSA() {
      this.algorithmName = SHA512_WITH_RSA;
    }
  }

  public static class SHA256withRSAPSSPadding extends NAESignature {
    /**
     * PSS-padded names pass the "PSSPadding" check, so these classes accept a PSSParameterSpec
     * salt length.
     */
    public SHA256withRSAPSSPadding() {
      this.algorithmName = SHA256_WITH_RSA_PSS;
    }
  }

  public static class SHA1withRSAPSSPadding extends NAESignature {
    public SHA1withRSAPSSPadding() {
      this.algorithmName = SHA1_WITH_RSA_PSS;
    }

  }

  public static class SHA384withRSAPSSPadding extends NAESignature {
    public SHA384withRSAPSSPadding() {
      this.algorithmName = SHA384_WITH_RSA_PSS;
    }
  }

  public static class SHA512withRSAPSSPadding extends NAESignature {
    public SHA512withRSAPSSPadding() {
      this.algorithmName = SHA512_WITH_RSA_PSS;
    }
  }

  public static class RSA extends NAESignature {
    public RSA() {
      this.algorithmName = RSA;
    }
  }

  public static class RSAPSSPaddingSHA1 extends NAESignature {
    /**
     * The RSA/PSSPadding variants also contain "PSSPadding" and accept a salt length.
     */
    public RSAPSSPaddingSHA1() {
      this.algorithmName = RSA_PSS_SHA1;
    }
  }

  public static class RSAPSSPaddingSHA256 extends NAESignature {
    public RSAPSSPaddingSHA256() {
      this.algorithmName = RSA_PSS_SHA256;
    }
  }

  public static class RSAPSSPaddingSHA384 extends NAESignature {
    public RSAPSSPaddingSHA384() {
      this.algorithmName = RSA_PSS_SHA384;
    }
  }

  public static class RSAPSSPaddingSHA512 extends NAESignature {
    public RSAPSSPaddingSHA512() {
      this.algorithmName = RSA_PSS_SHA512;
    }
  }

  // ECDSA

  public static class SHA256withECDSA extends NAESignature {
    /**
     * ECDSA names never contain "PSSPadding", so a PSSParameterSpec is rejected for every ECDSA
     * class.
     */
    public SHA256withECDSA() {
      this.algorithmName = SHA256_WITH_ECDSA;
    }
  }

  public static class SHA1withECDSA extends NAESignature {
    public SHA1withECDSA() {
      this.algorithmName = SHA1_WITH_ECDSA;
    }
  }

  public static class SHA384withECDSA extends NAESignature {
    public SHA384withECDSA() {
      this.algorithmName = SHA384_WITH_ECDSA;
    }
  }

  public static class SHA512withECDSA extends NAESignature {
    public SHA512withECDSA() {
      this.algorithmName = SHA512_WITH_ECDSA;
    }
  }

  public static class ECDSA extends NAESignature {
    public ECDSA() {
      // The qualified name makes sure the static AlgorithmName field is used, not this nested
      // class of the same name.
      this.algorithmName = NAESignature.ECDSA;
    }
  }

}
