/*
 * Extends the OAuth 2.0 token response model with a user_id value read from the response JSON. It
 * re-declares the access token, token type, expiry, refresh token and scope setters, plus set and
 * clone, so that each returns this subtype and chained calls keep the ASTokenResponse type.
 */
package uk.co.fenlafen.android.common.ASAuthentication.model;

import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.util.Beta;
import com.google.api.client.util.Key;
import com.google.api.client.util.Preconditions;

@Beta
public class ASTokenResponse extends TokenResponse
{

	/**
	 * The Key annotation binds this field to the user_id member when the library parses the
	 * response JSON.
	 */
	@Key("user_id")
	private String userId;

	public final String getUserId()
	{
		return userId;
	}

	public ASTokenResponse setUserId(String userId)
	{
		// checkNotNull throws a NullPointerException on null, so this setter never stores null,
		// though a parsed response without user_id leaves the field null.
		this.userId = Preconditions.checkNotNull(userId);
		return this;
	}

	@Override
	public ASTokenResponse setAccessToken(String accessToken)
	{
		super.setAccessToken(accessToken);
		return this;
	}

	@Override
	public ASTokenResponse setTokenType(String tokenType)
	{
		super.setTokenType(tokenType);
		return this;
	}

	@Override
	public ASTokenResponse setExpiresInSeconds(Long expiresIn)
	{
		super.setExpiresInSeconds(expiresIn);
		return this;
	}

	@Override
	public ASTokenResponse setRefreshToken(String refreshToken)
	{
		super.setRefreshToken(refreshToken);
		return this;
	}

	@Override
	public ASTokenResponse setScope(String scope)
	{
		super.setScope(scope);
		return this;
	}

	@Override
	public ASTokenResponse set(String fieldName, Object value)
	{
		// The cast holds because the inherited set returns this same object.
		return (ASTokenResponse) super.set(fieldName, value);
	}

	@Override
	public ASTokenResponse clone()
	{
		return (ASTokenResponse) super.clone();
	}
}
