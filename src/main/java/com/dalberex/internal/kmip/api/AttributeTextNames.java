/*
 * Declares a second attribute-name enum with the same text names and type codes, in the same
 * order, as AttributeNames.KMIPAttribute, but it stops at CustomAttribute and has no read-only
 * check.
 */
package com.dalberex.internal.kmip.api;

/**
 * An enum describing the various attributes allowable based on the KMIP spec.
 *
 */
public interface AttributeTextNames 
{
  /**
   * Its 33 constants match the first 33 of KMIPAttribute one for one, so ordinal and name line up
   * between the two enums up to CustomAttribute. DigitalSignatureAlgorithm and
   * KeyWrappingSpecification exist only in the other enum.
   */
  public static enum AttributeTextName {
    UniqueIdentifier("Unique Identifier",7),
    Name("Name",1),
    ObjectType("Object Type",5),
    CryptographicAlgorithm("Cryptographic Algorithm",5),
    CryptographicLength("Cryptographic Length",2),
    CryptographicParameters("Cryptographic Parameters",1),
    CryptographicDomainParameters("Cryptographic Domain Parameters",1),
    CertificateType("Certificate Type",5),
    CertificateIdentifier("Certificate Identifier",1),
    CertificateSubject("Certificate Subject",1),
    CertificateIssuer("Certificate Issuer",1),
    Digest("Digest",1),
    OperationPolicyName("Operation Policy Name",7),
    CryptographicUsageMask("Cryptographic Usage Mask",2),
    LeaseTime("Lease Time",10),
    UsageLimits("Usage Limits",1),
    State("State",5),
    InitialDate("Initial Date",9),
    ActivationDate("Activation Date",9),
    ProcessStartDate("Process Start Date",9),
    ProtectStopDate("Protect Stop Date",9),
    DeactivationDate("Deactivation Date",9),
    DestroyDate("Destroy Date",9),
    CompromiseOccurrenceDate("Compromise Occurrence Date",9),
    CompromiseDate("Compromise Date",9),
    RevocationReason("Revocation Reason",1),
    ArchiveDate("Archive Date",9),
    ObjectGroup("Object Group",7),
    Link("Link",1),
    ApplicationSpecificInformation("Application Specific Information",1),
    ContactInformation("Contact Information",7),
    LastChangeDate("Last Change Date",9),
    /**
     * Last constant, and the only one with a negative type code.
     */
    CustomAttribute("Custom Attribute",-1);
    
    private int type;  //enumerated type
    private String name;
    
    /**
     * Stores the pair unchanged, and getName and getType return them as given.
     */
    AttributeTextName(String name, int type) {
    	this.name = name;
    	this.type = type;
    }
    
    public String   getName() { return this.name; }
    public int      getType() { return this.type; }
  }
}
