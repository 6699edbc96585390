package com.dalberex.security.nae;

/**
 * Start position, end position and character group of a format token
 */
class FormatToken {
	
	/**
	 * Positions and group are set once in the constructor and read directly.
	 */
	int startPos;

	int endPos;

	String specGroup;

	FormatToken(int start_pos, int end_pos, String spec_group) {
		startPos = start_pos;
		
		endPos = end_pos;
		
		specGroup = spec_group;
	}
 
}
