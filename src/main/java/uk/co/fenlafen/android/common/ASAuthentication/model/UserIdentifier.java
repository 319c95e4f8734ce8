package uk.co.fenlafen.android.common.ASAuthentication.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to a registration or a password reset: the id of the account concerned.
 */
public class UserIdentifier
{
	@Expose
	@SerializedName("user_id")
	public String userId;
}
