/*
 * Represents one named KMIP secret-data object, a password or a seed, and performs server
 * operations on it: register, get, destroy, activate, and listing, getting, adding, modifying or
 * deleting its attributes. Most operations follow the same sequence. They borrow a connection from
 * the session, take a request ID, write the request, read one ResponseMessage, return the
 * connection to the pool, and then scan the batch items. When a write or read fails with an I/O or
 * other exception, the connection is instead closed and freed with the bad flag set. register
 * stores the server's UniqueIdentifier, and activate reads it back, so register must have
 * succeeded on this same instance before activate is called.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.kmip.api.Attribute;
import com.dalberex.internal.kmip.api.AttributeName;
import com.dalberex.internal.kmip.api.AttributeValue;
import com.dalberex.internal.kmip.api.Credential;
import com.dalberex.internal.kmip.api.ObjectType;
import com.dalberex.internal.kmip.api.ResponseBatchItem;
import com.dalberex.internal.kmip.api.ResponseMessage;
import com.dalberex.internal.kmip.api.UniqueIdentifier;
import com.dalberex.internal.session.Connection;
import com.dalberex.internal.session.Session;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * KMIP Secret data implementation.
 *
 */
public class KMIPSecretData implements Serializable {

    /**
     * Both session and kmipUniqueIdentifier are transient, so a deserialized instance keeps only
     * name and type; the session and identifier must be supplied again before any server call.
     */
    transient KMIPSession session = null;
    transient UniqueIdentifier kmipUniqueIdentifier = null;
    /**
     * Every request here addresses the object by this name, except activate, which uses the stored
     * unique identifier.
     */
    String name;
    SecretDataType type = null;


    /**
     * Each constant pairs a display name with a numeric value; register passes the chosen constant
     * to the register request writer as the secret-data type.
     */
    public enum SecretDataType
    {
        Password("Password", 1),
        Seed("Seed", 2);

        String printName;
        long value;

        SecretDataType(String n, long v)
        {
            printName = n;
            value = v;
        }

        public String getPrintName() { return printName; }
        public long getValue() { return value; }
    }

    private static final DalberexLogger logger = new DalberexLogger("dalberex.security.nae.KMIPSecretData");

    public String getName() {
        return name;
    }

    public NAESessionInterface getSession() {
        return session;
    }

    public UniqueIdentifier getKmipUniqueIdentifier() {
        return kmipUniqueIdentifier;
    }

    public SecretDataType getType() {
        return type;
    }

    public void setType(SecretDataType type) {
        this.type = type;
    }


    /**
     * Only stores its arguments and contacts no server; the object exists on the server only after
     * register succeeds.
     */
    public KMIPSecretData(String n, SecretDataType type, KMIPSession s) {
        name = n;
        this.session = s;
        this.type = type;
    }





