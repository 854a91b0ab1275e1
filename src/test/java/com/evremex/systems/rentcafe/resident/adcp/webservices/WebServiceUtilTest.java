/*
 * Checks WebServiceUtil on its own under Robolectric, in two roles. The first is how
 * setUsernamePassword adds sign-in fields to a call's parameters from saved preferences and
 * Common.ACCESS_TOKEN. The second is how, used as a SAX handler, it reads an error answer into a
 * message and an error-code kind. The credentials helper runs the real method and turns its output
 * into a map, failing on any name returned twice, so each credentials test also checks for
 * duplicated fields. tearDown clears the static token because one test sets it while the others
 * expect a password.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

@RunWith(RobolectricTestRunner.class)
public class WebServiceUtilTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Common.ACCESS_TOKEN = "";
    }

    /**
     * Saves both sign-in pairs at once, username/password and phone/code, so only the flag decides
     * which pair a test should see. It also stores two resident ids so the widget case can be told
     * apart.
     */
    private void savePreferences(final boolean usingVerificationCode) {
        mContext.getSharedPreferences(mContext.getString(R.string.pref_key), Context.MODE_PRIVATE).edit()
                .putBoolean(mContext.getString(R.string.pref_key_is_using_verification_code), usingVerificationCode)
                .putString(mContext.getString(R.string.pref_key_username), "jane@example.com")
                .putString(mContext.getString(R.string.pref_key_password), "secret")
                .putString(mContext.getString(R.string.pref_key_phone_number), "5550100")
                .putString(mContext.getString(R.string.pref_key_verification_code), "123456")
                .putString(mContext.getString(R.string.pref_key_pmuserexresxrefid), "XREF-1")
                .putString(mContext.getString(R.string.pref_key_pmuserexresxrefid_widget), "XREF-W")
                .commit();
    }

    private static Map<String, String> credentials(final Context context, final WebServiceUtil.NameValuePair... given) {
        // The given pairs are copied into an ArrayList because Arrays.asList is fixed-size, in
        // case the method adds to the list it is handed.
        List<WebServiceUtil.NameValuePair> params = new ArrayList<>(java.util.Arrays.asList(given));
        // LinkedHashMap keeps the returned order; the assertFalse below fails on a name that comes
        // back twice, such as a username that was both given and added.
        Map<String, String> result = new LinkedHashMap<>();
        for (WebServiceUtil.NameValuePair pair : WebServiceUtil.setUsernamePassword(context, params)) {
            assertFalse("added twice: " + pair.getName(), result.containsKey(pair.getName()));
            result.put(pair.getName(), pair.getValue());
        }
        return result;
    }

    @Test
    public void signedInCallsCarryTheSavedUserNamePasswordAndResident() {
        savePreferences(false);

        Map<String, String> params = credentials(mContext);
        assertEquals("jane@example.com", params.get("username"));
        assertEquals("secret", params.get("password"));
        assertEquals("XREF-1", params.get("pmuserexresxrefid"));

        // a field the call gives itself is kept, not added again
        assertEquals("other@example.com", credentials(mContext, new WebServiceUtil.NameValuePair("username", "other@example.com")).get("username"));
        // the widget signs in with its own resident
        assertEquals("XREF-W", credentials(mContext, new WebServiceUtil.NameValuePair("isForWidget", "1")).get("pmuserexresxrefid"));
    }

    @Test
    public void anAccessTokenTakesThePlaceOfThePassword() {
        savePreferences(false);
        // With a token set, the map must carry accessToken and no password; the username is not
        // checked here.
        Common.ACCESS_TOKEN = "token-1";

        Map<String, String> params = credentials(mContext);
        assertEquals("token-1", params.get("accessToken"));
        assertFalse(params.containsKey("password"));
    }

    @Test
    public void aVerificationCodeSignInCarriesThePhoneAndCodeInstead() {
        // true selects the phone/code pair: although a username and password are saved too,
        // neither may appear.
        savePreferences(true);

        Map<String, String> params = credentials(mContext);
        assertEquals("5550100", params.get("phoneNumber"));
        assertEquals("123456", params.get("verificationCode"));
        assertFalse(params.containsKey("username"));
        assertFalse(params.containsKey("password"));
    }

    @Test
    public void theServiceErrorCodesMapToTheirKinds() throws Exception {
        // Each code string is paired with the kind the parser should report; 999, a code outside
        // the listed errors, is expected to give OK.
        Map<String, Common.WebServiceErrorCode> codes = new LinkedHashMap<>();
        codes.put("100", Common.WebServiceErrorCode.LOGIN_ERROR);
        codes.put("200", Common.WebServiceErrorCode.TIMEOUT_ERROR);
        codes.put("300", Common.WebServiceErrorCode.APPLICATION_ERROR);
        codes.put("400", Common.WebServiceErrorCode.VALIDATION_ERROR);
        codes.put("500", Common.WebServiceErrorCode.INVALID_PARAMETER);
        codes.put("600", Common.WebServiceErrorCode.PERMISSION_ERROR);
        codes.put("999", Common.WebServiceErrorCode.OK);
        for (Map.Entry<String, Common.WebServiceErrorCode> code : codes.entrySet()) {
            // A new handler and parser for each code, so nothing read for one code can carry into
            // the next.
            WebServiceUtil ws = new WebServiceUtil();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            // The Error text is URL-encoded (%20), and the message assertion below expects it
            // decoded to a space.
            factory.newSAXParser().parse(new InputSource(new StringReader(
                    "<Response><Error>Something%20failed</Error><ErrorCode>" + code.getKey() + "</ErrorCode></Response>")), ws);
            // The code string is the assertion's message, so a failure names the code that mapped
            // wrongly.
            assertEquals(code.getKey(), code.getValue(), ws.getErrorCode());
            assertEquals("Something failed", ws.getErrorMessage());
        }
    }
}
