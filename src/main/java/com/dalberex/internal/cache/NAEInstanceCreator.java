package com.dalberex.internal.cache;

import com.google.gson.InstanceCreator;
import com.dalberex.security.nae.NAEKey;

import java.lang.reflect.Type;

/**
 * This class extends the InstanceCreator class of Google GSON and also uses
 * the NAEKey Interface as the instance type.
 * 
 * This class is used internally by the GSON library to create instance for
 * NAEKey class.
 */
public class NAEInstanceCreator implements InstanceCreator<NAEKey>
{

  String instanceType = null;

  public void setInstanceType(String s)
  {
    this.instanceType = s;
  }

  @Override
  public NAEKey createInstance(Type type)
  {
    if (this.instanceType == null || this.instanceType.equals("NAESecretKey"))
      return NAEKey.getSecretKey("dummy", null);
    else if (this.instanceType.equals("NAEPublicKey"))
      return NAEKey.getPublicKey("dummy");
    else
      return NAEKey.getPrivateKey("dummy");
  }

}
