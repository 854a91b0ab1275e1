/*
 * Posts the message under a SendFeedback request with the stored credentials attached. The reply
 * is discarded, so the caller learns of a failure only through an exception.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the user's feedback message.
 */
public class FeedbackSendWs extends WebServiceUtil {

    public FeedbackSendWs() {
    }

    public void sendFeedback(final Activity activity, final String message) throws Exception {
        final List<NameValuePair> data = new ArrayList<>();
        data.add(new NameValuePair("requestType", "SendFeedback"));
        data.add(new NameValuePair("FeedbackMessage", message));
        httpPost(activity, WebServiceUtil.setUsernamePassword(activity, data));
    }
}
