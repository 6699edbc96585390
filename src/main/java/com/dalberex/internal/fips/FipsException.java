/*
 * Turns FIPS error code strings into fixed message text and uses that text as the exception
 * message. Each new exception is logged at ERROR level through a static DalberexLogger.
 */
package com.dalberex.internal.fips;

import com.dalberex.internal.ilc.DalberexLogger;

import java.util.Hashtable;

public class FipsException extends Exception {

	/**
	 * Keyed by the code strings "1" to "20", filled once when the class loads.
	 */
	static Hashtable messages = new Hashtable();

	static { 
		       
		messages.put(("1"), "Dynamic Memory seems to be finished."); 
		messages.put(("2"), "Output Buffer is smaller then expected."); 
		messages.put(("3"), "Invalid padding."); 
		messages.put(("4"), "Local FIPS crypto generic error."); 
		messages.put(("5"), "Invalid key size."); 
		messages.put(("6"), "Invalid parameters."); 
		messages.put(("7"), "Supplied IV length is incorrect."); 
		messages.put(("8"), "Data Size is not a multiple of block size."); 
		messages.put(("9"), "Incorrect key type."); 
		messages.put(("10"), "Missing parameters."); 
		messages.put(("11"), "Unsupported key size."); 
		messages.put(("12"), "Algorithm is not supported in FIPS mode."); 
		messages.put(("13"), "Generic crypto error."); 
		messages.put(("14"), "Library is not initialized properly."); 
		messages.put(("15"), "Key Generation failed."); 
		messages.put(("16"), "Invalid or missing algorithm."); 
		messages.put(("17"), "Unsupported algorithm."); 
		messages.put(("18"), "Initilaizing FIPS mode in library failed."); 
		messages.put(("19"), "pthread_init failed."); 
		messages.put(("20"), "pthread_destroy failed"); 
	} 
	

	/**
	 * A null code makes Hashtable.get throw, which is caught, and an unmapped code such as "21"
	 * yields null. Both cases return the same fallback text.
	 */
	public static String getMessage(String ec) {

		String message = null;
		try {
			message = (String)messages.get(ec);
		} catch( Exception ex) {
			message = "Unknown FIPS error.";
		}
		if (message == null) {
			message = "Unknown FIPS error.";
		}
		return message;
	}

	public FipsException(String ec) {
		super(getMessage(ec));
		// Static fields initialise before any constructor runs, so the logger declared below is
		// already assigned here.
		logger.throwing("FipsException", this);
	}

	private static final DalberexLogger logger = new DalberexLogger(
	"dalberex.internal.xml.FipsException");

}
