package com.dalberex.internal.cache;

import com.google.gson.InstanceCreator;
import com.dalberex.security.nae.NAEExtension;
import com.dalberex.security.nae.NAEPolicy;

import java.lang.reflect.Type;

/**
 * This class extends the InstanceCreator class of Google GSON and also uses
 * the NAEExtension Interface as the instance type.
 * 
 * This class is used internally by the GSON library to create instance for
 * NAEExtension, backed by an NAEPolicy.
 */
public class NAEExtensionInstanceCreator implements InstanceCreator<NAEExtension>
{

	@Override
	public NAEExtension createInstance(Type type)
	{
		NAEExtension extension =  new NAEPolicy();
		return extension;
	}

}
