package com.dalberex.security.nae;

/**
 * Feature for format preserving encryption/decryption. This enum gives different
 * kinds of formatting that can be applied.
 */
public enum FPEFormat {
	
	/*
	 *  FPE - Choose last four character from plain-text
	 */
	LAST_FOUR(0,4),
	
	/*
	 *  FPE - Choose first six and last four character from plain-text
	 */
	FIRST_SIX_LAST_FOUR(6,4),
	
	/*
	 *  FPE - Choose first six character from plain-text
	 */
	FIRST_SIX(6,0),
	
	/*
	 *  FPE - Choose first two and last four character from plain-text
	 */
	FIRST_TWO_LAST_FOUR(2,4),
	
	
	/*
	 *  FPE - NONE, default
	 */
	NONE(0,0);
	
	
	/**
	 * Counts of characters kept at the start and end of the text. For example, FIRST_SIX_LAST_FOUR
	 * keeps 6 leading and 4 trailing characters, and NONE keeps none.
	 */
	private int numberOfElementsFromStart;
	private int numberOfElementsBeforeEnd;
	
	private FPEFormat(int numberOfElementsFromStart, int numberOfElementsBeforeEnd) {
		this.numberOfElementsFromStart = numberOfElementsFromStart;
		this.numberOfElementsBeforeEnd = numberOfElementsBeforeEnd;
	}
	
	/*
	 * Gives the count, number of characters from the end of the 
	 * string to be preserved.
	 */
	public int getNumberOfElementsBeforeEnd(){
		return this.numberOfElementsBeforeEnd;
	}
	
	/*
	 * Gives the count, number of characters from the start of the 
	 * string to be preserved.
	 */
	public int getNumberOfElementsFromStart(){
		return this.numberOfElementsFromStart;
	}

}
