/*
 * Base for social accounts: shared profile fields, main flag defaulting false, JSON form and
 * network name.
 */
package com.dalraro.app.data.data;

public abstract class SocialAccount {

	public String accountName;
	public String displayName;
	public String picture;
	public boolean main = false;

	public abstract String toJson();
	
	public abstract String getSocialName();
}
