// Stand-in for the platform's BillOperationStatus: the status a bill is opened in.
package kd.bos.bill;

public enum BillOperationStatus { ADDNEW, EDIT, VIEW, SUBMIT, AUDIT }
