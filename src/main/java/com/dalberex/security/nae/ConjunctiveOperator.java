package com.dalberex.security.nae;

/**
 * An enum representing Conjunctive Operators between (key, value) pairs for Advanced Filtering
 */
public enum ConjunctiveOperator {
	/**
	 * Ordinals follow declaration order: AND is 0, OR is 1.
	 */
	AND,
	OR
}
