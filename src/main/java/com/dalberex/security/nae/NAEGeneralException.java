package com.dalberex.security.nae;

/**
 * Adds no state or behaviour beyond NAEException.
 */
class NAEGeneralException extends NAEException {

    public NAEGeneralException() {
        super();
    }

    /**
     * Constructs the exception with an explanation.
     */
    public NAEGeneralException(String msg) {
        super(msg);
    }

}
