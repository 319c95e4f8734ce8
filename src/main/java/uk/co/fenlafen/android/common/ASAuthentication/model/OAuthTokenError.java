/*
 * Holds the fields of an OAuth token error body for Gson, with the invalid_grant code kept as a
 * constant to compare against error.
 */
package uk.co.fenlafen.android.common.ASAuthentication.model;

import com.google.gson.annotations.Expose;

public class OAuthTokenError
{
	public static class ERRORS
	{
		public static final String INVALID_GRANT = "invalid_grant";
	}

	@Expose
	public String error;

	@Expose
	public String errorDescription;

	@Expose
	public String errorUri;

	@Expose
	public String errorDetails;

	@Expose
	public String state;
}
