/*
 * Logs a resident into the web portal over HTTPS in the background and keeps the session cookies
 * it gets in one process-wide CookieManager, so they can later be copied into a WebView. start or
 * tryRefresh reset the retry state and call grabSessionAsync, which builds the base, login page
 * and handler URLs from the stored resident profile and then runs grabCafeSession on the AsyncTask
 * thread pool. grabCafeSession scrapes a form value from the login page and posts the stored
 * credentials. Student guarantors are then judged by the login reply; other residents select a
 * resident and load a page that needs the session. The outcome is published through mStatus and
 * mLastUpdated, which callers poll, and network or scraping errors lead to up to five further
 * attempts.
 */
package com.evremex.systems.rentcafe.resident.adcp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.webservices.WebServiceUtil.NameValuePair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

public class CafeSessionGrabber {
	/**
	 * 15 * 1 * 60 * 1000 = 900000 ms, fifteen minutes; tryRefresh starts a new login only once the
	 * last finished attempt is older than this.
	 */
	private static final int SESSION_RENEW_PERIOD = (15 * 1) * 60 * 1000;
	/**
	 * doRetry compares the already incremented count with this limit, so one first attempt plus
	 * five retries, six in all, run before the status becomes FAILURE.
	 */
	private static final int SESSION_RETRY_LIMIT = 5;
	public enum CafeSessionStatus {
		NOTHING,
		SUCCESS,
		FAILURE,
		IN_PROGRESS
	}
	/**
	 * Static and shared by every request; grabCafeSession installs it as the JVM-wide default
	 * CookieHandler, so HttpsURLConnection stores and resends the session cookies through it.
	 */
	private static final CookieManager mCookieManager = new CookieManager();
	private static CafeSessionGrabber mInstance = new CafeSessionGrabber();
	private String mPortalName;
	private String mDefaultUrl;
	private int mRetryCount;
	private String mLoginPageUrl;
	private String mHandlerUrl;
	/**
	 * Picks which "SelectResidentButton" anchor _GetResidentSelect scrapes, e.g. index 2 looks for
	 * "SelectResidentButton2".
	 */
	private int mSelectedResidentIndex = 0;
	/**
	 * NOTHING after start, IN_PROGRESS while an attempt runs, and it stays IN_PROGRESS across
	 * retries until one ends in SUCCESS or FAILURE.
	 */
	private CafeSessionStatus mStatus = CafeSessionStatus.NOTHING;
	private Long mLastUpdated = null;

	private CafeSessionGrabber() {
		// Empties the shared store once, when the singleton is built, so no cookies from before
		// are sent with the first login.
		mCookieManager.getCookieStore().removeAll();
	}

	public void setResidentIndex(final int residentIndex) {
		mSelectedResidentIndex = residentIndex;
	}

	public int getResidentIndex() {
		return mSelectedResidentIndex;
	}

	public boolean isSessionSet() {
		return (mStatus == CafeSessionStatus.SUCCESS);
	}

	public boolean tryRefresh(final Activity activity) {
		// E.g. a last attempt 16 minutes ago starts a new login and returns true; one 5 minutes
		// ago returns false. Only the finish time is checked, so a running attempt with an old
		// stamp does not block a new start.
		if(mLastUpdated == null || (mLastUpdated != null && mLastUpdated < System.currentTimeMillis() - SESSION_RENEW_PERIOD)) {
			start(activity);
			return true;
		}

		return false;
	}

	public CafeSessionStatus getStatus() {
		return mStatus;
	}

	public void setStatus(final CafeSessionStatus status) {
		mStatus = status;
	}

	public static CafeSessionGrabber getInstance() {
		return mInstance;
	}

	public void start(final Activity activity) {
		mRetryCount = 0;
		mStatus = CafeSessionStatus.NOTHING;
		grabSessionAsync(activity);
	}

	/**
	 * Runs on the background thread of the failed attempt; each retry is a fresh AsyncTask rather
	 * than a loop, so the count is the only link between attempts.
	 */
	private void doRetry(final Activity activity) {
		mRetryCount++;
		if (mRetryCount <= SESSION_RETRY_LIMIT) {
			grabSessionAsync(activity);
		} else {
			mStatus = CafeSessionStatus.FAILURE;
		}
	}

