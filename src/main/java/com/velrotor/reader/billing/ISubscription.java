package com.velrotor.reader.billing;

/**
 * Source of the account email that is sent with each order update.
 */
public interface ISubscription {

	public String getEmail();
	
	public void setEmail(String email);
}
