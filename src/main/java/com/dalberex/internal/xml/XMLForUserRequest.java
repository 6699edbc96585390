/*
 * Serializes user administration requests, plus a key owner change, as XML tags written directly
 * onto a Connection's output stream. The five-argument write picks the layout by the ordinal of
 * the AdminRequest value, so each case number is tied to the enum's declaration order. Every
 * layout opens with its request tag, then the request id as decimal text, then its own fields,
 * then the closing tag. All text goes to bytes through DalberexProvider.toByteArray, via
 * convertToByte and longToBytes. The four-argument write delegates with no custom attributes.
 */
package com.dalberex.internal.xml;

import com.dalberex.internal.enums.AdminParams;
import com.dalberex.internal.enums.AdminRequest;
import com.dalberex.internal.enums.AdminRequestTags;
import com.dalberex.internal.ilc.DalberexLogger;
import com.dalberex.internal.session.Connection;
import com.dalberex.security.nae.Base64;
import com.dalberex.security.nae.CustomAttributes;
import com.dalberex.security.nae.DalberexProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes user administration requests (create, delete, modify, info, query) in XML.
 */
public class XMLForUserRequest {
    private static final DalberexLogger logger = new DalberexLogger(XMLForUserRequest.class.getName());

    /**
     * Writes a user request to the output stream tied to the Connection.
     *
     * @param type admin request type
     * @param con the connection whose output stream the method should write to
     * @param requestId the id assigned to the request by the Connection
     * @param params the request parameters, e.g. user name, password, etc.
     * @throws IOException if unexpected happens while writing to the output stream
     */
    public static void write(AdminRequest type, Connection con,
                             long requestId, Map<AdminParams, String> params) throws IOException {
        // Passing null means a create request written through this overload carries no custom
        // attributes element.
        write(type, con, requestId, params, null);
    }