	private void grabCafeSession(final Activity activity) {
		CookieManager cManager = mCookieManager;

		// The handler must be set before any connection opens, or the login cookies are not kept
		// for the later requests; ACCEPT_ALL stores cookies whatever their domain.
		CookieHandler.setDefault(cManager);
		cManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

		try {
			mStatus = CafeSessionStatus.IN_PROGRESS;

			// try to login
			String loginResults = _PostUserLogin(activity);
			// Wrong credentials end without retries, because the catch below maps
			// InvalidLoginException straight to FAILURE.
			if (loginResults.contains("Invalid Login")) {
				throw new InvalidLoginException();
			}

			// a student guarantor's login succeeds when it leads to the profile page
			if(Common.getResidentProfile(activity).isStudentGuarantor()) {
				// Both spellings are checked because contains is case-sensitive.
				mStatus = (loginResults.contains("profile.aspx") || loginResults.contains("Profile.aspx") ? CafeSessionStatus.SUCCESS : CafeSessionStatus.FAILURE);
			} else {
				// try to choose the active resident
				String resProfileSelResult = _GetResidentSelect(activity);

				// call a page that requires cafe session cookies
				String homeResults = _Get(activity, new URL(mDefaultUrl + resProfileSelResult + "&cafeportalkey=MSM2OTg=-XRTzvpq0WVQ="), null);
				// Success is judged only by marker text in the page body, not by the HTTP status.
				mStatus = (homeResults.contains("cross") || homeResults.contains("home.aspx") || homeResults.contains("payments.aspx") ? CafeSessionStatus.SUCCESS : CafeSessionStatus.FAILURE);
			}
		} catch (Exception ex) {
			// Any other exception, including scraping errors and wrapped network errors, counts as
			// a retryable failure.
			if(!(ex instanceof InvalidLoginException)) {
				doRetry(activity);
			} else {
				mStatus = CafeSessionStatus.FAILURE;
			}
		}

		// Stamped after every attempt, even one that just launched a retry, so the renew window
		// counts from the latest attempt.
		mLastUpdated = System.currentTimeMillis();
	}

	private void grabSessionAsync(final Activity activity) {
		ResidentProfile profile = Common.getResidentProfile(activity);

		// With no login URL the URL fields keep their previous values, null on a first run, and
		// the attempt then fails inside grabCafeSession and goes to retry.
		if(profile.getPortalLoginUrl() != null && profile.getPortalLoginUrl().length() > 0) {
			Uri webUri = Uri.parse(profile.getPortalLoginUrl());
			// Only scheme and host are kept, so any path, query or port of the login URL is
			// dropped.
			mDefaultUrl = String.format("%s://%s", webUri.getScheme(), webUri.getHost());
			mPortalName = profile.getPortalName();

			if (mPortalName != null) {
				mPortalName = mPortalName.trim();
			}

			if (mPortalName == null || mPortalName.length() == 0) {
				mPortalName = "apartmentsforrent";
			}

			// Student guarantors use the profile's login URL as is and a handler under
			// /residentservices; others get a login page built from the portal name and a handler
			// at the host root.
			if(profile.isStudentGuarantor()) {
				mLoginPageUrl = profile.getPortalLoginUrl();
				mHandlerUrl = String.format("%s://%s/residentservices/ResidentCafeHandler.ashx", webUri.getScheme(), webUri.getHost());
			} else {
				mLoginPageUrl = String.format("%s://%s/residentservices/%s/userlogin.aspx", webUri.getScheme(), webUri.getHost(), mPortalName);
				mHandlerUrl = String.format("%s://%s/ResidentCafeHandler.ashx", webUri.getScheme(), webUri.getHost());
			}
		}

		// create the new async task to grab the session cookies
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					grabCafeSession(activity);
				} catch (Exception ex) {
					ex.printStackTrace(System.err);
				}

				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Copies the cookies present at call time into the WebView manager, keyed by an https URL for
	 * each cookie's domain, with domain and path added to HttpCookie's name=value text.
	 */
	public void setWebViewCookies(android.webkit.CookieManager wManager) {
		CookieStore cStore = mCookieManager.getCookieStore();
		String cookieString;
		for (HttpCookie curCookie : cStore.getCookies()) {
			cookieString = curCookie.toString() + "; domain=" + curCookie.getDomain() + "; path=" + curCookie.getPath();
			wManager.setCookie("https://" + curCookie.getDomain(), cookieString);
		}
	}

