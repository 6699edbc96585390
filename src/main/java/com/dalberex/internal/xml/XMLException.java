package com.dalberex.internal.xml;

import com.dalberex.internal.ilc.DalberexLogger;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Subclass of Exception made for this specific context.
 * 
 */
public class XMLException extends Exception {
	private static final DalberexLogger logger = new DalberexLogger(
			"dalberex.internal.xml.XMLException");
	/**
	 * The cause is held here rather than passed to Throwable, so the printStackTrace overrides
	 * print it themselves.
	 */
	private Throwable cause = null;

	/** Contructor */
	public XMLException() {
		super();
	}

	/**
	 * Constructor with messase
	 * 
	 * @param msg
	 *            the exception message
	 */
	public XMLException(String msg) {
		super(msg);
	}

	/**
	 * Constructor with Throwable and message
	 * 
	 * @param cause
	 * @param msg
	 */
	public XMLException(Throwable cause, String msg) {
		// cause must not be null. For example, msg "parse" with cause message "eof" gives "parse
		// caused by: eof".
		super(msg + " caused by: " + cause.getMessage());
		this.cause = cause;
	}

	/**
	 * Constructor with Throwable
	 * 
	 * @param e
	 *            the Throwable cause
	 */
	public XMLException(Throwable e) {
		this(e, "");
	}

	/* (non-Javadoc)
	 * @see java.lang.Throwable#printStackTrace()
	 */
	@Override
	public void printStackTrace() {
		// The cause's trace always goes to System.err, after this exception's own trace.
		super.printStackTrace();
		if (cause != null) {
			System.err.println("Original cause:");
			cause.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Throwable#printStackTrace(java.io.PrintStream)
	 */
	@Override
	public void printStackTrace(PrintStream s) {
		super.printStackTrace(s);
		if (cause != null) {
			s.println("Original cause:");
			cause.printStackTrace(s);
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Throwable#printStackTrace(java.io.PrintWriter)
	 */
	@Override
	public void printStackTrace(PrintWriter s) {
		super.printStackTrace(s);
		if (cause != null) {
			s.println("Original cause:");
			cause.printStackTrace(s);
		}
	}
}
