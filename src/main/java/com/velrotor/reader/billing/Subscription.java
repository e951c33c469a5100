package com.velrotor.reader.billing;

/**
 * Holds the e-mail address the buyer gave for a purchase; it is sent along when the order is reported.
 */
public class Subscription implements ISubscription {

	private String email;

	@Override
	public String getEmail() {
		return email;
	}

	@Override
	public void setEmail(String email) {
		this.email = email;
	}
}