	/**
	 * Posts an empty form to the lowercased login page; a request error is swallowed and leaves an
	 * empty page, on which the substring below throws and the exception reaches grabCafeSession's
	 * retry.
	 */
	private String getLoginFormParam(final Context context) {
		// call the appropriate page for getting the param
		String loginResultsPage = "";
		try {
			loginResultsPage = _Post(context, new URL(mLoginPageUrl.toLowerCase(Locale.US)), new ArrayList<NameValuePair>());

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// parse out the form param from the screen
		loginResultsPage = loginResultsPage.substring(loginResultsPage.indexOf("WVNJL"));
		// The +3 keeps the "%3d" itself and drops the closing quote.
		loginResultsPage = loginResultsPage.substring(0, loginResultsPage.indexOf("%3d'") + 3);

		return loginResultsPage;
	}

	private String _PostUserLogin(final Context context) throws Exception {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// Credentials come from private preferences; missing ones are sent as empty strings.
		SharedPreferences prefStore = context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE);
		params.add(new NameValuePair("Username", prefStore.getString(context.getString(R.string.pref_key_username), "")));
		params.add(new NameValuePair("Password", prefStore.getString(context.getString(R.string.pref_key_password), "")));
		params.add(new NameValuePair("PortalNameInput", mPortalName));
		params.add(new NameValuePair("formName", getLoginFormParam(context)));
		params.add(new NameValuePair("myFormName", "bG9naW4%3d-vBWpf6b9fhg%3d"));

		return _Post(context, new URL(mHandlerUrl), params);
	}

