package com.dalberex.security.nae;

/**
 * A part of an {@link NAEExtension}. {@link NAEPolicy} holds its usage periods by this type;
 * {@link NAEPolicyUsagePeriod} is the implementation.
 */
public interface NAEExtensionType {
}