    /**
     * The three checks run in order before any connection is taken: a null spec, a non-KMIP
     * session on the spec, and a spec key name that differs from this object's name are each
     * rejected. On success, returns the identifier string the server assigned and also stores it
     * for activate.
     */
    public String register(byte[] secretData, NAEParameterSpec keyData) throws NAEException, Exception {
        if (keyData == null)
            throw new IllegalArgumentException("NAEParameterSpec is null");
        if (! (keyData.session instanceof KMIPSession))
            throw new NAEException("registerKey applies only to KMIP sessions");
        if (!keyData.name.getKeyName().equals(name))
            throw new IllegalArgumentException("NAEParameterSpec key name does not match key name parameter");
        Connection conn = null;
        try {
            // The connection comes from the spec's session, not from this object's session field;
            // a failure here is logged and wrapped in an NAEException.
            conn = NAESessionBase.getConnection(keyData.session);
        } catch (final Exception e) {
            logger.error("register", "Cannot get connection. {}", e);
            throw new NAEException(e);
        }
        try {

            logger.debug("register", "Sending request via KMIP {}", conn.getIPAddress());

            long requestID = conn.nextRequestID();
            Credential cred = null;
            // Credentials are taken from this object's own session; when that field is null or not
            // a KMIPSession, cred stays null and the request is written without them.
            if (session != null)
                if (session instanceof KMIPSession)
                    cred = ((KMIPSession) session).getCredentials();
            KMIPRequest.writeSecretDataRegisterRequest(conn, requestID, name, keyData.permissions, type,
                    secretData, cred);
            final KMIPResponse response = new KMIPResponse();
            final ResponseMessage responseMessage = response.getResponseMessage(conn);
            // The connection goes back to the pool before the response is parsed, so a server
            // error thrown below does not leave it checked out.
            releaseConnection(conn);
            for (final ResponseBatchItem batchItem : responseMessage.getResponseBatchItems()) {
                // there should always be just one, but if we get anything other that what
                // we asked for, then ignore
                if (new String(batchItem.getBatchId().getBatchID()).equals(Long.toString(requestID))) {

                    // if not success then error
                    if (batchItem.getResponsePayload() == null) {
                        // A matching item with no payload counts as a failure, and the server's
                        // result message becomes the exception text.
                        throw new NAEException(batchItem.getResultMessage().getResultMessage());
                    }

                    for (final Object attr : batchItem.getResponsePayload().getAllResponsePayload()) {
                        if (attr instanceof UniqueIdentifier) {
                            // Only the first UniqueIdentifier in the payload is kept and returned.
                            kmipUniqueIdentifier = (UniqueIdentifier) attr;
                            return kmipUniqueIdentifier.getUniqueIdentifier();
                        }
                    }
                }
            }
            // Reached when no batch item carries this request's ID, or the matching item's payload
            // holds no UniqueIdentifier.
            return null;
        } catch (final IOException e) {
            KMIPSecretData.logger.error("register", "Could not write key register request. {}", e);
            // The failed connection is closed and then freed with bad set to true; any IOException
            // raised while freeing it is ignored so that the original error is reported.
            conn.close();
            try {
                NAESessionBase.freeConnectionImpl(keyData.session, conn, true);
            } catch (final IOException e1) {
            }
            NAEException.throwChainedException("Could not write key register request", e);
            // Runs only if throwChainedException returns normally; the method then yields null.
            return null; // not really
        }

    }


    /**
     * Sends a Get request by name and returns the bytes that processGetKeyResponse extracts. Any
     * exception is logged and the method returns null. If a connection had already been obtained,
     * it is first closed and freed as bad.
     */
    public byte[] export() {
        KMIPResponse resp = new KMIPResponse();
        Connection conn = null;
        try {
            conn = Session.getConnection(session);
            KMIPRequest.writeGetKeyRequest(conn, name, session);
            byte[] exp = resp.processGetKeyResponse(conn);
            releaseConnection(conn);
            return exp;
        }
        catch(Exception e) {
            logger.error("export", e.getMessage());
            if (conn != null) {
                conn.close();
                try {
                    NAESessionBase.freeConnectionImpl(session, conn, true);
                } catch (final IOException e1) {
                }
            }
            return null;
        }

    }


    /**
     * Each call performs a fresh server round trip through export, so the result is null whenever
     * export fails.
     */
    public byte[] getSecretData() {
        byte [] d = export();
        return d;
    }

    /**
     * Gathers attribute names into a set, so a name reported twice appears once. The set is empty
     * when no batch item matches the batch ID the writer returned.
     */
    public Set<String> listKMIPAttributes() throws NAEException, Exception {
        final HashSet<String> attrs = new HashSet<>();
        Connection conn = null;
        try {
            // A nonzero cluster synchronization delay selects the connection mapped to this key's
            // device; otherwise any pooled connection is used.
            if (Config.s_clusterSynchronizationDelay != 0) {
                conn = NAESessionBase.getConnectionForKey(session, name);
            } else {
                conn = NAESessionBase.getConnection(session);
            }

        } catch (final Exception e) {

            throw new NAEException(e);
        }
        logger.debug("listKMIPAttributes", "Send request to NAE Server {}", conn.getIPAddress());
        // write the request
        final long requestID = conn.nextRequestID();

        // Responses are matched against the batch ID returned by the writer, not against
        // requestID.
        long batchid = KMIPRequest.writeAttributeListRequest(conn, requestID,new KeyNameRequest(name), session);
        final KMIPResponse response = new KMIPResponse();
        final ResponseMessage responseMessage = response.getResponseMessage(conn);
        releaseConnection(conn);
        for (final ResponseBatchItem batchItem : responseMessage.getResponseBatchItems()) {
            // there should always be just one, but if we get anything other that what
            // we asked for, then ignore
            if (new String(batchItem.getBatchId().getBatchID()).equals(Long.toString(batchid))) {

                for (final Object attr : batchItem.getResponsePayload().getAllResponsePayload()) {
                    if (attr instanceof AttributeName) {
                        final AttributeName attributeName = (AttributeName) attr;

                        // Keeps only the name string of each AttributeName entry; any other
                        // payload objects are skipped.
                        attrs.add(attributeName.getAttributeName().getName());
                    }
                }
            }
        }
        return attrs;
    }

