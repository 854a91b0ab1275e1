/*
 * Records one pending payment: its payment, person and record ids, date, notes and amount, with
 * clone building a fresh instance field by field through the setters.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.io.Serializable;
import java.util.Calendar;

public class PendingPayment implements Serializable
{
  private String mPaymentId = "";
  private String mPersonId = "";
  private String mRecordId = "";
  /**
   * Unlike the other fields this starts as null, so getPaymentDate returns null until a date is
   * set.
   */
  private Calendar mPaymentDate = null;
  private String mNotes = "";
  private double mAmount = 0;

  public String getPaymentId()
  {
  	return mPaymentId;
  }
  
  public void setPaymentId(String paymentId)
  {
  	mPaymentId = paymentId;
  }

  public String getPersonId()
  {
  	return mPersonId;
  }
  
  public void setPersonId(String personId)
  {
  	mPersonId = personId;
  }
  
  public String getRecordId()
  {
  	return mRecordId;
  }
  
  public void setRecordId(String recordId)
  {
  	mRecordId = recordId;
  }
  
  public Calendar getPaymentDate()
  {
  	return mPaymentDate;
  }
  
  public void setPaymentDate(Calendar paymentDate)
  {
  	mPaymentDate = paymentDate;
  }
  
  public String getNotes()
  {
  	return mNotes;
  }
  
  public void setNotes(String notes)
  {
  	mNotes = notes;
  }
  
  public double getAmount()
  {
  	return mAmount;
  }
  
  public void setAmount(double amount)
  {
  	mAmount = amount;
  }
  
  /**
   * Does not call super.clone, so it needs no Cloneable and throws nothing. The copy shares the
   * same Calendar as the original, so changing that date object through either one changes both.
   */
  public PendingPayment clone()
  {
  	PendingPayment clone = new PendingPayment();
  	
  	clone.setPaymentId(mPaymentId);	
  	clone.setPersonId(mPersonId);
  	clone.setRecordId(mRecordId);
  	clone.setPaymentDate(mPaymentDate);
  	clone.setNotes(mNotes);
  	clone.setAmount(mAmount);
  	
  	return clone;
  }
}
