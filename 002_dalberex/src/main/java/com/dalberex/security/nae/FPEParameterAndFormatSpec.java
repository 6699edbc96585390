package com.dalberex.security.nae;

/**
 * User can use this sub-class to pass tweakData and tweakAlgo as well as preferred format.
 *
 */
public class FPEParameterAndFormatSpec extends NAEIvAndTweakDataParameter{
	
	
	public FPEParameterAndFormatSpec(String tweakData,String tweakAlgo,FPEFormat format){
		super(tweakData,tweakAlgo);
		// The check runs before the setter, so a null format is never stored. Callers pass NONE
		// when no format is wanted.
		checkFormat(format);
		setFpeFormat(format);
	}
	
	public FPEParameterAndFormatSpec(String tweakData,String tweakAlgo,FPEFormat format, String dbColumnID){
		super(tweakData,tweakAlgo,dbColumnID);
		checkFormat(format);
		setFpeFormat(format);
	}
	
	private void checkFormat(FPEFormat format){
		if(format==null){
			throw new NAEException("format can't be null. Instead use NONE as format.");
		}
	}
	
}