    /**
     * Synchronized on this instance, so two delete calls on the same object run one after the
     * other. The method sends a Destroy request and then checks its result, and on any failure
     * each helper closes the connection and frees it as bad.
     */
    public synchronized void delete() {
        Connection conn = null;
        try {
            if (Config.s_clusterSynchronizationDelay != 0) {
                conn = NAESessionBase.getConnectionForKey(session, name);
            } else {
                conn = NAESessionBase.getConnection(session);
            }
        } catch (final Exception e) {
            throw new NAEException(e);
        }
        logger.debug("delete", "Send request to NAE Server {}", conn.getIPAddress());
        // write the request
        /*
         * This Request section, sends a Destroy request.
         */
        long requestID = conn.nextRequestID();
        {
            // The value returned by the writer replaces requestID, and that value is what
            // processDeleteResponse matches batch IDs against.
            requestID = sendDeleteRequest(conn, requestID);
        }
        /*
         * This section processes the result of the Destroy operation sent above.
         */
        {
            processDeleteResponse(conn, requestID);
        }
        // The normal release is reached only when both phases succeed.
        releaseConnection(conn);
    }

    /**
     * Returns the request ID produced by writeDelRequest. Any exception closes the connection,
     * frees it as bad, and is rethrown as a chained NAEException.
     */
    private long sendDeleteRequest(Connection conn, long requestID) {
        try {
            requestID = KMIPRequest.writeDelRequest(conn, requestID, new KeyNameRequest(name), session);
        } catch (final Exception e) {
            conn.close();
            try {
                NAESessionBase.freeConnectionImpl(session, conn, true);
            } catch (final IOException e1) {
            }
            NAEException.throwChainedException("Could not write secret data del request", e);
        }
        return requestID;
    }

    /**
     * A non-success status on the matching item throws, and the method's own catch then closes and
     * frees the connection and rethrows the error chained. If no item matches, the destroy is
     * still logged as a success.
     */
    private void processDeleteResponse(Connection conn, long requestID) {
        try {
            final KMIPResponse processor = new KMIPResponse();
            final ResponseMessage responseMessage = processor.getResponseMessage(conn);
            for (final ResponseBatchItem batchItem : responseMessage.getResponseBatchItems()) {
                // there should always be just one, but if we get anything other that what
                // we asked for, then ignore
                if (new String(batchItem.getBatchId().getBatchID()).equals(Long.toString(requestID))) {

                    // if not success then error
                    if (batchItem.getResultStatus().getResultStatus() != KMIPResultStatuses.Statuses.Success)
                        throw new NAEException(batchItem.getResultMessage().getResultMessage());
                }
            }
            KMIPSecretData.logger.info("processKMIPDeleteResponse", "Destroy {} Success", name);
            // The key-to-device mapping exists only in cluster-routed mode, so it is removed only
            // when the delay is nonzero and a session is present.
            if (Config.s_clusterSynchronizationDelay != 0 && session != null)
                session.removeKeyToDeviceIPMapping(name);
        } catch (final Exception e) {
            conn.close();
            try {
                NAESessionBase.freeConnectionImpl(session, conn, true);
            } catch (final IOException e1) {
            }
            NAEException.throwChainedException(e);
        }
    }

