/*
 * Declares the KMIP result reason codes as enum constants, each pairing a printable description
 * with its numeric code. Declaration order does not follow code order, so code lookup goes by
 * value rather than by position.
 */
package com.dalberex.internal.kmip.api;

public interface ResultReasons {

    /**
     * A reason for the result status of an operation
     */
    public enum ResultReason {

        /**
         * ResultReason.setResultReason(int) looks each code up by its value.
         */
        ItemNotFound("Item Not Found", 0x00000001L),
        ResponseTooLarge("Response Too Large", 0x00000002L),
        AuthenticationNotSuccessful("Authentiation Not Successful", 0x00000003L),
        InvalidMessage("Invalid Message", 0x00000004L),
        OperationNotSupported("Operation Not Supported", 0x00000005L),
        MissingData("Missing Data", 0x00000006L),
        InvalidField("Invalid Field", 0x00000007L),
        FeatureNotSupported("Feature Not Supported", 0x00000008L),
        OperationCanceledByRequester("Operation Canceled By Requester", 0x00000009L),
        CryptographicFailure("Cryptographic Failure", 0x0000000aL),
        IllegalOperation("Illegal Operation", 0x0000000bL),
        PermissionDenied("Permission Denied", 0x0000000cL),
        ObjectArchived("Object Archived", 0x0000000dL),
        IndexOutOfBounds("Index Out of Bounds", 0x0000000eL),
        ApplicationNamespaceNotSupported("Application Namespace Not Supported", 0x0000000fL),
        KeyFormatTypeNotSupported("Key Format Type Not Supported", 0x00000010L),
        KeyCompressionTypeNotSupported("Key Compression Type Not Supported", 0x00000011L),
        /**
         * GeneralFailure's code is 0x100.
         */
        GeneralFailure("General Failure", 0x00000100),
        /**
         * Held as a negative long; ResultReason.setResultReason(int) still matches it when given
         * Integer.MIN_VALUE, because the int widens to the same long.
         */
        Extensions("Extensions", -2147483648L),
        /**
         * Declared after GeneralFailure and Extensions, so its index in values() is 19 while its
         * code is 0x12 (18); indexing values() by code would pick Extensions instead.
         */
        EncodingOptionError("Encoding Option Error", 0x00000012L);

        String description;
        long value;

        ResultReason(String description, long value) {
            this.description = description;
            this.value = value;
        }

        /**
         * The long code that ResultReason.encode() writes as the enumeration value.
         */
        public long getValue() {
            return value;
        }
    }

}
