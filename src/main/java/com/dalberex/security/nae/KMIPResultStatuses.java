/*
 * Lists the result statuses a KMIP batch item can report, each with a printable name and a numeric
 * value; KMIPResponse compares statuses by enum identity and uses the names in log and exception
 * messages.
 */
package com.dalberex.security.nae;

public abstract interface KMIPResultStatuses
{
  public static enum Statuses
  {
    Success("Success", 0L),
    OperationFailed("Operation Failed", 1L),
    OperationPending("Operation Pending", 2L),
    OperationUndone("Operation Undone", 3L),
    Extensions("Extension", -2147483648L);
    
    String printName;
    long value;
    
    private Statuses(String v, long l)
    {
      this.printName = v;
      this.value = l;
    }
    
    public long getValue()
    {
      return this.value;
    }
    
    public String getPrintName()
    {
      return this.printName;
    }
  }
}
