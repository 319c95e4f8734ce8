package uk.co.fenlafen.android.common.ASAuthentication.model;

import com.google.gson.annotations.Expose;

/**
 * Account details sent to register or to reset a password. The field names are the form fields
 * the server reads.
 */
public class RegistrationDetails
{
	@Expose
	private String email;

	@Expose
	private String password;

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}
}
