/*
 * Collects server information as text strings keyed by raw tag value and encodes them as one TTLV
 * Sequence. Every adder and setExtension() put into the same map, so a second string under an
 * existing tag replaces the first. encode() builds the member bytes first, writing each entry as
 * its tag followed by its text. It then wraps them with the structure's tag, the Sequence type and
 * the length.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVOutputStream;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A Structure representing the server information
 */
public class ServerInformation extends TTLVStructure implements TTLVEncoder {
    // raw tag value mapped to its text string
    Map<Integer, String> serverInformation = new HashMap<Integer, String>();

    public ServerInformation(Integer tag, String s) {
        this();
        serverInformation.put(tag, s);
    }

    /**
     * Class constructor
     */
    public ServerInformation() {
        super();
        super.setTag(TTLVTag.TagValues.ServerInformation);
    }

    public Map<Integer, String> getServerInformation() {
        return serverInformation;
    }

    public void setExtension(Extension e) {
        serverInformation.put(e.tag, e.value);
    }

    public void addVendorIdentification(Integer tag, String vendorIdentification) {
        // Shares the map with the other adders; calling it with a tag already used by
        // addServerInformation() overwrites that entry.
        serverInformation.put(tag, vendorIdentification);
    }

    public void addServerInformation(Integer tag, String serverInformationString) {
        this.serverInformation.put(tag, serverInformationString);
    }

    public void addServerInformation(String serverInformationString) {
        // Always uses key 0, so each call replaces the previous untagged string.
        this.serverInformation.put(0, serverInformationString);
    }

    @Override
    public String toString() {
        return serverInformation.toString();
    }

    @Override
    public byte[] encode() throws IOException {
        ByteArrayOutputStream memberBytes = encodeMembers();

        ttlvStream.writeKMIPTag(getTag().getValue());
        ttlvStream.writeKMIPType(TTLVType.TTLVtypes.Sequence);
        ttlvStream.writeKMIPLength(memberBytes.toByteArray().length);
        ttlvStream.write(memberBytes.toByteArray());

        return ttlvByteStream.toByteArray();
    }

    private ByteArrayOutputStream encodeMembers() throws IOException {

        ByteArrayOutputStream memberBytes = new ByteArrayOutputStream();
        TTLVOutputStream ttlv = new TTLVOutputStream(memberBytes);

        // HashMap iteration order is not insertion order, so entries may be encoded in a different
        // order from the one they were added in.
        for (Integer tag : serverInformation.keySet()) {
            ttlv.writeKMIPTag(tag);
            ttlv.writeKMIPTextString(serverInformation.get(tag));

        }
        return memberBytes;
    }

}