    /** The same, with the custom attributes of a user to create. */
    public static void write(AdminRequest type, Connection con,
                             long requestId, Map<AdminParams, String> params, CustomAttributes custattrs) throws IOException {
        logger.entry("write");
        logger.info("write", "writing user request");

        // The stream is obtained first, but closeBatch still runs before any byte of this request
        // is written.
        OutputStream os = con.getOutputStream();
        con.closeBatch();

        // cases follow the declaration order of AdminRequest
        switch (type.ordinal()) {
            // Create writes the user name escaped, the password Base64-encoded, and ModifyUserInfo
            // unconditionally, then any custom attributes before the closing tag.
            case 0:
                os.write(convertToByte(AdminRequestTags.UserCreateRequest.getStartTag()));

                os.write(convertToByte(AdminRequestTags.ID.getStartTag()));
                os.write(longToBytes(requestId));
                os.write(convertToByte(AdminRequestTags.ID.getEndTag()));

                // User
                os.write(convertToByte(AdminRequestTags.User.getStartTag()));
                // escapeXml is the helper shared with the group request writer, so user names are
                // escaped the same way there.
                os.write(convertToByte(XMLForGroupRequest.escapeXml(params.get(AdminParams.UserName))));
                os.write(convertToByte(AdminRequestTags.User.getEndTag()));

                // Password
                os.write(convertToByte(AdminRequestTags.Base64Passwd.getStartTag()));
                // The password goes out as Base64 of its UTF-8 bytes, so markup characters cannot
                // appear in the element. For example, "a&b" is bytes 61 26 62, which encode to
                // "YSZi".
                os.write(convertToByte(Base64.encodeBytes((params.get(AdminParams.Password)).getBytes("UTF-8"))));
                os.write(convertToByte(AdminRequestTags.Base64Passwd.getEndTag()));

                // Modification Info
                os.write(convertToByte(AdminRequestTags.ModifyUserInfo.getStartTag()));
                // Here ModifyUserInfo has no presence check, unlike the modify case below, which
                // writes it only when the parameter is set.
                os.write(convertToByte(params.get(AdminParams.ModifyUserInfo)));
                os.write(convertToByte((AdminRequestTags.ModifyUserInfo.getEndTag())));

                // The attributes serialize themselves onto the same stream, so they land inside
                // the create element after ModifyUserInfo.
                if (custattrs != null) {
                    custattrs.write(os);
                }
                os.write(convertToByte(AdminRequestTags.UserCreateRequest.getEndTag()));
                break;

            // Delete needs only the id and the escaped user name.
            case 1:
                os.write(convertToByte(AdminRequestTags.UserDeleteRequest.getStartTag()));

                os.write(convertToByte(AdminRequestTags.ID.getStartTag()));
                os.write(longToBytes(requestId));
                os.write(convertToByte(AdminRequestTags.ID.getEndTag()));

                // User
                os.write(convertToByte(AdminRequestTags.User.getStartTag()));
                os.write(convertToByte(XMLForGroupRequest.escapeXml(params.get(AdminParams.UserName))));
                os.write(convertToByte(AdminRequestTags.User.getEndTag()));

                os.write(convertToByte(AdminRequestTags.UserDeleteRequest.getEndTag()));
                break;

            // Modify repeats the create layout for the user and password, but its ModifyUserInfo
            // element is optional and it has no custom attributes.
            case 2:
                os.write(convertToByte(AdminRequestTags.UserModifyRequest.getStartTag()));

                os.write(convertToByte(AdminRequestTags.ID.getStartTag()));
                os.write(longToBytes(requestId));
                os.write(convertToByte(AdminRequestTags.ID.getEndTag()));

                // User
                os.write(convertToByte(AdminRequestTags.User.getStartTag()));
                os.write(convertToByte(XMLForGroupRequest.escapeXml(params.get(AdminParams.UserName))));
                os.write(convertToByte(AdminRequestTags.User.getEndTag()));

                // Password
                os.write(convertToByte(AdminRequestTags.Base64Passwd.getStartTag()));
                os.write(convertToByte(Base64.encodeBytes((params.get(AdminParams.Password)).getBytes("UTF-8"))));
                os.write(convertToByte(AdminRequestTags.Base64Passwd.getEndTag()));

                // When the key is absent from params, get returns null and the whole
                // ModifyUserInfo element is left out, not written empty.
                if (params.get(AdminParams.ModifyUserInfo) != null) {
                    // Modification Info
                    os.write(convertToByte(AdminRequestTags.ModifyUserInfo.getStartTag()));
                    os.write(convertToByte(params.get(AdminParams.ModifyUserInfo)));
                    os.write(convertToByte((AdminRequestTags.ModifyUserInfo.getEndTag())));
                }

                os.write(convertToByte(AdminRequestTags.UserModifyRequest.getEndTag()));
                break;

             // Info has the same shape as delete; only the wrapping tag differs.
             case 3:
                os.write(convertToByte(AdminRequestTags.UserInfoRequest.getStartTag()));

                os.write(convertToByte(AdminRequestTags.ID.getStartTag()));
                os.write(longToBytes(requestId));
                os.write(convertToByte(AdminRequestTags.ID.getEndTag()));

                // User
                os.write(convertToByte(AdminRequestTags.User.getStartTag()));
                os.write(convertToByte(XMLForGroupRequest.escapeXml(params.get(AdminParams.UserName))));
                os.write(convertToByte(AdminRequestTags.User.getEndTag()));

                os.write(convertToByte(AdminRequestTags.UserInfoRequest.getEndTag()));
                break;

            // Query carries no parameters: just the wrapper and the request id.
            case 4:
                os.write(convertToByte(AdminRequestTags.UserQueryRequest.getStartTag()));

                os.write(convertToByte(AdminRequestTags.ID.getStartTag()));
                os.write(longToBytes(requestId));
                os.write(convertToByte(AdminRequestTags.ID.getEndTag()));

                os.write(convertToByte(AdminRequestTags.UserQueryRequest.getEndTag()));
                break;

            // ChangeKeyOwner: a KeyModifyRequest naming the key and its new owner.
            case 11:
                os.write(convertToByte(AdminRequestTags.KeyModifyRequest.getStartTag()));
                os.write(convertToByte(AdminRequestTags.ID.getStartTag()));
                os.write(longToBytes(requestId));
                os.write(convertToByte(AdminRequestTags.ID.getEndTag()));
                os.write(convertToByte(AdminRequestTags.KeyName.getStartTag()));
                os.write(convertToByte(params.get(AdminParams.KeyName)));
                os.write(convertToByte(AdminRequestTags.KeyName.getEndTag()));
                os.write(convertToByte(AdminRequestTags.Owner.getStartTag()));
                os.write(convertToByte(XMLForGroupRequest.escapeXml(params.get(AdminParams.Owner))));
                os.write(convertToByte(AdminRequestTags.Owner.getEndTag()));
                os.write(convertToByte(AdminRequestTags.KeyModifyRequest.getEndTag()));
                break;

            // Ordinals 5 to 10, and any above 11, emit no bytes. Execution still reaches the flush
            // below.
            default:
                break;

        }
        // Flushing pushes the completed request out of any buffering in the connection's stream.
        os.flush();
        logger.exit("writing end");
    }

    /**
     * Converts a string to a byte array.
     *
     * @param value the string
     * @return the byte array
     */
    public static byte[] convertToByte(String value) {
        // The charset used is whatever DalberexProvider.toByteArray applies; this method adds
        // nothing to it.
        return DalberexProvider.toByteArray(value);
    }

    /**
     * The id is sent as decimal text, not binary. For example, 42 becomes the two characters "42".
     */
    private static byte[] longToBytes(long value) {
        return DalberexProvider.toByteArray(Long.toString(value));
    }
} // XMLForUserRequest
