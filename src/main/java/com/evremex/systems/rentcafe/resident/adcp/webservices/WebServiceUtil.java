/*
 * Builds and sends form-encoded POST requests to the resident web service and also serves as the
 * SAX handler that reads the Error and ErrorCode elements of the XML reply. setUsernamePassword
 * adds stored credentials to a parameter list. The httpPost overloads narrow down to the
 * four-argument one, which adds device and white-label fields, posts the body and returns the raw
 * reply text. That method also records its context, URL, parameters and device flag in instance
 * fields. When endElement meets a token error code, it changes the shared Common.ACCESS_TOKEN and
 * calls retryRequest, which reposts from those fields and parses the new reply with this same
 * handler.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.X509TrustManagerExtensions;
import android.os.Build;
import android.util.Base64;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.GuarantorResident;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Translator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WebServiceUtil extends DefaultHandler {
	private static final String DEFAULT_AU_QA_URL = "https://www.portal-au.example/pages/mobileresidentws.aspx";
	private static final String DEFAULT_AU_PROD_URL = "https://www.portal-au.example/pages/mobileresidentws.aspx";
	private static final String DEFAULT_US_QA_URL = "https://m.portal-us-qa.example/mobileresidentws.aspx?norewrite=1";
	private static final String DEFAULT_US_PROD_URL = "https://m.portal-us.example/mobileresidentws.aspx?norewrite=1";
	private static final String DEFAULT_UK_QA_URL = "https://www.portal-uk-beta.example/pages/mobileresidentws.aspx";
	private static final String DEFAULT_UK_PROD_URL = "https://www.portal-uk.example/pages/mobileresidentws.aspx";
	private static final String DEFAULT_ME_QA_URL = "https://www.portal-me.example/pages/mobileresidentws.aspx";
	private static final String DEFAULT_ME_PROD_URL = "https://www.portal-me.example/pages/mobileresidentws.aspx";
	private static final String DEFAULT_DEV_URL = "http://192.168.1.249/mobileresidentws.aspx?norewrite=1";
	/**
	 * Collects element text from characters() since the last closing tag; endElement empties it.
	 */
	private StringBuilder mBuilder = new StringBuilder();
	/**
	 * Starts as OK. It is changed by the parsed ErrorCode element, by setErrorCode, and by the
	 * timeout and not-found branches of httpPost.
	 */
	private Common.WebServiceErrorCode mErrorCode = Common.WebServiceErrorCode.OK;
	/**
	 * Trimmed text of the element that closed most recently; protected, so subclasses can read it.
	 */
	protected String mCurrentValue = "";
	String mErrorMessage = "";
	/**
	 * These four hold the arguments of the latest httpPost call, so retryRequest can send the same
	 * request again.
	 */
	private Context mContext;
	private List<NameValuePair> mParams;
	private String mWebServiceUrl;
	private boolean mIncludeDeviceInfo;

	/**
	 * Each regional getter returns the QA address when Common.IS_QA is set and the production
	 * address otherwise.
	 */
	public static String getUSUrl(Context context) {
		String url = DEFAULT_US_PROD_URL;
		if (Common.IS_QA) {
			url = DEFAULT_US_QA_URL;
		}
		return url;
	}

	public static String getUKUrl() {
		String url = DEFAULT_UK_PROD_URL;
		if (Common.IS_QA) {
			url = DEFAULT_UK_QA_URL;
		}
		return url;
	}

	public static String getMEUrl() {
		String url = DEFAULT_ME_PROD_URL;
		if (Common.IS_QA) {
			url = DEFAULT_ME_QA_URL;
		}
		return url;
	}

	public static String getAUUrl() {
		String url = DEFAULT_AU_PROD_URL;
		if (Common.IS_QA) {
			url = DEFAULT_AU_QA_URL;
		}
		return url;
	}

	/**
	 * Adds login fields from the app's private preferences to params in place and returns the same
	 * list. A name the caller already supplied, matched without regard to case, is not added
	 * again, so caller values win.
	 */
	public static List<NameValuePair> setUsernamePassword(Context ctx,
	List<NameValuePair> params) {
		boolean foundUsername = false;
		boolean foundPassword = false;
		boolean foundPmUserExResXRefId = false;
		boolean foundPhoneNumber = false;
		boolean foundVerificationCode = false;
		boolean foundForWidget = false;
		boolean foundIsGuarantor = false;
		boolean foundFlexPersonHmy = false;
		boolean foundFlexPropId = false;
		// Records which of the known names the caller already supplied. Each comparison ignores
		// case, so "USERNAME" counts as "username".
		for (NameValuePair param : params) {
			if (param.getName().compareToIgnoreCase("username") == 0) {
				foundUsername = true;
				continue;
			} else if (param.getName().compareToIgnoreCase("password") == 0) {
				foundPassword = true;
				continue;
			} else if (param.getName().compareToIgnoreCase("pmUserExResXRefId") == 0) {
				foundPmUserExResXRefId = true;
				continue;
			} else if (param.getName().compareToIgnoreCase("phoneNumber") == 0) {
				foundPhoneNumber = true;
				continue;
			} else if (param.getName().compareToIgnoreCase("verificationCode") == 0) {
				foundVerificationCode = true;
				continue;
			} else if (param.getName().compareToIgnoreCase("IsGuarantor") == 0) {
				foundIsGuarantor = true;
				continue;
			} else if (param.getName().compareToIgnoreCase("FlexPersonHmy") == 0) {
				foundFlexPersonHmy = true;
				continue;
			} else if (param.getName().compareToIgnoreCase("FlexPropId") == 0) {
				foundFlexPropId = true;
				continue;
			} else if (param.getName().compareToIgnoreCase("isForWidget") == 0) {
				foundForWidget = true;
			}
		}
		// With a null context nothing is read, and params comes back unchanged.
		if (ctx != null) {
			String preferenceName = ctx.getString(R.string.pref_key);
			SharedPreferences prefs = ctx.getSharedPreferences(preferenceName,
			Context.MODE_PRIVATE);
			// A verification-code login sends the stored phone number and code; any other login
			// sends the stored username plus either a token or the password.
			boolean login_phone = prefs.getBoolean(ctx
			.getString(R.string.pref_key_is_using_verification_code), false);
			if (login_phone) {
				String phoneNumber = prefs.getString(ctx
				.getString(R.string.pref_key_phone_number), "");
				if (!foundPhoneNumber && phoneNumber != null
				&& phoneNumber.length() > 0)
					params
					.add(new WebServiceUtil.NameValuePair("phoneNumber",
					phoneNumber));
				String code = prefs.getString(ctx
				.getString(R.string.pref_key_verification_code), "");
				// An empty stored value is never sent, so a missing preference adds nothing rather
				// than an empty field.
				if (!foundVerificationCode && code != null && code.length() > 0)
					params.add(new WebServiceUtil.NameValuePair(
					"verificationCode", code));
			} else {
				String username = prefs.getString(ctx
				.getString(R.string.pref_key_username), "");
				if (!foundUsername && username != null && username.length() > 0)
					params.add(new WebServiceUtil.NameValuePair("username",
					username));
				// A non-empty shared access token takes the place of the password. It is added
				// without checking whether the caller already gave an accessToken.
				if (Common.ACCESS_TOKEN != null
				&& Common.ACCESS_TOKEN.length() > 0) {
					params.add(new NameValuePair("accessToken", Common.ACCESS_TOKEN));
				} else {
					String password = prefs.getString(ctx
					.getString(R.string.pref_key_password), "");
					if (!foundPassword && password != null
					&& password.length() > 0)
						params.add(new WebServiceUtil.NameValuePair(
						"password", password));
				}
			}
			String pmUserExResXRefId = "";
			// When the caller passed isForWidget, the id comes from the widget's own preference
			// key instead of the main one.
			if (!foundForWidget) {
				pmUserExResXRefId = prefs.getString(ctx
				.getString(R.string.pref_key_pmuserexresxrefid), "");
			} else {
				pmUserExResXRefId = prefs.getString(ctx
				.getString(R.string.pref_key_pmuserexresxrefid_widget), "");
			}
			if (!foundPmUserExResXRefId && pmUserExResXRefId != null
			&& pmUserExResXRefId.length() > 0) {
				params.add(new NameValuePair("pmuserexresxrefid",
				pmUserExResXRefId));
			}
			// Guarantor fields are only possible when the context is an Activity. All three need a
			// student-guarantor profile and a stored guarantor resident. For example, a guarantor
			// with person 7 and property 3 adds IsGuarantor=1, FlexPersonHmy=7 and FlexPropId=3.
			if (ctx instanceof Activity) {
				Activity activity = (Activity) ctx;
				ResidentProfile profile = Common.getResidentProfile(activity);
				GuarantorResident gr = Common.getGuarantorResident(activity);
				if (profile.isStudentGuarantor() && gr != null) {
					if (!foundIsGuarantor) {
						params.add(new NameValuePair("IsGuarantor", "1"));
					}
					if (!foundFlexPersonHmy) {
						params.add(new NameValuePair("FlexPersonHmy", Long
						.toString(gr.getExtHmyPerson())));
					}
					if (!foundFlexPropId) {
						params.add(new NameValuePair("FlexPropId", Long
						.toString(gr.getPropertyId())));
					}
				}
			}
		}
		return params;
	}

	/**
	 * Returns an empty string for a null context; otherwise it looks up the country stored for
	 * this context and posts to that country's server.
	 */
	public String httpPost(Context ctx, List<NameValuePair> params)
	throws Exception {
		if (ctx == null) {
			return "";
		}
		Common.WebServiceServerCountry country = Common.getCountry(ctx);
		return httpPost(ctx, country, params);
	}

	/**
	 * Resolves the server URL for the given country through Common, then posts.
	 */
	public String httpPost(Context ctx, Common.WebServiceServerCountry country,
	List<NameValuePair> params) throws Exception {
		String url = Common.getWebServiceServerUrl(ctx, country);
		return httpPost(ctx, url, params);
	}

	/**
	 * Posts with device and white-label fields added.
	 */
	public String httpPost(Context ctx, String url, List<NameValuePair> params)
	throws Exception {
		return httpPost(ctx, url, params, true);
	}

	/**
	 * Sends params as a form-encoded POST to url and returns the whole reply body, one "\n" after
	 * each line, or "" when the body stream is null. Network failures are rethrown as exceptions
	 * carrying localized messages. Entries are appended to the caller's own list, not a copy.
	 */
	public String httpPost(Context ctx, String url,
	List<NameValuePair> params, boolean addDeviceInfo) throws Exception {
		String response = "";
		if (ctx == null) {
			return "";
		}
		// Saved before any network work, so a later retryRequest can resend exactly this call.
		mContext = ctx;
		mWebServiceUrl = url;
		mParams = params;
		mIncludeDeviceInfo = addDeviceInfo;
		Common.setUserActiveTime(ctx);
		// When there is no active network, the method throws at once and never opens a connection.
		if (!hasNetworkConnectivity(ctx)) {
			throw new RentCafeResidentException(ctx
			.getString(R.string.system_no_internet));
		}
		HttpURLConnection urlConnection =null;
		HttpsURLConnection urlConnection1 = null;
        InputStream in = null;
		boolean companyIdSpecified = false;
		boolean propertyIdSpecified = false;
		boolean portfolioIdSpecified = false;
		boolean appNameSpecified = false;
		// Records which routing fields the caller supplied, ignoring case, so the white-label
		// defaults below never override them.
		for (NameValuePair param : params) {
			if (param.getName().compareToIgnoreCase("CompanyId") == 0) {
				companyIdSpecified = true;
			}
			if (param.getName().compareToIgnoreCase("WhiteLabelPropertyId") == 0) {
				propertyIdSpecified = true;
			}
			if (param.getName().compareToIgnoreCase("PortfolioId") == 0) {
				portfolioIdSpecified = true;
			}
			if (param.getName().compareToIgnoreCase("AppName") == 0) {
				appNameSpecified = true;
			}
		}
		// With no company id given, a positive white-label company is sent, and a positive
		// portfolio only together with it. WhiteLabelPropertyId is sent only when no company id is
		// present either way. For example, company 0 and property 12 send WhiteLabelPropertyId=12
		// and AppName, but no CompanyId.
		if (addDeviceInfo) {
			if (!companyIdSpecified) {
				if (Common.getWhiteLabelCompany() > 0) {
					companyIdSpecified = true;
					params.add(new NameValuePair("CompanyId", Integer
					.toString(Common.getWhiteLabelCompany())));
					if (!portfolioIdSpecified
					&& Common.getWhiteLabelPortfolio() > 0) {
						params.add(new NameValuePair("PortfolioId",
						Integer.toString(Common.getWhiteLabelPortfolio())));
					}
				}
			}
			if (!companyIdSpecified && !propertyIdSpecified) {
				if (Common.getWhiteLabelProperty() > 0) {
					params.add(new NameValuePair("WhiteLabelPropertyId",
					Integer.toString(Common.getWhiteLabelProperty())));
				}
			}
			if (!appNameSpecified) {
				if (Common.getWhiteLabelCompany() > 0
				|| Common.getWhiteLabelProperty() > 0) {
					params.add(new NameValuePair("AppName", ctx
					.getString(R.string.pref_key)));
				}
			}
			// The four device fields are always appended when the flag is set, with no check for
			// existing names.
			params.add(new NameValuePair("devicemodel", Build.MODEL));
			params.add(new NameValuePair("systemname", "Android OS"));
			params.add(new NameValuePair("systemversion",
			Build.VERSION.RELEASE));
			params.add(new NameValuePair("version", Common.getVersionName(ctx)));
		}
		// Names go out as they are and values are URL-encoded in UTF-8, joined with "&". For
		// example, value "a b&c" becomes "a+b%26c". If encoding throws, for instance on a null
		// value, the separator, name and "=" are already written, so the pair is sent as "name=".
		StringBuilder paramsText = new StringBuilder();
		for (NameValuePair param : params) {
			try {
				paramsText.append((paramsText.length() == 0) ? "" : "&");
				paramsText.append(param.getName());
				paramsText.append("=");
				paramsText.append(URLEncoder.encode(param.getValue(),
				"UTF-8"));
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        try {
			// The scheme prefix decides which connection type is opened and configured below. The
			// match is case-sensitive, so only a lowercase "https:" takes the HTTPS branch.
			if (url.startsWith("https:")) {
                URL urii=new URL(url);
                urlConnection1 = (HttpsURLConnection) urii.openConnection();
            } else {
                URL urii=new URL(url);
                urlConnection = (HttpURLConnection) urii.openConnection();
			}
			// These values are milliseconds, so 120000 is two minutes and 180000 is three minutes.
			// The plain-HTTP branch below always uses the two-minute values, whatever Common.IS_QA
			// says.
			int readTimeOutSeconds = 120000;
			int connectionTimeOutSeconds = 120000;
			int readTimeOutSecondsQA = 180000;
			int connectionTimeOutSecondsQA = 180000;
            if (url.startsWith("https:")){
                urlConnection1.setReadTimeout(Common.IS_QA ? readTimeOutSecondsQA: readTimeOutSeconds );
                urlConnection1.setConnectTimeout(Common.IS_QA ? connectionTimeOutSecondsQA: connectionTimeOutSeconds);
                urlConnection1.setRequestMethod("POST");
                urlConnection1.setRequestProperty("Cache-Control", "no-cache");
                urlConnection1.setRequestProperty("Cookie", "");
                urlConnection1.setDoInput(true);
                urlConnection1.setDoOutput(true);
                urlConnection1.setUseCaches(false);
                urlConnection1.setDefaultUseCaches(false);
                // The body must be written and its stream closed before getInputStream, which
                // sends the request and waits for the reply status.
                OutputStream outputStream = urlConnection1.getOutputStream();
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
                    outputStream, StandardCharsets.UTF_8));
                
                bw.write(paramsText.toString()); // 写入POST参数
                bw.flush();
                bw.close();
                outputStream.close();
                in = urlConnection1.getInputStream();
            } else {
                // Same setup as the HTTPS branch, except for the fixed timeouts.
                urlConnection.setReadTimeout(readTimeOutSeconds);
                urlConnection.setConnectTimeout(connectionTimeOutSeconds);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Cache-Control", "no-cache");
                urlConnection.setRequestProperty("Cookie", "");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);
                urlConnection.setDefaultUseCaches(false);
                OutputStream outputStream = urlConnection.getOutputStream();
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
                    outputStream, StandardCharsets.UTF_8));
                
                bw.write(paramsText.toString()); // 写入POST参数
                bw.flush();
                bw.close();
                outputStream.close();
                in = urlConnection.getInputStream();
            }
			// InputStreamReader here has no charset argument, so the reply is decoded with the
			// platform default charset.
			if (in != null) {
				BufferedReader reader = new BufferedReader(
				new InputStreamReader(in));
				StringBuilder builder = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					builder.append(line).append("\n");
					
				}
				reader.close();
				response = builder.toString();
			}
        }
        catch (ConnectException e) {
            // Subclasses are caught before their parents as Java requires: ConnectException before
            // SocketException, SSLHandshakeException before SSLException, and
            // SocketTimeoutException before InterruptedIOException. Only the not-found and timeout
            // branches also set mErrorCode.
            throw new RentCafeResidentException(ctx
					.getString(R.string.system_connection_error));
		} catch (FileNotFoundException e) {
			// HttpURLConnection.getInputStream throws FileNotFoundException for a 404 or 410 reply
			// status.
			mErrorCode = Common.WebServiceErrorCode.CONNECTION_ERROR_TIMED_OUT;
			throw new RentCafeResidentException(ctx
			.getString(R.string.system_connection_error));
		} catch (UnknownHostException e) {
			throw new RentCafeResidentException(ctx
			.getString(R.string.system_no_internet));
		} catch (SocketException e) {
			throw new RentCafeResidentException(ctx
			.getString(R.string.system_connection_error));
		} catch (SSLHandshakeException e) {
			throw new RentCafeResidentException(ctx
			.getString(R.string.system_connection_error));
		} catch (SSLException e) {
			throw new RentCafeResidentException(ctx
			.getString(R.string.system_connection_error));
		} catch (SocketTimeoutException e) {
			mErrorCode = Common.WebServiceErrorCode.CONNECTION_ERROR_TIMED_OUT;
			throw new RentCafeResidentException(
			ctx.getString(R.string.system_connection_timeout));
		} catch (InterruptedIOException e) {
				e.printStackTrace();
				throw new RentCafeResidentException(ctx
				.getString(R.string.system_connection_error));
			
		} catch (IllegalStateException e) {
			Common.logException(e);
			throw new RentCafeResidentException(ctx
			.getString(R.string.system_connection_error));
		} catch (OutOfMemoryError e) {
			// Errors from running out of memory pass through unlogged. Other exceptions below are
			// logged and rethrown unchanged, not wrapped.
			throw e;
		} catch (Exception e) {
			Common.logException(e);
			throw e;
		} catch (Throwable e) {
			Common.logException(e);
			throw e;
		}
		finally{
            // Runs on success and on failure: it closes the reply stream and disconnects whichever
            // connection was opened.
            if(in !=null){
                try {
                    in.close();
                }
                catch(Exception e) {
                    Common.logException(e);
                }
            }
            
            if(urlConnection1!=null){
                urlConnection1.disconnect();
            }
            if(urlConnection != null){
                urlConnection.disconnect();
            }
            
        }
		// Scan for '&' characters that do not start a known XML entity
		if (response.contains("&")) {
			int pos = response.indexOf("&");
			while (pos >= 0) {
				String sub = "";
				if (pos < response.length()) {
					sub = response.substring(pos + 1);
				}
				if (sub.startsWith("quot") || sub.startsWith("apos")
				|| sub.startsWith("lt") || sub.startsWith("gt")
				|| sub.startsWith("amp")) {
				} else {
					break;
				}
				pos++;
				pos = response.indexOf("&", pos);
			}
		}
        
		return response;
	}

	/**
	 * A null or blank message is ignored, so an earlier message stays in place; otherwise it is
	 * stored trimmed.
	 */
	public void setErrorMessage(String errorMessage) {
		if (errorMessage != null) {
			if (errorMessage.trim().length() > 0) {
				mErrorMessage = errorMessage.trim();
			}
		}
	}

	/**
	 * Never returns null; a null field comes back as "".
	 */
	public String getErrorMessage() {
		String error = mErrorMessage;
		if (error != null) {
			error = error.trim();
		} else {
			error = "";
		}
		return error;
	}

	public void setErrorCode(Common.WebServiceErrorCode errorCode) {
		mErrorCode = errorCode;
	}

	/**
	 * Never returns null; a null field comes back as OK.
	 */
	public Common.WebServiceErrorCode getErrorCode() {
		Common.WebServiceErrorCode code = mErrorCode;
		if (code == null) {
			code = Common.WebServiceErrorCode.OK;
		}
		return code;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
	Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	throws SAXException {
		super.endElement(uri, localName, qName);
		// All text collected since the previous closing tag becomes this element's value, trimmed.
		mCurrentValue = mBuilder.toString().trim();
		mBuilder = new StringBuilder();
		if (localName.equalsIgnoreCase("Error")) {
			try {
				// URL decoding turns "+" into a space, so "Bad+login" becomes "Bad login". The
				// literal "<br \>" and the two characters backslash-n each become a newline before
				// translation.
				mErrorMessage = URLDecoder.decode(mCurrentValue, "UTF-8");
				mErrorMessage = mErrorMessage.replace("<br \\>", "\n");
				mErrorMessage = mErrorMessage.replace("\\n", "\n");
				mErrorMessage = Translator.translateErrorMessage(mContext, mErrorMessage);
			} catch (UnsupportedEncodingException e) {
				Common.logException(e);
			}
		} else if (localName.equalsIgnoreCase("ErrorCode")) {
			try {
				// An unknown or empty code maps to OK. A failure, such as a null value, is logged
				// and leaves the previous code.
				mErrorCode = getErrorCode(mCurrentValue);
			} catch (Exception e) {
				Common.logException(e);
			}
			// An expired token (701) is renewed and the request resent with the new token. The
			// shared counter lets at most three renewals happen across all instances. After that,
			// or if renewal throws, the token is cleared and the request resent with the password.
			if (mErrorCode == Common.WebServiceErrorCode.TOKEN_ERROR_EXPIRED) {
				if (Common.ACCESS_TOKEN_RETRY_COUNT < 3) {
					try {
						Common.ACCESS_TOKEN_RETRY_COUNT++;
						AccessTokenGetWs ws = new AccessTokenGetWs();
						ws.getAccessToken(mContext);
						Common.ACCESS_TOKEN = ws.getToken();
						retryRequest(false);
					} catch (Exception e) {
						Common.ACCESS_TOKEN = "";
						retryRequest(true);
					}
				} else {
					Common.ACCESS_TOKEN = "";
					retryRequest(true);
				}
			} else if (mErrorCode == Common.WebServiceErrorCode.TOKEN_ERROR_GENERAL
			|| mErrorCode == Common.WebServiceErrorCode.TOKEN_ERROR_INVALID) {
				// An invalid or general token error (700 or 702) gets no renewal: the token is
				// cleared and the request resent with the stored password.
				Common.ACCESS_TOKEN = "";
				retryRequest(true);
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may deliver one element's text in several chunks, so each chunk is appended until
		// endElement takes the whole value.
		for (int i = start; i < start + length; i++) {
			mBuilder.append(ch[i]);
		}
	}

	/**
	 * Resends the recorded request, then parses its reply with this handler. Error and ErrorCode
	 * in the new reply overwrite the fields, and a token error there can lead to another retry.
	 * Any failure is printed and swallowed.
	 */
	private void retryRequest(boolean removeAccessToken) {
		try {
			if (removeAccessToken) {
				// Drops every "accessToken" entry (the match is case-sensitive here, unlike
				// elsewhere) and adds the stored password if one is set.
				List<NameValuePair> newParams = new ArrayList<NameValuePair>();
				for (NameValuePair param : mParams) {
					if (param.getName().compareTo("accessToken") != 0) {
						newParams.add(param);
					}
				}
				String preferenceName = mContext.getString(R.string.pref_key);
				SharedPreferences prefs = mContext.getSharedPreferences(
				preferenceName, Context.MODE_PRIVATE);
				String password = prefs.getString(mContext
				.getString(R.string.pref_key_password), "");
				if (password != null && password.length() > 0) {
					newParams.add(new NameValuePair("password", password));
				}
				mParams = newParams;
			} else {
				// the request goes again with the new token in place of the expired one
				for (int i = 0; i < mParams.size(); i++) {
					if (mParams.get(i).getName().compareTo("accessToken") == 0) {
						mParams.set(i, new NameValuePair("accessToken", Common.ACCESS_TOKEN));
					}
				}
			}
			String response = httpPost(mContext, mWebServiceUrl, mParams,
			mIncludeDeviceInfo);
			if (response.length() > 0) {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// endElement matches on localName, which a SAX parser reliably fills in only when
				// it is namespace-aware.
				factory.setNamespaceAware(true);
				InputSource is2 = new InputSource(new StringReader(response));
				factory.newSAXParser().parse(is2, this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when an active network exists and is connected or connecting; getActiveNetworkInfo
	 * returns null when there is none.
	 */
	public static boolean hasNetworkConnectivity(Context ctx) {
		ConnectivityManager connMgr = (ConnectivityManager) ctx
		.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connMgr.getActiveNetworkInfo();
		return (info != null && info.isConnectedOrConnecting());
	}

	/**
	 * Maps the exact numeric text to an error code, so "701" gives TOKEN_ERROR_EXPIRED. Any other
	 * string, including "", gives OK, and a null value throws.
	 */
	private static Common.WebServiceErrorCode getErrorCode(String value) {
		Common.WebServiceErrorCode errorCode = Common.WebServiceErrorCode.OK;
		if (value.compareTo("100") == 0) {
			errorCode = Common.WebServiceErrorCode.LOGIN_ERROR;
		} else if (value.compareTo("200") == 0) {
			errorCode = Common.WebServiceErrorCode.TIMEOUT_ERROR;
		} else if (value.compareTo("300") == 0) {
			errorCode = Common.WebServiceErrorCode.APPLICATION_ERROR;
		} else if (value.compareTo("400") == 0) {
			errorCode = Common.WebServiceErrorCode.VALIDATION_ERROR;
		} else if (value.compareTo("500") == 0) {
			errorCode = Common.WebServiceErrorCode.INVALID_PARAMETER;
		} else if (value.compareTo("600") == 0) {
			errorCode = Common.WebServiceErrorCode.PERMISSION_ERROR;
		} else if (value.compareTo("700") == 0) {
			errorCode = Common.WebServiceErrorCode.TOKEN_ERROR_INVALID;
		} else if (value.compareTo("701") == 0) {
			errorCode = Common.WebServiceErrorCode.TOKEN_ERROR_EXPIRED;
		} else if (value.compareTo("702") == 0) {
			errorCode = Common.WebServiceErrorCode.TOKEN_ERROR_GENERAL;
		}
		return errorCode;
	}

	/**
	 * Immutable name and value sent as one form field.
	 */
	public static class NameValuePair {
		private final String mName;
		private final String mValue;

		public String getName() {
			return mName;
		}

		public String getValue() {
			return mValue;
		}

		public NameValuePair(String name, String value) {
			mName = name;
			mValue = value;
		}
	}

	private static boolean validatePinning(X509TrustManagerExtensions trustManagerExt,
	javax.net.ssl.HttpsURLConnection conn, Context ctx) {

		try {
			List<X509Certificate> trustedChain = trustedChain(trustManagerExt, conn);
			String firstCPK = null;
			MessageDigest encoder = MessageDigest.getInstance("SHA-256");
			for (X509Certificate cert : trustedChain) {
				byte[] rawCertPublicKey = cert.getPublicKey().getEncoded();
				encoder.update(rawCertPublicKey, 0, rawCertPublicKey.length);
				String pkBase64 = Base64.encodeToString(encoder.digest(), Base64.NO_WRAP);
				if (firstCPK == null) {
					firstCPK = pkBase64;
				}
				if (Common.getCertPKHash(ctx).contains(pkBase64)) {
					Common.addCertPK(firstCPK);
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	private static List<X509Certificate> trustedChain(X509TrustManagerExtensions trustManagerExt,
	javax.net.ssl.HttpsURLConnection conn) throws SSLException {
		Certificate[] serverCerts = conn.getServerCertificates();
		X509Certificate[] untrustedCerts = Arrays.copyOf(serverCerts, serverCerts.length, X509Certificate[].class);
		String host = conn.getURL().getHost();
		try {
			return trustManagerExt.checkServerTrusted(untrustedCerts, "RSA", host);
		} catch (CertificateException e) {
			throw new SSLException(e);
		}
	}
	
}
