package com.dalberex.security.nae;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.xml.FatalErrorFromServerException;
import com.dalberex.internal.xml.InvalidServerResponseException;
import com.dalberex.internal.xml.NonFatalErrorFromServerException;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * All main exceptions thrown by NAE extend this.  The additional functionality
 * in this class allows an application to check the error code. 
 *
 */

public class NAEException extends IllegalStateException {
	static final boolean isJava14OrLater = System
			.getProperty("java.specification.version") != null
			&& System.getProperty("java.specification.version").compareTo(
					"1.4") >= 0;

	static final boolean isAix = System.getProperty("java.vm.info") != null
			&& System.getProperty("java.vm.info").indexOf("AIX") >= 0;

	private static final DalberexLogger logger = new DalberexLogger(
			"dalberex.security.nae.NAEException");

	private int errorCode = 0;

	private boolean fatalError = false;

	private Throwable originalCause = null;

	NAEException() {
		super();
	}

	/**
	 * Construct the NAEException
	 * 
	 * @param msg
	 *            error message
	 */
	public NAEException(String msg) {
        super(msg);
        logger.throwing("NAEException",this);
	}

	/**
	 * Construct the NAEException with the given message
	 * 
	 * @param message
	 *            error message
	 * @param logLevel
	 *            is ignored
	 */
	public NAEException(String message, String logLevel) {
		super(message);
	}

	/**
	 * Construct the NAEException from the given exception
	 * 
	 * @param cause
	 *            Exception that should be used for the base message
	 */
	public NAEException(Exception cause) {
		super(cause.getMessage());
		originalCause = cause;

		if (cause instanceof NonFatalErrorFromServerException) {
			setErrorCode(((NonFatalErrorFromServerException) cause)
					.getError());
		} else if (cause instanceof FatalErrorFromServerException) {
			setErrorCode(((FatalErrorFromServerException) cause).getError());
			setFatalError();
		} else if (cause instanceof com.dalberex.security.nae.NAEException) {
			setErrorCode(((com.dalberex.security.nae.NAEException) cause)
					.getErrorCode());
			if (((com.dalberex.security.nae.NAEException) cause)
					.getFatalError()) {
				setFatalError();
			}
		} else if (cause instanceof InvalidServerResponseException) {
			setErrorCode(((InvalidServerResponseException) cause).getError());
			setFatalError();
		}

		if("yes".equalsIgnoreCase(Config.Key_non_exportable_policy)  && (cause!=null))  {
			String exceptionMessage = cause.getMessage();
			if(exceptionMessage !=null) {
				String[] tokens = exceptionMessage.split(":");  
				if("1440".equals(tokens[0]) || exceptionMessage.contains("<FatalError>112</FatalError>"))  {
					logger.debug("NAEException", cause.getMessage());
				}else {
				   logger.throwing("NAEException",this);
				}
			}
		}else {
			logger.throwing("NAEException",this);
		}
		
		
	}

	/**
	 * Construct the NAEException with the given message and cause
	 * 
	 * @param msg
	 *            base message
	 * @param cause
	 *            exception that should be used for the appended message
	 */
	NAEException(String msg, Exception cause) {
		super(msg + " Cause: " + cause.getMessage());
		originalCause = cause;
		if (cause instanceof NonFatalErrorFromServerException) {
			setErrorCode(((NonFatalErrorFromServerException) cause)
					.getError());
		} else if (cause instanceof FatalErrorFromServerException) {
			setErrorCode(((FatalErrorFromServerException) cause).getError());
			setFatalError();
		} else if (cause instanceof com.dalberex.security.nae.NAEException) {
			setErrorCode(((com.dalberex.security.nae.NAEException) cause)
					.getErrorCode());
			if (((com.dalberex.security.nae.NAEException) cause)
					.getFatalError()) {
				setFatalError();
			}
		}
		logger.throwing("NAEException",this);
	}

	/**
	 * Set the error code.
	 * 
	 * @param errorCode
	 *            Error code.
	 */
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * Get the error code associated with this exception.
	 * 
	 * @return Error code.
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Set the fatal error flag.
	 */
	public void setFatalError() {
		fatalError = true;
	}

	/**
	 * Get the fatal error flag.
	 * 
	 * @return Was this a fatal error?
	 */
	public boolean getFatalError() {
		return fatalError;
	}

	/**
	 * Set the original cause exception.
	 * 
	 * @param cause
	 *            exception that should be used for the original cause
	 */
	public void setOriginalCause(Throwable cause) {
		originalCause = cause;
	}

	/**
	 * Return the original cause of this exception.
	 * 
	 * @return Throwable that invoked this exception
	 */
	public Throwable getOriginalCause() {
		return originalCause;
	}

	/**
	 * Print the original cause if it exists.
	 */
	@Override
	public void printStackTrace() {
		super.printStackTrace();

		if (originalCause != null) {
			System.err.println("Original cause:");
			originalCause.printStackTrace();
		}
	}

	/**
	 * Print the original cause if it exists.
	 * 
	 * @param s
	 *            print stream where the stack trace is written.
	 */
	@Override
	public void printStackTrace(PrintStream s) {
		super.printStackTrace(s);

		if (originalCause != null) {
			s.println("Original cause:");
			originalCause.printStackTrace(s);
		}
	}

	/**
	 * Print the original cause if it exists.
	 * 
	 * @param s
	 *            print writer where the stack trace is written.
	 */
	@Override
	public void printStackTrace(PrintWriter s) {
		super.printStackTrace(s);

		if (originalCause != null) {
			s.println("Original cause:");
			originalCause.printStackTrace(s);
		}
	}

	static public void throwChainedException(Exception cause) {
		NAEException e = new NAEException(cause);
		throw e;
	}

	static public void throwChainedException(String msg, Exception cause) {
		NAEException e = new NAEException(msg, cause);
		throw e;
	}
}
