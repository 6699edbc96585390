package com.dalberex.security.nae;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Enforces on the client the policies that the key manager attaches to a key (the Policies of a
 * KeyInfoResponse), for operations that use locally cached key material and so never reach the
 * server. An operation is allowed only inside a usage period of the key's policy for it, and no
 * more often in one clock hour than that period's OpsPerHour. An operation that has no policy
 * of its type, or whose policy data was never set, is not restricted.
 * <p>
 * Policy types are the element names of the response: PolicyEncrypt, PolicyDecrypt,
 * PolicyExport, PolicyMac, PolicyMacv, PolicySign, PolicySignv. Each {@link NAESession} holds one
 * enforcer, shared by the ciphers and keys of that session.
 */
public class NAEPolicyEnforcer {

	private static final String NOT_AUTHORIZED =
			"User is not authorized to perform this operation at this time for: ";

	private static final String POLICY_PREFIX = "Policy";

	/**
	 * Key name, then policy type, to what is known of that policy.
	 */
	private final Map<String, Map<String, PolicyInfo>> infos =
			new HashMap<String, Map<String, PolicyInfo>>();

	/**
	 * @return true if the key has at least one policy
	 */
	public boolean isPolicyExist(NAEKey key) {
		return key != null && isPolicyExist(key.getPolicies());
	}

	/**
	 * @return true if the list holds at least one policy
	 */
	public boolean isPolicyExist(List<NAEExtension> policies) {
		return policies != null && !policies.isEmpty();
	}

	/**
	 * @return true if policy data of this type was set for the key
	 */
	public synchronized boolean hasInfo(String keyName, String policyType) {
		Map<String, PolicyInfo> byType = infos.get(keyName);
		return byType != null && byType.containsKey(policyType);
	}

	/**
	 * Sets the key's policies, replacing those set before. The count of operations done in the
	 * current hour is kept for each policy type the key still has.
	 */
	public synchronized void setData(String keyName, List<NAEExtension> policies) {
		Map<String, PolicyInfo> old = infos.get(keyName);
		Map<String, PolicyInfo> byType = new HashMap<String, PolicyInfo>();
		if (policies != null) {
			for (NAEExtension e : policies) {
				if (!(e instanceof NAEPolicy) || ((NAEPolicy) e).getPolicyType() == null)
					continue;
				NAEPolicy policy = (NAEPolicy) e;
				String type = policy.getPolicyType();
				PolicyInfo info = byType.get(type);
				if (info == null) {
					info = old != null && old.containsKey(type) ? old.get(type) : new PolicyInfo();
					info.policies = new ArrayList<NAEPolicy>();
					byType.put(type, info);
				}
				info.policies.add(policy);
			}
		}
		infos.put(keyName, byType);
	}

	/**
	 * Takes the server's counts of encrypt, decrypt and export operations with the key (read by
	 * NAEKey.refreshKeyUsageInfo) as the counts of the current hour, for the policy types set
	 * for the key.
	 */
	public synchronized void initDataFromServer(NAEKey key) {
		Map<String, PolicyInfo> byType = infos.get(key.getName());
		if (byType == null)
			return;
		long hour = hourOf(Calendar.getInstance());
		setCount(byType.get("PolicyEncrypt"), key.getNumEncrypt(), hour);
		setCount(byType.get("PolicyDecrypt"), key.getNumDecrypt(), hour);
		setCount(byType.get("PolicyExport"), key.getNumExport(), hour);
	}

	/**
	 * Checks an operation of the given policy type with the key now, and counts it.
	 * 
	 * @param checkOnly
	 *            if true, the operation is checked but not counted
	 * @throws NAEException
	 *             if now is outside every usage period of the key's policy for the operation, or
	 *             the period's operations per hour are used up
	 */
	public synchronized void policyOperation(String keyName, String policyType, boolean checkOnly) {
		Map<String, PolicyInfo> byType = infos.get(keyName);
		PolicyInfo info = byType == null ? null : byType.get(policyType);
		if (info == null)
			return;

		Calendar now = Calendar.getInstance();
		int day = now.get(Calendar.DAY_OF_WEEK);
		int hourOfDay = now.get(Calendar.HOUR_OF_DAY);
		int minute = now.get(Calendar.MINUTE);
		NAEPolicyUsagePeriod period = null;
		for (NAEPolicy policy : info.policies) {
			period = policy.getUsagePeriod(day, hourOfDay, minute);
			if (period != null)
				break;
		}
		if (period == null)
			throw new NAEException(NOT_AUTHORIZED + operationName(policyType));

		long hour = hourOf(now);
		if (info.hour != hour) {
			info.hour = hour;
			info.count = 0;
		}
		if (period.getOpsPerHour() > 0 && info.count >= period.getOpsPerHour())
			throw new NAEException(NOT_AUTHORIZED + operationName(policyType));
		if (!checkOnly)
			info.count++;
	}

	private static void setCount(PolicyInfo info, int count, long hour) {
		if (info == null)
			return;
		info.hour = hour;
		info.count = count;
	}

	/** The start of the clock hour that holds the given time. */
	private static long hourOf(Calendar time) {
		Calendar c = (Calendar) time.clone();
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** PolicyEncrypt gives Encrypt. */
	private static String operationName(String policyType) {
		return policyType.startsWith(POLICY_PREFIX) ? policyType.substring(POLICY_PREFIX.length())
				: policyType;
	}

	/**
	 * The policies of one type for one key, and the operations counted in the hour that starts
	 * at {@code hour}.
	 */
	private static class PolicyInfo {
		List<NAEPolicy> policies;
		long hour;
		int count;
	}
}
