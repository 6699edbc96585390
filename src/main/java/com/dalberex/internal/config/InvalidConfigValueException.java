package com.dalberex.internal.config;

import com.dalberex.internal.ilc.DalberexLogger;

/**
 * The Class InvalidConfigValueException.
 */
public class InvalidConfigValueException extends Exception
{
	/** The logger. */
	private static final DalberexLogger logger = new DalberexLogger("dalberex.internal.config.InvalidConfigValueException");

	/**
	 * Instantiates a new invalid config value exception.
	 */
	public InvalidConfigValueException()
	{
		super();
		logger.throwing("InvalidConfigValueException", this);

	}

	/**
	 * Instantiates a new invalid config value exception.
	 *
	 * @param arg0 the arg0
	 */
	public InvalidConfigValueException(String arg0)
	{
		super(arg0);
		logger.throwing("InvalidConfigValueException", this);
	}
}
