/*
 * Maps two RSA padding names between forms. A name with or without slashes is matched
 * case-insensitively against the constant names to get the first string, and that first string
 * maps back to the second.
 */
package com.dalberex.internal.enums;

public enum CipherNameMapper
{
  RSAPKCS1OAEPPadding                    ("RSA/ /OAEPWITHSHA1ANDMGF1PADDING", "RSA/PKCS1OAEPPadding"),
  RSAPKCS1PADDING                                ("RSA/ /PKCS1PADDING", "RSA/PKCS1Padding");

  private String finalAlgoName;
  private String actualName;

  private CipherNameMapper(String sunCipherName, String actualName)
  {
    this.finalAlgoName = sunCipherName;
    this.actualName = actualName;

  }

  public String getFinalAlgoName()
  {
    return this.finalAlgoName;
  }

  public static String getValidSunJceAlgoName(String dalberexAlgoname)
  {
    for(CipherNameMapper name: CipherNameMapper.values())
    {
      // Slashes are removed before comparing, so "RSA/PKCS1Padding" becomes "RSAPKCS1Padding",
      // matches RSAPKCS1PADDING and returns "RSA/ /PKCS1PADDING".
      if(dalberexAlgoname.replaceAll("/", "").equalsIgnoreCase(name.toString())){
        return name.getFinalAlgoName();
      }
    }
    return null;
  }

  public static boolean isValidSunJceAlgoName(String dalberexAlgoname)
  {
    for(CipherNameMapper name: CipherNameMapper.values())
    {
      if(dalberexAlgoname.replaceAll("/", "").equalsIgnoreCase(name.toString())){
        return true;
      }
    }
    return false;
  }

  public static String covertToValidKSCipher(String algName)
  {
    for(CipherNameMapper name: CipherNameMapper.values())
    {
      if(algName.equalsIgnoreCase(name.getFinalAlgoName())){
        return name.getActualName();
      }
    }
    // A name with no match is returned unchanged rather than as null, unlike
    // getValidSunJceAlgoName.
    return algName;
  }

  /**
   * @return the actualName
   */
  public String getActualName()
  {
    return this.actualName;
  }

}
