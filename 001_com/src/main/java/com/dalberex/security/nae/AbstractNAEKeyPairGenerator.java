package com.dalberex.security.nae;

import com.dalberex.internal.ilc.DalberexLogger;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * The base KeyPairGenerator class. Like the key generators, it is initialized with an
 * {@link NAEParameterSpec NAEParameterSpec} naming the key and its options; each
 * generateKeyPair() then creates the pair on the server and needs a new initialize.
 */
abstract class AbstractNAEKeyPairGenerator extends KeyPairGeneratorSpi {

	static final DalberexLogger s_logger = new DalberexLogger("dalberex.security.nae.AbstractNAEKeyPairGenerator");

	KeyName _keyName;
	int _keyLength;
	final AlgorithmName _algorithmName;
	PermissionList _permissions;
	boolean _exportable;
	boolean _deletable;
	boolean _keyGenOptions;
	CustomAttributes _attributes;
	NAESessionInterface _session;
	String _keyowner;
	boolean _inited = false;

	AbstractNAEKeyPairGenerator(String algorithmName) {
		_algorithmName = new AlgorithmName(algorithmName);
	}

	/**
	 * This method is not supported: the key name and options come with an NAEParameterSpec.
	 */
	@Override
	public void initialize(int keysize, SecureRandom random) {
		s_logger.error("initialize", "This method is not supported.");
		throw new UnsupportedOperationException(
				"This method is not supported.  Call initialize(NAEParameterSpec) to set the key name and other key params before generating the key pair");
	}

	@Override
	public synchronized void initialize(AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidAlgorithmParameterException {
		if (!(params instanceof NAEParameterSpec)) {
			throw new InvalidAlgorithmParameterException("NAEParameterSpec expected");
		}
		NAEParameterSpec spec = (NAEParameterSpec) params;
		_keyName = new KeyName(spec.name.getKeyName());
		_keyLength = spec.length;
		_permissions = (spec.permissions != null) ? new PermissionList(spec.permissions) : null;
		_exportable = spec.exportable;
		_deletable = spec.deletable;
		_keyGenOptions = spec.versioned;
		_attributes = spec.attributes;
		_session = spec.session;
		_keyowner = spec.getKeyowner();
		_inited = true;
	}
}
