/*
 * Keeps an ordered list of Operation objects that is filled with add2, sealed with finishAdd2 and
 * then written to a Connection between <Operations> tags. Equality compares the lists element by
 * element with Operation.equal. The hash is the sum of each element's hashCode and is cached until
 * add2 or invalidateLast clears it. copy makes a new instance that shares the same Operation
 * objects, encoded bytes and flags.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.session.Connection;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

class Operations {

    private ArrayList operationList = new ArrayList(3);

    private byte[] encoded;

    /**
     * Set by finishAdd2; volatile so a thread calling add2 sees a seal set on another thread.
     */
    volatile boolean finished = false;

    private int cachedHash = 0;

    public Operations() {

    }

    Operations copy() {
        Operations op = new Operations();
        if (operationList != null) {
            Operation o;
            Iterator itr = operationList.iterator();
            while (itr.hasNext()) {
                o = (Operation) itr.next();
                // Elements are added by reference, so both lists hold the same Operation objects
                // and a reset through one instance shows in the other.
                op.operationList.add(o);
            }
        }
        op.encoded = this.encoded;
        op.finished = this.finished;
        op.cachedHash = this.cachedHash;
        return op;
    }

    public boolean equalsOperations(Operations o) {
        if (o == null) {
            return false;
        }
        // Checking sizes first lets the loop advance both iterators in step without running past
        // the end of the second list.
        if (operationList.size() != o.operationList.size()) {
            return false;
        }
        Iterator it = operationList.iterator();
        Iterator it2 = (o.operationList).iterator();
        Operation op;
        Operation op2;
        while (it.hasNext()) {
            op = (Operation) it.next();
            op2 = (Operation) it2.next();
            if (!op.equal(op2)) {
                return false;
            }
        }
        return true;
    }

    public int hashCode() {
        if (cachedHash != 0) {
            return cachedHash;
        }
        // An empty list returns 0 without caching. Because 0 also means not cached, a sum that
        // totals 0 is recomputed on each call.
        if (operationList.size() == 0) {
            return 0;
        }
        Iterator it = operationList.iterator();
        Operation op;
        int ret = 0;
        while (it.hasNext()) {
            op = (Operation) it.next();
            ret += op.hashCode();
        }
        cachedHash = ret;
        return ret;

    }

    private static byte[] startTag = DalberexProvider
        .toByteArray("<Operations>\n");

    private static byte[] endTag = DalberexProvider
        .toByteArray("</Operations>\n");

    void writeTo(Connection connection) throws IOException {
        if (encoded == null) {
            OutputStream os = connection.getOutputStream();
            os.write(startTag);
            Iterator it = operationList.iterator();
            while (it.hasNext()) {
                Operation op = (Operation) it.next();
                op.writeTo(connection);
            }
            os.write(endTag);
        }
    }

    void add2(Operation op) {
        if (finished) {
            throw new IllegalStateException(
                "Can not call add() after finishAdd()");
        }
        // Clearing the cache makes the next hashCode include the new operation.
        cachedHash = 0;
        operationList.add(op);
    }

    void finishAdd2() {
        // An empty list cannot be sealed, so every finished instance holds at least one operation.
        if (operationList.size() == 0) {
            throw new IllegalStateException(
                "Can not call finish: empty operations");
        }
        finished = true;
    }

    void invalidateLast() {
        if (operationList.size() > 0) {
            Operation op = (Operation) operationList
                .get(operationList.size() - 1);
            op.resetForSend();
            // The cached hash is dropped because resetting the last operation may change its hash.
            cachedHash = 0;
        }
    }

}