    /**
     * Frees the connection with bad set to false, returning it to the pool for reuse; an
     * IOException is wrapped in an NAEException.
     */
    private void releaseConnection(Connection conn) throws NAEException {
        try {
            NAESessionBase.freeConnectionImpl(session, conn, false);
        } catch (final IOException e) {
            throw new NAEException(e);
        }
    }
    /**
     * The argument only names the attributes to request; the values come back in a new
     * KMIPAttributes object. Items whose batch ID differs from the writer's returned ID are
     * ignored.
     */
    public KMIPAttributes getKMIPAttributes(KMIPAttributes attributes) throws NAEException, Exception {
        KMIPAttributes kma = new KMIPAttributes();
        if (! (session instanceof KMIPSession))
            throw new NAEException("Not a KMIP Session");
        Connection conn = null;
        try {
            if (Config.s_clusterSynchronizationDelay != 0) {
                conn = NAESessionBase.getConnectionForKey(session, name);
            } else {
                conn = NAESessionBase.getConnection(session);
            }
        } catch (final Exception e) {
            throw new NAEException(e);
        }
        logger.debug("getKMIPAttributes", "Send get attribute request to server {}", conn.getIPAddress());
        long requestID = conn.nextRequestID();
        long batchid = KMIPRequest.writeGetAttributesRequest(conn, requestID, name,  ObjectType.ObjectTypes.SecretData,
                attributes.getAttributes(), session);
        final KMIPResponse response = new KMIPResponse();
        final ResponseMessage responseMessage = response.getResponseMessage(conn);
        releaseConnection(conn);
        for (final ResponseBatchItem batchItem : responseMessage.getResponseBatchItems()) {
            // there should always be just one, but if we get anything other that what
            // we asked for, then ignore
            if (new String(batchItem.getBatchId().getBatchID()).equals(Long.toString(batchid))) {

                for (final Object attr : batchItem.getResponsePayload().getAllResponsePayload()) {
                    if (attr instanceof Attribute) {
                        kma.add((Attribute) attr);
                    }
                    // A bare UniqueIdentifier in the payload is wrapped as a text-string
                    // UniqueIdentifier attribute, so callers find it in the same list as the other
                    // attributes.
                    if (attr instanceof UniqueIdentifier) {//add the unique identifier as an attribute
                        Attribute uid = new Attribute();
                        uid.setAttributeName(new AttributeName(KMIPAttributeNames.KMIPAttribute.UniqueIdentifier));
                        AttributeValue av = new AttributeValue();
                        av.setTextStringVal(((UniqueIdentifier) attr).getUniqueIdentifier());
                        uid.setAttributeValue(av);
                        kma.add(uid);
                    }
                }
            }
        }
        return kma;
    }

    /**
     * Every batch item is checked whatever its batch ID, and the first non-success status throws
     * with the server's message. Each Attribute in a successful payload adds one result holding
     * its name's toString and the Success status.
     */
    public ArrayList<KMIPDeleteResult> deleteKMIPAttributes(KMIPAttributes attributes) throws NAEException, Exception {
        ArrayList<KMIPDeleteResult> result = new ArrayList<>();
        if (! (session instanceof KMIPSession))
            throw new NAEException("Not a KMIP Session");
        Connection conn = null;
        try {
            if (Config.s_clusterSynchronizationDelay != 0) {
                conn = NAESessionBase.getConnectionForKey(session, name);
            } else {
                conn = NAESessionBase.getConnection(session);
            }
        } catch (final Exception e) {
            throw new NAEException(e);
        }
        logger.debug("deleteKMIPAttributes", "Send delete attribute request to server {}",
                conn.getIPAddress());
        final long requestID = conn.nextRequestID();
        KMIPRequest.writeDeleteAttributesRequest(conn, requestID, name, ObjectType.ObjectTypes.SecretData, attributes, session);
        final KMIPResponse response = new KMIPResponse();
        final ResponseMessage responseMessage = response.getResponseMessage(conn);
        releaseConnection(conn);
        for (final ResponseBatchItem batchItem : responseMessage.getResponseBatchItems()) {
            final KMIPResultStatuses.Statuses rs = batchItem.getResultStatus().getResultStatus();
            if (rs != KMIPResultStatuses.Statuses.Success) {
                throw new NAEException(batchItem.getResultMessage().getResultMessage());
            }
            else {
                for (Object attr : batchItem.getResponsePayload().getAllResponsePayload()) {
                    if (attr instanceof Attribute) {
                        AttributeName attributeName = ((Attribute)attr).getAttributeName();
                        result.add(new KMIPDeleteResult(attributeName.toString(), rs));
                    }
                }
            }
        }
        return result;

    }

