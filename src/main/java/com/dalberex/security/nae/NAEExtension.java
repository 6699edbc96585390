package com.dalberex.security.nae;

/**
 * A policy that the key manager attaches to a key, read from the Policies element of a
 * KeyInfoResponse. {@link NAEPolicy} is the implementation; keys, cached keys and the
 * {@link NAEPolicyEnforcer} hold a key's policies by this type.
 */
public interface NAEExtension {
}
