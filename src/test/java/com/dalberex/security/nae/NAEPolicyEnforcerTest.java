/*
 * Tests that the policy enforcer refuses encryption outside a key's usage period and once the
 * period's operations per hour are spent. Each test builds a PolicyEncrypt policy covering the
 * whole of one weekday with encryptPolicyOn and registers it under a key name with setData. It
 * then calls policyOperation and expects an NAEException with the same "not authorized ... at this
 * time" message for both kinds of refusal. today() skips a test when it runs in the day's last
 * minute, which the period does not cover.
 */
package com.dalberex.security.nae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Assume;
import org.junit.Test;

public class NAEPolicyEnforcerTest {

	/** A PolicyEncrypt allowing encryption on the whole of one day of the week. */
	private static NAEPolicy encryptPolicyOn(int day, int opsPerHour) {
		NAEPolicyUsagePeriod period = new NAEPolicyUsagePeriod();
		period.setStartDayOfWeek(day);
		period.setStartHourOfDay(0);
		period.setStartMinute(0);
		period.setEndDayOfWeek(day);
		period.setEndHourOfDay(23);
		period.setEndMinute(59);
		period.setOpsPerHour(opsPerHour);
		NAEPolicy policy = new NAEPolicy();
		policy.setPolicyType("PolicyEncrypt");
		policy.addUsagePeriod(period);
		return policy;
	}

	private static int today() {
		Calendar now = Calendar.getInstance();
		// The period ends at 23:59:00, so the last minute of the day is outside it.
		Assume.assumeFalse(now.get(Calendar.HOUR_OF_DAY) == 23 && now.get(Calendar.MINUTE) == 59);
		return now.get(Calendar.DAY_OF_WEEK);
	}

	@Test
	public void refusesOutsideTheUsagePeriodAndAllowsInsideIt() {
		int today = today();
		NAEPolicyEnforcer enforcer = new NAEPolicyEnforcer();
		// today % 7 + 1 is the next weekday in Calendar's 1 to 7 numbering, so this policy never
		// covers today: Saturday 7 gives 7 % 7 + 1 = 1 (Sunday), Tuesday 3 gives 4.
		enforcer.setData("outside", Arrays.<NAEExtension>asList(encryptPolicyOn(today % 7 + 1, 0)));
		// OpsPerHour 0 must not block anything, since the encryption under "inside" below is
		// expected to pass.
		enforcer.setData("inside", Arrays.<NAEExtension>asList(encryptPolicyOn(today, 0)));

		try {
			enforcer.policyOperation("outside", "PolicyEncrypt", false);
			fail("encryption outside the usage period was allowed");
		} catch (NAEException e) {
			assertEquals("User is not authorized to perform this operation at this time for: Encrypt",
					e.getMessage());
		}
		enforcer.policyOperation("inside", "PolicyEncrypt", false);
		// The key has no decrypt policy, so decryption is not restricted.
		enforcer.policyOperation("outside", "PolicyDecrypt", false);
	}

	@Test
	public void refusesOnceTheOperationsPerHourAreUsedUp() {
		NAEPolicyEnforcer enforcer = new NAEPolicyEnforcer();
		// With OpsPerHour 2, the first two encryptions pass and the third in the same hour is
		// refused.
		enforcer.setData("k", Arrays.<NAEExtension>asList(encryptPolicyOn(today(), 2)));

		enforcer.policyOperation("k", "PolicyEncrypt", false);
		enforcer.policyOperation("k", "PolicyEncrypt", false);
		try {
			enforcer.policyOperation("k", "PolicyEncrypt", false);
			fail("a third encryption within the hour was allowed with OpsPerHour 2");
		} catch (NAEException e) {
			assertEquals("User is not authorized to perform this operation at this time for: Encrypt",
					e.getMessage());
		}
	}
}
