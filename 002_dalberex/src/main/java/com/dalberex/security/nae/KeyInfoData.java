package com.dalberex.security.nae;

import java.io.Serializable;

/**
 * This class represents the information of one version of a key.
 *
 */
public class KeyInfoData implements Serializable {

  /**
   *
   * KeyVersion.
   */
  int keyVersion = 0;
  /**
   *
   * Fingerprint of the key version.
   */
  String fingerprint = null;
  /**
   *
   * Key Version state.
   */
  String keyVersionState = null;
  /**
   *
   * Default IV.
   */
  String defaultIV = null;

  /**
   * Leaves keyVersion at 0 and every string null until package code sets them.
   */
  KeyInfoData() {
    super();
  }

  /**
   * Values are stored as given, with no checks; any of the strings may be null.
   */
  KeyInfoData(final int ver, final String fprint, final String verstate,
      final String iv) {
    super();
    this.keyVersion = ver;
    this.fingerprint = fprint;
    this.keyVersionState = verstate;
    this.defaultIV = iv;

  }

  /**
   *
   * @return an int KeyVersion.
   */
  public int getKeyVersion() {
    return keyVersion;
  }

  /**
   *
   * @return a String fingerprint of the key version.
   */
  public String getFingerprint() {
    return fingerprint;
  }

  /**
   *
   * @return a String KeyVersion state.
   */
  public String getKeyVersionState() {
    return keyVersionState;
  }

  /**
   *
   * @return a String default IV.
   */
  public String getDefaultIV() {
    return defaultIV;
  }

}
