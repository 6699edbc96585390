/*
 * Extends IvParameterSpec so that, besides the raw IV kept by the superclass, it carries a second
 * byte form of the IV (built by passing the IV through DalberexProvider.byteArray2Hex and then
 * toByteArray), a key version byte array and a flag marking that version as external. The
 * one-argument constructor leaves the key version null and the flag false. set_hexIV replaces only
 * the derived bytes; the superclass IV is left unchanged.
 */
package com.dalberex.security.nae;

import javax.crypto.spec.IvParameterSpec;

/**
 * This is a specialized IVParameterSpec for key version.
 */
class HexIVParameterSpec extends IvParameterSpec {

    private byte[] hexIV;

    private byte[] keyVersion;
    
    public void set_hexIV(byte[] _hexIV) {
      this.hexIV = _hexIV;
  }
    
    private boolean isExternalVersion = false;
    
    public HexIVParameterSpec(IvParameterSpec spec) {
        super(spec.getIV());
        this.hexIV = DalberexProvider.toByteArray(DalberexProvider
            .byteArray2Hex(spec.getIV()));
    }
    
 
    public HexIVParameterSpec(IvParameterSpec spec, boolean isExternalVersion, byte[] keyVersion) {
      super(spec.getIV());
      this.hexIV = DalberexProvider.toByteArray(DalberexProvider
          .byteArray2Hex(spec.getIV()));
      this.isExternalVersion = isExternalVersion;
      this.keyVersion = keyVersion;
    }
    
    public final byte[] getHexIV() {
        return hexIV;
    }
    
    void setKeyVersion(byte[] keyVersion) {
      this.keyVersion = keyVersion;
    }
   
    public byte[] getKeyVersion() {
      return keyVersion;
    }
    
    public boolean getIsExternalVersion() {
      return isExternalVersion;
    }
    
    void setIsExternalVersion(boolean isExternalVersion) {
      this.isExternalVersion = isExternalVersion;
    }
    
}