	private String _GetResidentSelect(Context context)
	{
		String result = "";

		try {
			// get the request url
			result = _Get(context, new URL(mDefaultUrl + "/ResidentCafeLoadContent.ashx?portalname="+mPortalName+"&content=UmVzUHJvZmlsZVNlbGVjdG9y-hmukjqs8OIo%3d&cafeportalkey=MSM2OTg=-XRTzvpq0WVQ="), null);

			// strip off the first part of the screen
			String anchorText = "SelectResidentButton" + mSelectedResidentIndex;
			// E.g. "...SelectResidentButton0 ... .load('/a?b=1')" gives "/a?b=1": cut after the
			// anchor, skip the seven characters of ".load('", then stop at the next quote. On an
			// exception the value reached so far is returned.
			result = result.substring(result.indexOf(anchorText) + anchorText.length());

			// strip off the back part of the screen
			result = result.substring(result.indexOf(".load('") + 7);
			result = result.substring(0, result.indexOf("'"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Names are appended raw and values URL-encoded as UTF-8, joined with "&", e.g. (a,"x
	 * y"),(b,"1") gives "a=x+y&b=1"; an exception stops the loop and the pairs built so far are
	 * returned.
	 */
	private String paramsToString(ArrayList<NameValuePair> params) {
		StringBuilder parameterString = new StringBuilder();

		try {
			for (NameValuePair curParam : params) {
				parameterString.append((parameterString.length() == 0 ? "" : "&"));
				parameterString.append(curParam.getName());
				parameterString.append("=");
				parameterString.append(URLEncoder.encode(curParam.getValue(), "UTF-8"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return parameterString.toString();
	}

	/**
	 * A URL that does not open an HttpsURLConnection fails the cast, and HandleWebException
	 * returns that exception unchanged; connect and read timeouts are two minutes each.
	 */
	private HttpsURLConnection makeBaseRequestSSL(final URL url) throws Exception {
		HttpsURLConnection baseRequest = (HttpsURLConnection) url.openConnection();

		// setup necessary defaults
		baseRequest.setReadTimeout(120000);
		baseRequest.setConnectTimeout(120000);
		baseRequest.setUseCaches(false);
		baseRequest.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.0.10) Gecko/2009042316 Firefox/3.0.10 (.NET CLR 3.5.30729)");
		baseRequest.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

		return baseRequest;
	}

	private String readResponseSSL(HttpsURLConnection conn) throws Exception {
		String result = "";

		try {
			// call the request to generate any necessary server-side session information
			conn.getResponseCode();

			// grab the correct input stream object
			InputStream stream = conn.getInputStream() != null ? conn.getInputStream() : conn.getErrorStream();

			// read the response from the web service
			String curLine;
			if (stream != null) {
				BufferedReader br = new BufferedReader(new InputStreamReader(stream));
				while ((curLine = br.readLine()) != null) {
					// Line breaks are dropped, so the scrapers and contains checks above see the
					// body as a single line.
					result += curLine;
				}
				br.close();
			}
		} catch (Exception ex) {
			throw ex;
		}

		return result;
	}

	/**
	 * A null parameter list sends an empty body; the connection is disconnected in every case and
	 * errors are rethrown through HandleWebException.
	 */
	private String _Post(final Context context, URL url, ArrayList<NameValuePair> parameters) throws Exception {
		OutputStream os;
		String result = "";
		String parameterString = (parameters == null ? "" : paramsToString(parameters));
		HttpsURLConnection conn = null;

		try {
			// build add's the default params to the connection
			conn = makeBaseRequestSSL(url);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// write the parameters for the web request
			os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(parameterString);
			writer.flush();
			writer.close();
			os.close();

			// read the response
			result = readResponseSSL(conn);
		} catch (Exception ex) {
			throw HandleWebException(context, ex);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		return result;
	}

	/**
	 * Parameters are appended after a "?", so the URL must not already hold a query when they are
	 * given; every caller in this class passes null.
	 */
	private String _Get(final Context context, URL url, ArrayList<NameValuePair> parameters) throws Exception {
		// add the parameters to the url if necessary
		if (parameters != null) {
			String parameterString = paramsToString(parameters);
			try {
				url = new URL(url.toString() + "?" + parameterString);
			} catch (Exception ex) {
				throw HandleWebException(context, ex);
			}
		}

		String result = "";
		HttpsURLConnection conn = null;

		try {
			// build add's the default params to the connection
			conn = makeBaseRequestSSL(url);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.setRequestProperty("Content-length", "0");

			// read the response from the web service
			result = readResponseSSL(conn);
		} catch (Exception ex) {
			throw HandleWebException(context, ex);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		return result;
	}

	/**
	 * The first matching type wins and each known network error becomes a
	 * RentCafeResidentException with a localized message; anything unmatched is logged and
	 * returned unchanged, and callers throw whatever comes back.
	 */
	private Exception HandleWebException(final Context context, Exception ex) {
		if (ex instanceof ConnectException) {
			return new RentCafeResidentException(context.getString(R.string.system_connection_error));
		} else if (ex instanceof FileNotFoundException) {
			return new RentCafeResidentException(context.getString(R.string.system_connection_error));
		} else if (ex instanceof UnknownHostException) {
			return new RentCafeResidentException(context.getString(R.string.system_no_internet));
        } else if (ex instanceof SocketException) {
            return new RentCafeResidentException(context.getString(R.string.system_connection_error));
        } else if (ex instanceof SSLHandshakeException) {
            return new RentCafeResidentException(context.getString(R.string.system_connection_error));
		} else if (ex instanceof SSLException) {
			return new RentCafeResidentException(context.getString(R.string.system_connection_error));
        } else if (ex instanceof SocketTimeoutException) {
            return new RentCafeResidentException(context.getString(R.string.system_connection_timeout));
        } else if (ex instanceof IllegalStateException) {
			Common.logException(ex);
            return new RentCafeResidentException(context.getString(R.string.system_connection_error));
		}

		Common.logException(ex);
		return ex;
	}

	/**
	 * Exists only so grabCafeSession's catch can tell a rejected login apart from errors worth
	 * retrying.
	 */
	private class InvalidLoginException extends Exception {
	}
}
