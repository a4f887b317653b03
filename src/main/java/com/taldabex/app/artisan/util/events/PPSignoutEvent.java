/*
 * Sign-out event with one untyped payload field, which stays null unless a sender sets it.
 */
package com.taldabex.app.artisan.util.events;

public class PPSignoutEvent {
	public Object mUserdata = null;
}
