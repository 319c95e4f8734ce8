package uk.co.fenlafen.android.common.ASAuthentication.model;

import com.google.gson.annotations.Expose;

/**
 * The auth server's plain answer, {"status": code, "description": text}, for successes and errors
 * alike. It matches /defaultresponse.schema.json.
 */
public class DefaultResponse
{
	@Expose
	public Integer status;

	@Expose
	public String description;

	public String getDescription()
	{
		return description;
	}
}
