package uk.co.fenlafen.android.common.ASAuthentication.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * The signed-in user's details from /auth/user. It is kept in a DataStore, so it is Serializable.
 * image is an image id on the app server.
 */
public class UserInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Expose
	private String firstName;

	@Expose
	private String lastName;

	@Expose
	private String username;

	@Expose
	private String image;

	public String getFirstName()
	{
		return firstName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public String getUsername()
	{
		return username;
	}

	public String getImage()
	{
		return image;
	}
}
