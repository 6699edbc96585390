package com.dalberex.security.nae;

import com.dalberex.internal.kmip.api.Attribute;
import com.dalberex.internal.kmip.api.OperationTypes;
import com.dalberex.internal.kmip.api.ResponseBatchItem;
import com.dalberex.internal.kmip.api.Template;
import com.dalberex.internal.session.Connection;

import java.util.List;

/**
 * Object encapsulating a KMIP Template
 *
 */
public class KMIPTemplate {

    /*
     * Name of this template.
     */
    String name;
    /*
     * Attributes of this template.
     */
    KMIPAttributes attributes;
    /*
     * Unique identifier of this template.
     */
    String uid = null;
    /*
     * KMIPSession used by this template to contact
     * KMIP server
     */
    KMIPSession session = null;

    public String getName() {
        return name;
    }

    /**
     * Sets the name of the template
     * @param name  name to be set on KMIP server for template
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets all the KMIP attributes associated with the template
     * @return KMIPAttributes
     * @throws Exception unable to retrieve template from NAE KMIP Server
     */
    public KMIPAttributes getAttributes() throws Exception {
        // Null attributes mean "not loaded yet", so they are fetched lazily by name. If the server
        // returns no Template, they stay null.
        if (attributes == null)
            get();
        return attributes;
    }
    /**
     * Gets all the KMIP attributes associated with the template
     * @param generic ignores 'Name' and 'InitialDate' attributes
     * @return KMIPAttributes
     * @throws Exception unable to retrieve template from NAE KMIP Server
     */
    public KMIPAttributes getAttributes(boolean generic) throws Exception {
        if (attributes == null)
            get();
        if (generic)
            return getGenericAttributes();
        else
            return attributes;
    }

    /**
     * @return KMIPAttributes without Initial Date and Name
     */
    private KMIPAttributes getGenericAttributes() {
        KMIPAttributes generic = new KMIPAttributes();
        // Relies on attributes having been loaded; null here throws NullPointerException.
        for (Attribute attribute: attributes.getAttributeList()) {
            KMIPAttributeNames.KMIPAttribute an = attribute.getAttributeName().getAttributeName();
            // Name and InitialDate are dropped so that the remaining attributes can be applied to
            // another object.
            if (an != KMIPAttributeNames.KMIPAttribute.Name && an != KMIPAttributeNames.KMIPAttribute.InitialDate)
                generic.add(attribute);
        }
        return generic;
    }

    /**
     * Sets the attributes to be associated with the template
     * @param attrs KMIPAttributes
     */
    public void setAttributes(KMIPAttributes attrs) {
        this.attributes = attrs;
    }

    /**
     * @return the unique identifier string of the template.
     */
    public String getUID() {
        return uid;
    }

    /**
     * Instantiates the KMIP Template with name and attributes
     * @param session KMIPSession for this template
     * @param name    required name for the template
     * @param attrs   KMIPAttributes for this template
     */
    public KMIPTemplate(KMIPSession session, String name, KMIPAttributes attrs) {
        this.name = name;
        this.attributes = attrs;
        this.session = session;
    }
    /**
     * Instantiates the KMIP Template with name only
     * @param session KMIPSession for this template
     * @param name    required name for the template
     */
    public KMIPTemplate(KMIPSession session, String name) {
        this.session = session;
        this.name = name;
        this.attributes = null;
    }
    /**
     * Registers or persists the template on the NAE KMIP Server with this object's name and this object's attributes.
     * @throws Exception  Unable to communicate with NAE KMIP Server or no Permission to register template or invalid attributes.
     */
    public void register() throws Exception {
        // Registers by name with this object's attributes. The uid field is not set from the
        // response.
        Connection conn = NAESessionBase.getConnection(session);
        List<ResponseBatchItem> responseMessage;
        boolean bad = true;
        try {
            KMIPRequest.writeRegisterTemplateRequest(conn, name, this, session);
            KMIPResponse response = new KMIPResponse();
            responseMessage = response.getResponseMessage(conn).getResponseBatchItems();
            bad = false;
        } finally {
            // The connection is freed before the status check, so a failed registration still returns
            // it to the pool.
            session.freeConnectionImpl(session, conn, bad);
        }
        // Only the first batch item's status is checked; an empty response throws
        // IndexOutOfBoundsException.
        if (responseMessage.get(0).getResultStatus().getResultStatus() != KMIPResultStatuses.Statuses.Success)
            throw new NAEException("Error from KMIP register template request");
    }

    /**
     * Destroys the template
     * @throws Exception Throws an exception if the server does not report success
     */
    public void destroy() throws Exception {
        Connection conn = NAESessionBase.getConnection(session);
        List<ResponseBatchItem> responseMessage;
        boolean bad = true;
        try {
            long id = conn.nextRequestID();
            // The template is deleted by name, not by uid.
            KMIPRequest.writeDelRequest(conn, id, name, session);
            KMIPResponse response = new KMIPResponse();
            responseMessage = response.getResponseMessage(conn).getResponseBatchItems();
            bad = false;
        } finally {
            session.freeConnectionImpl(session, conn, bad);
        }
        if (responseMessage.get(0).getResultStatus().getResultStatus() != KMIPResultStatuses.Statuses.Success)
            throw new NAEException("Error from KMIP delete template request");
    }
    /**
     * Gets the template from the NAE KMIP Server
     * @throws Exception  No permission to get the template, unable to communicate with NAE KMIP Server
     */
    public void get() throws Exception {
        Connection conn = NAESessionBase.getConnection(session);
        List<ResponseBatchItem> responseMessage;
        boolean bad = true;
        try {
            KMIPRequest.writeGetKeyRequest(conn, name, session);
            KMIPResponse response = new KMIPResponse();
            responseMessage = response.getResponseMessage(conn).getResponseBatchItems();
            bad = false;
        } finally {
            session.freeConnectionImpl(session, conn, bad);
        }
        // Any non-success item throws. Only Get items are read, and each Template found replaces
        // the attributes, so the last one wins.
        for (ResponseBatchItem batchItem: responseMessage) {
            if (batchItem.getResultStatus().getResultStatus() != KMIPResultStatuses.Statuses.Success)
                throw new NAEException("Get template KMIP exception: " + batchItem.getResultMessage().getResultMessage());
            else if (batchItem.getOperation().getOperationType() == OperationTypes.OperationType.Get) {
                for (Object data : batchItem.getResponsePayload().getAllResponsePayload()) {
                    if (data instanceof Template) {
                        Template template = (Template) data;
                        attributes = new KMIPAttributes();
                        attributes.attributes = template.getAttributes();
                    }
                }

            }
        }
    }
}
