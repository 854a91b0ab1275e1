/*
 * Drives a WebView by running JavaScript in its page: it fills and submits a sign-in form with
 * credentials read from the app's private shared preferences, and auto-clicks a resident selection
 * button. One eagerly created instance is shared through getInstance and holds no state. Both
 * actions go through doJavascript, which picks the injection route by API level, and stored values
 * pass through escapeForJsString before being placed in quoted script literals.
 */
package com.evremex.systems.rentcafe.resident.adcp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.WebView;

import com.evremex.systems.rentcafe.resident.adcp.R;

public class JavascriptInjector {
    private static JavascriptInjector mInstance = new JavascriptInjector();

    public static JavascriptInjector getInstance() {
        return mInstance;
    }

    private JavascriptInjector() {

    }

    public void doJavascript(WebView wv, String javascript) {
        // API 20 and later use evaluateJavascript with no result callback; older versions run the
        // script as a javascript: URL.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            wv.evaluateJavascript(javascript, null);
        } else {
            wv.loadUrl("javascript:" + javascript);
        }
    }

    public void doLogin(WebView wv) {
        Context ctx = wv.getContext();
        SharedPreferences sp = ctx.getSharedPreferences(ctx.getString(R.string.pref_key), Context.MODE_PRIVATE);

        StringBuilder sb = new StringBuilder();
        // Missing preference keys give empty strings. The page must contain elements with ids
        // Username, Password and SignIn; if one is absent, getElementById returns null and the
        // script stops at that statement.
        sb.append(String.format("document.getElementById('Username').value = '%s';", escapeForJsString(sp.getString(ctx.getString(R.string.pref_key_username), ""))));
        sb.append(String.format("document.getElementById('Password').value = '%s';", escapeForJsString(sp.getString(ctx.getString(R.string.pref_key_password), ""))));
        sb.append("document.getElementById('SignIn').click();");
        doJavascript(wv, sb.toString());
    }

    public void doResidentSelect(WebView wv, int selectedUser) {
        // The check reruns every 200 ms, so the button is clicked once it appears even if the page
        // is still loading; every tick that finds it clicks it. Example: selectedUser 2 targets id
        // SelectResidentButton2.
        String sb = String.format("function checkBtn(){var ele = document.getElementById('%s'); if (ele != null) ele.click();}window.setInterval(checkBtn,200);", "SelectResidentButton" + selectedUser);
        doJavascript(wv, sb);
    }

    // escapes a value so it can be placed inside a single-quoted JavaScript string literal
    private static String escapeForJsString(final String value) {
        if (value == null) return "";
        StringBuilder sb = new StringBuilder();
        // Characters are handled one at a time, so escaping one character cannot affect another.
        // Example: O'Brien becomes O\'Brien; U+2028 and U+2029 are escaped because they end a
        // string literal in older JavaScript.
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case 0x2028:
                    sb.append("\\u2028");
                    break;
                case 0x2029:
                    sb.append("\\u2029");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }
}
