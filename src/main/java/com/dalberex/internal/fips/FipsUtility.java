package com.dalberex.internal.fips;

/******************************************************
 * This class is used to load FIPS JNI methods
 *
 * Defines:
 * 
 *	encrypt_init
 *
 * decrypt_init
 *
 * crypto_update
 *
 * crypto_final
 *
 **********************************************************/


public class FipsUtility {


	public native static int nativeFinalize() throws FipsException;
	public native int nativeInitialize() throws FipsException;
	public native int nativeCryptInit32(int[] status ,byte[] key, int mode, String algorithm, byte[] iv) throws FipsException;
	public native int nativeCryptInit64(long[] status ,byte[] key, int mode, String algorithm, byte[] iv) throws FipsException;
	public native int nativeCryptUpdate32(int[] status ,byte[] inbuffer, int offset , int length, byte[] outbuffer, int outoffset) throws FipsException;
	public native int nativeCryptUpdate64(long[] status ,byte[] inbuffer, int offset, int length, byte[] outbuffer, int outoffset) throws FipsException;
	public native int nativeCryptFinal32(int[] status ,byte[] outbuffer, int Offset) throws FipsException;
	public native int nativeCryptFinal64(long[] status ,byte[] outbuffer, int Offset) throws FipsException;


	private int mode = 0;
	private int[] status32 = new int[1];
	private long[] status64 = new long[1];	

	static {
		// Loads the native library when the class initializes; if it cannot be found, the class
		// fails to initialize.
		System.loadLibrary("fips");
	}



	private FipsUtility(){};
	
	/**
	 * getInstance
	 * 
	 * @return a new FipsUtility
	 */
	
	public static FipsUtility getInstance() {
		// Each call returns a new instance with its own status arrays.
		return new FipsUtility();
	}
	
	/**
	 * Used to initialize FIPS mode 
	 * 
	 * @return int
	 */
	
	public int initFips() throws FipsException {
		return nativeInitialize();
	}

	/**
	 * Used to finalize FIPS mode 
	 * 
	 * @return int
	 */

	public static int finalFips() throws FipsException {
		return nativeFinalize();
	}
	/**
	 * initializes the encryption
	 * 
	 * @param key key to be used
	 * @param algorithm algorithm to be used
	 * @param iv initialization vector to be used 
	 * @return int
	 */
	
	public int encrypt_init(byte[] key, String algorithm, byte[] iv) throws FipsException{
		
		// Mode 2 for algorithm names starting with HMAC in any case, 0 for other encryption;
		// decrypt_init passes 1 instead.
		if(algorithm.toUpperCase().startsWith("HMAC"))
			mode = 2;
		else
			mode = 0;
		int ret = 0;
		
		// Any value other than "32" takes the 64-bit native entry points.
		String architecture = System.getProperty("sun.arch.data.model");
		if (architecture.equals("32")){
			// The one-element status array carries state between init, update and final of one
			// operation and is reset here, so an instance runs one operation at a time.
			status32[0] = 0;
			ret = nativeCryptInit32(status32,key,mode, algorithm, iv);
		}else{
			status64[0] = 0;
			ret = nativeCryptInit64(status64, key, mode, algorithm, iv);
		}
		return ret;
		 
	}
	
	/**
	 * perform encryption on data passed to this method
	 * 
	 * @param data data to be encrypted
	 * @param offset position to start encrypting from
	 * @param len length of data to be encrypted
	 * @param outbuf position where the encrypted data is written
	 * @param outoffset offset of the output buffer
	 * @return int
	 */
	public int crypto_update(byte[] data,int offset,int len,byte[] outbuf,int outoffset) throws FipsException{
		
		int ret = 0;
		// In HMAC mode, null or empty input skips the native call and counts as 0 bytes, so
		// crypto_final can finish a MAC with no trailing data.
		if(mode == 2 && (data == null || data.length == 0) ){
			return 0;
		}

		String architecture = System.getProperty("sun.arch.data.model");
		if (architecture.equals("32")){		
			ret = nativeCryptUpdate32(status32, data,offset,len, outbuf, outoffset); 
		}
		else{
			ret = nativeCryptUpdate64(status64, data,offset,len, outbuf, outoffset);
		}
		return ret;
		
	}
	
	/**
	 * calls the finalize function to indicate the end of encrypt function
	 * 
	 * @param data data to be encrypted
	 * @param offset position to start encrypting from
	 * @param len length of data to be encrypted
	 * @param outbuf position where the encrypted data is written
	 * @param outoffset offset of the output buffer
	 * @return int
	 */

	public int crypto_final(byte[] data,int offset,int len,byte[] outbuf,int outoffset) throws FipsException{
		
		// Update output goes at outoffset and final output directly after it. Example: outoffset
		// 0, update returns 32, so final writes from 32; if final returns 16 the method returns
		// 48.
		int ret1 = crypto_update(data, offset, len, outbuf, outoffset);
		int ret2 = 0;
		
		String architecture = System.getProperty("sun.arch.data.model");
		if (architecture.equals("32")){
			ret2 = nativeCryptFinal32(status32, outbuf, outoffset+ret1);
		}else {
			ret2 = nativeCryptFinal64(status64, outbuf, outoffset+ret1);
		}
		return ret1+ret2;
				
	}
	
	/**
	 * initializes the decrypt function
	 * 
	 * @param key key to be used 
	 * @param algorithm algorithm used encrypting the decrypted text
	 * @param iv initialization vector
	 */
	
	public int decrypt_init(byte[] key, String algorithm, byte[] iv) throws FipsException{
	
		int ret = 0;
		String architecture = System.getProperty("sun.arch.data.model");
		if (architecture.equals("32")){
			status32[0] = 0;
			ret = nativeCryptInit32(status32, key, 1, algorithm, iv);
		}
		else {
			status64[0] = 0;
			ret = nativeCryptInit64(status64, key, 1, algorithm, iv);
		}
		return ret;

	}	


}
