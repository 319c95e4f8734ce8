/*
 * Wraps the app's HTTP traffic to its backend as a lazily created singleton. Static helpers build
 * image, tip and share URIs and turn response streams into strings or JSON. Instance methods send
 * form-encoded POSTs and plain GETs through Apache HttpClient clients that share one set of
 * params, and the Async variants run the matching sync method on a new Thread and report to a
 * delegate from that thread. Tips and shares go through a Retrofit service built in the
 * constructor. Most network failures come back as null or false rather than as exceptions.
 */
package com.briravo.clarityn.common;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.briravo.clarityn.ClaritynApplication;
import com.briravo.clarityn.rest.clarityn.api.ClaritynService;
import com.briravo.clarityn.rest.clarityn.model.TipsGETresponse_schema;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintViolationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.RequestConnControl;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestExpectContinue;
import org.apache.http.protocol.RequestTargetHost;
import org.apache.http.protocol.RequestUserAgent;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class WebService
{
	/**
	 * Read from the same system property as the secure server, so setting it replaces both bases
	 * with one value whatever its scheme. Without it, this http base is used for the Retrofit
	 * endpoint and the non-secure image, tip and share URIs.
	 */
	public static final String PRODUCTION_SERVER = System.getProperty("clarityn.server", "http://3.api-server.example/");

	/**
	 * Relative paths such as "symptoms" are appended by plain string concatenation, so this base
	 * must end in "/": the default gives ".../symptoms".
	 */
	static final String SECURE_PRODUCTION_SERVER = System.getProperty("clarityn.server", "https://3-dot-api-server.example/");

	static final String REQUEST_APP_NAME = "pollen-android";

	static final String IMAGES_PATH = "images";

	static final String TIPS_PATH = "tips";

	static final String SHARES_PATH = "shares";

    protected final ClaritynService claritynService;

    public static Gson GSON_INSTANCE = new Gson();

	/**
	 * Constant false, so the "?dummy=true" branch in getCombinedForecast does not run as the code
	 * stands.
	 */
	public static final Boolean DUMMY_DATA = false;

	private static WebService instance = null;

	/**
	 * Defaults to the https server, so the season, message, history and conditions GETs go over
	 * https. Package-private and mutable.
	 */
	static String serverBaseUrl = SECURE_PRODUCTION_SERVER;

	public static String secureServerBaseUrl = SECURE_PRODUCTION_SERVER;

	private static final String TAG = "PollenWebService";

	/**
	 * Shared by every DefaultHttpClient built with it below. The constructor sets the timeouts and
	 * setup adds the protocol, charset and user-agent values.
	 */
	private HttpParams httpParams = new BasicHttpParams();

	BasicHttpProcessor httpproc = new BasicHttpProcessor();

	public interface GetMessageDelegate
	{
		public void onMessage(@NonNull String message);
	}

	public interface PostSymptomDelegate
	{
		public void onFinish(boolean postSuccess);
	}

	private WebService ()
	{
        // Both the connect and the socket read timeout are 30 s, so a stalled server can block a
        // sync call for up to about 30 seconds in each phase.
        HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);

        // The Retrofit endpoint is the http base, not the https one that the hand-built requests
        // use.
        RestAdapter retroAdapter = new RestAdapter.Builder()
                .setEndpoint(PRODUCTION_SERVER)
                .setConverter(new GsonConverter(GSON_INSTANCE))
                .setConverter(new GsonConverter(new Gson()))
                .build();
        claritynService = retroAdapter.create(ClaritynService.class);
	}

	public static WebService getInstance ()
	{
		// The first call constructs the object and runs setup so the shared params are complete
		// before any request. Later calls return the same object.
		if (instance == null)
		{
			instance = new WebService();
			instance.setup();
		}

		return instance;
	}

	public void setup ()
	{
		String version = ClaritynApplication.getVersionString();
		// For example, version "1.2" gives "ClaritynAndroidClient/1.2". Expect-continue is off, so
		// a POST sends its body straight after the headers.
		String userAgent = "ClaritynAndroidClient/" + version;
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
		HttpProtocolParams.setUserAgent(httpParams, userAgent);
		HttpProtocolParams.setUseExpectContinue(httpParams, false);

		httpproc.addInterceptor(new RequestContent());
		httpproc.addInterceptor(new RequestTargetHost());
		httpproc.addInterceptor(new RequestConnControl());
		httpproc.addInterceptor(new RequestUserAgent());
		httpproc.addInterceptor(new RequestExpectContinue());
	}

	/**
	 * Carries a title and a message for display. The constructor is private, so only WebService
	 * code can create one.
	 */
	public class UnavailableException extends Exception
	{
		public final String unavailableTitle;

		public final String unavailableMessage;

		private UnavailableException (String title, String message)
		{
			this.unavailableTitle = title;
			this.unavailableMessage = message;
		}
	}

	public static Uri getHtmlURLForTipImageID (String imageID)
	{
		// Example: imageID "abc" gives the base plus "tips/abc". appendPath encodes the segment,
		// so a "/" inside the id is escaped rather than starting a new path level.
		return Uri.parse(PRODUCTION_SERVER).buildUpon().appendPath(TIPS_PATH).appendPath(imageID).build();
	}

	public static Uri getHtmlURLForShareableImageID (String imageID)
	{
		return Uri.parse(PRODUCTION_SERVER).buildUpon().appendPath(SHARES_PATH).appendPath(imageID).build();
	}

	public static Uri getImageURLForID (String imageID)
	{
		return Uri.parse(PRODUCTION_SERVER).buildUpon().appendPath(IMAGES_PATH).appendPath(imageID).build();
	}

	public static Uri getSecureImageURLForID (String imageID)
	{
		return Uri.parse(SECURE_PRODUCTION_SERVER).buildUpon().appendPath(IMAGES_PATH).appendPath(imageID).build();
	}

	/**
	 * Decodes as UTF-8 in 16K-char chunks until read returns a non-positive count, which means end
	 * of stream. It then closes both the reader and the caller's stream, so the stream cannot be
	 * reused.
	 */
	public static String stringFromInputStream (@NonNull InputStream inputStream) throws UnsupportedEncodingException, IOException
	{
		StringBuilder stringBuilder = new StringBuilder();

		InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");

		char[] buffer = new char[16 * 1024];

		while (true)
		{
			int bytesRead = reader.read(buffer);

			if (bytesRead > 0)
			{
				stringBuilder.append(buffer, 0, bytesRead);
			}
			else
			{
				break;
			}
		}

		reader.close();
		inputStream.close();

		return stringBuilder.toString();
	}

	static JSONObject jsonObjectFromInputStream (@NonNull InputStream inputStream)
			throws UnsupportedEncodingException, JSONException, IOException
	{
		return new JSONObject(stringFromInputStream(inputStream));
	}

	static JSONArray jsonArrayFromInputStream (@NonNull InputStream inputStream)
			throws UnsupportedEncodingException, JSONException, IOException
	{
		return new JSONArray(stringFromInputStream(inputStream));
	}

	/**
	 * Performs no escaping, and the trailing comma is part of the result. ("a", "b") gives "a" :
	 * "b", with both words quoted, so the caller must drop the final comma when joining pairs.
	 */
	public static String jsonNameValuePair (String name, String value)
	{
		return "\"" + name + "\" : \"" + value + "\",";
	}

	public boolean postGCMTokenSync (Context context, final String token, final String installID)
	{
		boolean postSuccess = false;

		String url = secureServerBaseUrl + "token";

		HttpPost request = new HttpPost(url);

		List<NameValuePair> pairs = new ArrayList<>(2);
		pairs.add(new BasicNameValuePair("token", token));
		pairs.add(new BasicNameValuePair("installID", installID));

		UrlEncodedFormEntity body = null;
		try {
			body = new UrlEncodedFormEntity(pairs);
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return postSuccess;
		}

		try
		{
			// Success needs a non-null response, a non-null entity and status 200. The body is
			// read through (and its stream closed) before the status is checked. A failed execute
			// returns null here, which gives false.
			HttpResponse response = getResponseUsingHttpPOSTClient(url, context, body);
			if(response != null) {
				if (response.getEntity() != null) {
					InputStream inputStream = response.getEntity().getContent();

					String message = stringFromInputStream(inputStream);

					int status = response.getStatusLine().getStatusCode();
					if (status == 200) {
						postSuccess = true;
					}

				}
			}
		}
		catch (IOException error)
		{
			error.printStackTrace();
		}

		return postSuccess;
	}

	public void postSymptomAsync (final Context context, final String userid, final Symptom symptom)
	{
		// The short overloads pass a null delegate, and useTimeStamp false unless it is given.
		postSymptomAsync(context, userid, symptom, null, false);
	}

	public void postSymptomAsync (final Context context, final String userid, final Symptom symptom, boolean useTimeStamp)
	{
		postSymptomAsync(context, userid, symptom, null, useTimeStamp);
	}

	/**
	 * useTimeStamp is forwarded as postSymptomSync's useExtendedWhere. The delegate, if any, is
	 * called on the background thread.
	 */
	public void postSymptomAsync (final Context context, final String userid, final Symptom symptom, final PostSymptomDelegate delegate, final boolean useTimeStamp)
	{
		new Thread(
				new Runnable()
				{
					public void run ()
					{
						final boolean postSuccess = postSymptomSync(context, userid, symptom, useTimeStamp);

						if (delegate != null)
						{
							delegate.onFinish(postSuccess);
						}
					}
				}
		).start();
	}

	public boolean postSymptomSync (Context context, String userid, Symptom symptom)
	{
		return postSymptomSync(context, userid, symptom, false);
	}

	public boolean postSymptomSync (Context context, String userid, Symptom symptom, boolean useExtendedWhere)
	{
		boolean postSuccess = false;

		String url = secureServerBaseUrl + "symptoms";

		HttpPost request = new HttpPost(url);

		List<NameValuePair> pairs = new ArrayList<>(3);

		pairs.add(new BasicNameValuePair("sender", userid));
		pairs.add(new BasicNameValuePair("appName", REQUEST_APP_NAME));

		TimeTravel timeTravel = TimeTravel.getInstance(context);
		// Extended location fields are asked for only when useExtendedWhere is set and time travel
		// is off. With time travel on, a timestamp pair from TimeTravel is added instead.
		pairs.addAll(symptom.getNameValuePairs(useExtendedWhere && !timeTravel.active()));

		if (timeTravel.active())
		{
			// time travel supplies its own timestamp
			pairs.add(new BasicNameValuePair("timestamp", timeTravel.getStamp()));
		}

		UrlEncodedFormEntity body = null;
		try {
			body = new UrlEncodedFormEntity(pairs);
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return postSuccess;
		}

		try
		{
			HttpResponse response = getResponseUsingHttpPOSTClient(url, context, body);
			if(response != null) {
				if (response.getEntity() != null) {
					InputStream inputStream = response.getEntity().getContent();

					String message = stringFromInputStream(inputStream);

					// Same rule as the token post: only an answered request with an entity and
					// status 200 counts as success.
					int status = response.getStatusLine().getStatusCode();
					if (status == 200) {
						postSuccess = true;
					}
				}
			}
		}
		catch (IOException error)
		{
			error.printStackTrace();
		}

		return postSuccess;
	}

	public JSONObject getSeasonDates(Context context)
	{
		// Any exception or a missing stream leaves this null, so callers must handle a null
		// season.
		JSONObject object = null;

		try
		{
			String url = serverBaseUrl + "season";
			InputStream responseStream = getInputStreamUsingHttpClient(url, context);

			if (responseStream != null)
			{
				object = jsonObjectFromInputStream(responseStream);
			}
		}
		catch (Exception e)
		{

		}

		return object;
	}


	public void getMessageAsync (final Context context, final GetMessageDelegate delegate)
	{
		new Thread(
				new Runnable()
				{
					public void run ()
					{
						final String message = getMessageSync(context);

						// The delegate is called only with a non-null message, so on failure or a
						// status reply it is never called at all.
						if ((delegate != null) && (message != null))
						{
							delegate.onMessage(message);
						}
					}
				}
		).start();
	}

	private String getMessageSync (Context context)
	{
		String message = null;

		try
		{
			String url = serverBaseUrl + "message";
			InputStream responseStream = getInputStreamUsingHttpClient(url, context);

			if (responseStream != null)
			{
				JSONObject object = jsonObjectFromInputStream(responseStream);

				// A reply holding a "status" key is treated as no message. {"message":"Hi"} yields
				// "Hi". A reply lacking "message" makes getString throw, which the catch turns
				// into null.
				if (!object.has("status"))
				{
					message = object.getString("message");
				}
			}

		}
		catch (Exception e)
		{
		}

		return message;
	}

	@Nullable
	public HistoricalData getHistoricalData (Context context, String userid, String region)
	{
		// The shared instance is filled in place by parseJSON and returned. Every error path
		// returns null instead.
		HistoricalData historicalData = HistoricalData.getInstance(context);

		try
		{
			Season season = Season.getInstance(context);

			// The cast drops any fractional part, so a start of 1.4E12 is sent as "1400000000000".
			long startTimestamp = (long) season.getStartTimestamp();
			String startDate = String.valueOf(startTimestamp);

			// Each query value is URL-encoded as UTF-8 so spaces or "&" in the id or region cannot
			// break the query.
			String url = serverBaseUrl
					+ "history?id=" + URLEncoder.encode(userid, "UTF-8")
					+ "&startDate=" + URLEncoder.encode(startDate, "UTF-8")
					+ "&defaultRegion=" + URLEncoder.encode(region, "UTF-8");

			TimeTravel timeTravel = TimeTravel.getInstance(context);
			if (timeTravel.active())
			{
				// In time travel the server is asked for dummy data covering the duration since
				// season start.
				url += "&dummy=true" + "&duration=" + timeTravel.getFromSeasonStart(context);
			}

			InputStream responseStream = getInputStreamUsingHttpClient(url, context);
			if (responseStream == null)
			{
				return null;
			}

			JSONObject jsonObject = jsonObjectFromInputStream(responseStream);
			historicalData.parseJSON(jsonObject);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
		catch (ParseException e)
		{
			e.printStackTrace();
			return null;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return null;
		}

		return historicalData;
	}

	public CombinedForecast getCombinedForecast (Context context)
	{
		CombinedForecast combinedForecast = null;

		try
		{
			String url = serverBaseUrl + "conditions";

			if (DUMMY_DATA)
			{
				url += "?dummy=true";
			}

			// This client is built without the shared httpParams, so the 30-second timeouts and
			// custom user agent set elsewhere do not apply to this request.
			HttpGet request = new HttpGet(url);
			org.apache.http.client.HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(request);
			InputStream in = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			StringBuffer result = new StringBuffer();
			String line = "";
			// readLine drops line endings. That does not affect JSON parsing.
			while ((line = reader.readLine()) != null)
			{
				result.append(line);
			}

			JSONObject jsonObject = new JSONObject(result.toString());
			combinedForecast = new CombinedForecast(jsonObject);
			// The published time is the device clock at fetch time, not a value from the server.
			combinedForecast.setPublished(System.currentTimeMillis());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return combinedForecast;
	}

    public void getTips(final Callback<List<TipsGETresponse_schema>> cb) throws ConstraintViolationException {
        claritynService.getTips(new Callback<List<TipsGETresponse_schema>>() {
            @Override
            public void success(List<TipsGETresponse_schema> tips, Response response) {
                cb.success(tips, response);
            }

            @Override
            public void failure(RetrofitError error) {
                // UNEXPECTED errors are rethrown from inside the Retrofit callback instead of
                // being passed to cb. Every other kind goes to cb.failure.
                switch (error.getKind()) {
                    case UNEXPECTED:
                        throw error;
                    default:
                        cb.failure(error);
                }
            }
        });
    }

    public void getShares(final Callback<List<String>> cb) throws ConstraintViolationException {
        claritynService.getShares(new Callback<List<String>>() {
            @Override
            public void success(List<String> shares, Response response) {
                cb.success(shares, response);
            }

            @Override
            public void failure(RetrofitError error) {
                switch (error.getKind()) {
                    case UNEXPECTED:
                        throw error;
                    default:
                        cb.failure(error);
                }
            }
        });
    }


    // generic helper for POST requests
    private HttpResponse getResponseUsingHttpPOSTClient (String url,
													 Context context, StringEntity body)
	{
		// Accepts a StringEntity, so the UrlEncodedFormEntity bodies above, a subclass, pass
		// straight through with their form content type.
		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(body);

		return getResponseUsingHttpPOSTClient(httpPost, context);
	}

	private HttpResponse getResponseUsingHttpPOSTClient (HttpPost request, Context context)
	{
		// A new client is built per request over the shared params. Any exception from execute is
		// swallowed and null returned, which the callers treat as failure.
		org.apache.http.client.HttpClient httpClient = new DefaultHttpClient(httpParams);
		HttpResponse response = null;

		try
		{
			response = httpClient.execute(request);
		}
		catch (Exception e)
		{
		}

		return response;
	}

	@Nullable
	private InputStream getInputStreamUsingHttpClient (String url, Context context)
	{
		// The caller owns the returned stream and must read and close it. Only protocol and IO
		// errors become null; other exceptions, such as from a missing entity, reach the caller.
		HttpGet request = new HttpGet(url);
		org.apache.http.client.HttpClient httpClient = new DefaultHttpClient(httpParams);

		try
		{
			HttpResponse response = httpClient.execute(request);
			return response.getEntity().getContent();
		}
		catch (ClientProtocolException e)
		{

		}
		catch (IOException e)
		{

		}

		return null;
	}

	public String requestString (String url)
	{
		return requestString(url, false);
	}

	/**
	 * includeNewlines puts "\n" back after every line, the last included. A body "a\nb" gives "ab"
	 * without the flag and "a\nb\n" with it. Any failure yields null.
	 */
	public String requestString (String url, boolean includeNewlines)
	{
		String response = null;

		HttpGet request = new HttpGet(url);
		org.apache.http.client.HttpClient httpClient = new DefaultHttpClient(httpParams);

		try
		{
			HttpResponse httpResponse = httpClient.execute(request);
			response = requestString(httpResponse, includeNewlines);
		}
		catch (Exception e)
		{
		}

		return response;
	}

	public String requestString (HttpResponse httpResponse)
	{
		return requestString(httpResponse, false);
	}

	public String requestString (HttpResponse httpResponse, boolean includeNewlines)
	{
		String response = null;

		try
		{
			InputStream networkStream = httpResponse.getEntity().getContent();
			// No charset is given, so the reader uses the platform default.
			BufferedReader reader = new BufferedReader(new InputStreamReader(networkStream));
			StringBuilder inputStringBuilder = new StringBuilder();
			String line;

			while ((line = reader.readLine()) != null)
			{
				inputStringBuilder.append(line);

				if (includeNewlines)
				{
					inputStringBuilder.append("\n");
				}
			}

			// The stream is closed only when reading completes. After an exception the catch
			// returns null without closing it.
			networkStream.close();
			response = inputStringBuilder.toString();
		}
		catch (Exception e)
		{

		}

		return response;
	}
}