    /**
     * Returns nothing on success; any batch item whose status is not Success throws, and no
     * batch-ID filtering is applied.
     */
    public void addKMIPAttributes(KMIPAttributes attributes) throws NAEException, Exception {
        if (! (session instanceof KMIPSession))
            throw new NAEException("Not a KMIP Session");
        Connection conn = null;
        try {
            if (Config.s_clusterSynchronizationDelay != 0) {
                conn = NAESessionBase.getConnectionForKey(session, name);
            } else {
                conn = NAESessionBase.getConnection(session);
            }
        } catch (final Exception e) {
            throw new NAEException(e);
        }
        logger.debug("addKMIPAttributes", "Send add attribute request to server {}", conn.getIPAddress());
        final long requestID = conn.nextRequestID();
        KMIPRequest.writeAddAttributesRequest(conn, requestID, name, ObjectType.ObjectTypes.SecretData,
                attributes, session);
        final KMIPResponse response = new KMIPResponse();
        final ResponseMessage responseMessage = response.getResponseMessage(conn);
        releaseConnection(conn);
        for (final ResponseBatchItem batchItem : responseMessage.getResponseBatchItems()) {
            final KMIPResultStatuses.Statuses rs = batchItem.getResultStatus().getResultStatus();
            if (rs != KMIPResultStatuses.Statuses.Success) {
                throw new NAEException(batchItem.getResultMessage().getResultMessage());
            }
        }

    }
    /**
     * Follows the same pattern as addKMIPAttributes: the call succeeds only if every batch item
     * reports Success.
     */
    public void modifyKMIPAttributes(KMIPAttributes attributes) throws NAEException, Exception {
        if (! (session instanceof KMIPSession))
            throw new NAEException("Not a KMIP Session");
        Connection conn = null;
        try {
            if (Config.s_clusterSynchronizationDelay != 0) {
                conn = NAESessionBase.getConnectionForKey(session, name);
            } else {
                conn = NAESessionBase.getConnection(session);
            }
        } catch (final Exception e) {
            throw new NAEException(e);
        }
        logger.debug("modifyKMIPAttributes", "Send modify attribute request to server {}",
                conn.getIPAddress());
        final long requestID = conn.nextRequestID();
        KMIPRequest.writeModifyAttributesRequest(conn, requestID, name, ObjectType.ObjectTypes.SecretData, attributes,
                session);
        final KMIPResponse response = new KMIPResponse();
        final ResponseMessage responseMessage = response.getResponseMessage(conn);
        releaseConnection(conn);
        for (final ResponseBatchItem batchItem : responseMessage.getResponseBatchItems()) {
            final KMIPResultStatuses.Statuses rs = batchItem.getResultStatus().getResultStatus();
            if (rs != KMIPResultStatuses.Statuses.Success) {
                throw new NAEException(batchItem.getResultMessage().getResultMessage());
            }
        }

    }
    /**
     * The identifier is read before the session check, so kmipUniqueIdentifier must already be set
     * by register. Returns the identifier echoed in the server's payload, or the stored one if the
     * payload has none.
     */
    public String activate() throws Exception {
        String uid = kmipUniqueIdentifier.getUniqueIdentifier();
        if (! (session instanceof KMIPSession))
            throw new NAEException("Not a KMIP Session");
        Connection conn = null;
        try {
            if (Config.s_clusterSynchronizationDelay != 0) {
                conn = NAESessionBase.getConnectionForKey(session, name);
            } else {
                conn = NAESessionBase.getConnection(session);
            }
        } catch (final Exception e) {
            throw new NAEException(e);
        }

        logger.debug("activate", "Send activate request to server {}",
                conn.getIPAddress());
        final long requestID = conn.nextRequestID();
        KMIPRequest.writeActivateRequest(conn, requestID, uid, session);
        final KMIPResponse response = new KMIPResponse();
        final ResponseMessage responseMessage = response.getResponseMessage(conn);
        try {
            // Does the same as releaseConnection: the connection is returned to the pool before
            // the response items are examined.
            NAESessionBase.freeConnectionImpl(session, conn, false);
        } catch (final IOException e) {
            throw new NAEException(e);
        }
        for (final ResponseBatchItem batchItem : responseMessage.getResponseBatchItems()) {
            if (new String(batchItem.getBatchId().getBatchID()).equals(Long.toString(requestID))) {
                // check status
                final KMIPResultStatuses.Statuses status = batchItem.getResultStatus().getResultStatus();
                if (status == KMIPResultStatuses.Statuses.Success) {
                    for (final Object attr : batchItem.getResponsePayload().getAllResponsePayload()) {
                        if (attr instanceof UniqueIdentifier) {
                            // The break keeps the first UniqueIdentifier found in the payload.
                            uid = ((UniqueIdentifier) attr).getUniqueIdentifier();
                            break;
                        }
                    }
                } else {
                    throw new NAEException("Could not revoke: " + batchItem.getResultMessage().getResultMessage());
                }
            }
        }
        return uid;

    }

}
