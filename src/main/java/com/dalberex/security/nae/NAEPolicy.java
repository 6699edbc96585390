/*
 * Holds a policy type and an ordered list of usage periods, and answers whether a given day of
 * week, hour and minute falls inside any of them. getUsagePeriod walks the list in insertion
 * order, casting each entry to NAEPolicyUsagePeriod, and returns the first whose start and end
 * bounds contain the time; isTimeDayValid reduces that to a boolean.
 */
package com.dalberex.security.nae;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * This class contains {@link NAEPolicyUsagePeriod}
 * 
 *
 */
public class NAEPolicy implements NAEExtension,Serializable {

    private String policyType;
    /**
     * addUsagePeriod appends without checks, so duplicates are kept, and getAllUsagePeriod returns
     * this same list, so changes made through it affect lookups. Entries must be
     * NAEPolicyUsagePeriod, since getUsagePeriod and toString cast them.
     */
    private List<NAEExtensionType> usagePeriods = new ArrayList<>();

    public void setPolicyType(String type) {
        policyType = type;
    }

    public String getPolicyType() {
        return policyType;
    }

    public void addUsagePeriod(NAEExtensionType policyPeriod) {
        usagePeriods.add(policyPeriod);
    }

    public List<NAEExtensionType> getAllUsagePeriod() {
        return usagePeriods;
    }

    public boolean isTimeDayValid(int day, int hour, int min) {
        return getUsagePeriod(day, hour, min) != null;
    }

    /**
     * Returns the first period that contains the given day, hour and minute, or null.
     */
    NAEPolicyUsagePeriod getUsagePeriod(int day, int hour, int min) {
        if (usagePeriods == null)
            return null;

        Calendar start = null, end = null;
        for (NAEExtensionType e : usagePeriods) {
            NAEPolicyUsagePeriod p = (NAEPolicyUsagePeriod) e;
            start = p.getPolicyStartUsagePeriod();
            end = p.getPolicyEndUsagePeriod();
            // A period lacking either bound can never match, so it is skipped rather than
            // compared.
            if (start == null || end == null)
                continue;
            if (isWithinPeriod(start, end, day, hour, min))
                return p;

            start = end = null;
        }
        return null;
    }

    private boolean isWithinPeriod(Calendar start, Calendar end, int day, int hour, int min) {
        // Built from the current time, with only day of week, hour and minute overwritten. The
        // bounds are inclusive: with a period of Monday 09:00 to 17:00, a query for Monday 12:30
        // is neither before the start nor after the end, so it matches.
        Calendar temp = Calendar.getInstance();
        temp.set(Calendar.DAY_OF_WEEK, day);
        temp.set(Calendar.HOUR_OF_DAY, hour);
        temp.set(Calendar.MINUTE, min);

        if (temp.before(start) || temp.after(end))
            return false;
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Policy Type : " + policyType);
        if ((usagePeriods != null && usagePeriods.size() > 0))
            for (NAEExtensionType t : usagePeriods) {
                NAEPolicyUsagePeriod p = (NAEPolicyUsagePeriod) t;
                sb.append(" |OperationPerHour : " + p.getOpsPerHour());
                sb.append(" |Start day : " + p.getStartDayOfWeek());
                sb.append(" |Start Hour : " + String.format("%02d", p.getStartHourOfDay()));
                sb.append(" |Start Minute : " + String.format("%02d", p.getStartMinute()));
                sb.append(" |End day : " + p.getEndDayOfWeek());
                sb.append(" |End Hour : " + String.format("%02d", p.getEndHourOfDay()));
                sb.append(" |End Minute : " + String.format("%02d", p.getEndMinute()));
            }

        return sb.toString();
    }
}
