/*
 * Sends one bulletin board comment to the server. setComment stores the comment, and
 * setBulletinBoardComment sends its post id and message as a SaveBulletinBoardComment request. Any
 * non-empty XML reply is then parsed with this object as the SAX handler. No handler methods are
 * overridden here, so the inherited WebServiceUtil handling processes the reply.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.BulletinBoardComment;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Class for posting BulletinBoardComment web service calls.
 */
public class BulletinBoardCommentSetWs extends WebServiceUtil {

    /**
     * A non-null default lets setBulletinBoardComment run even if setComment was never called.
     */
    private BulletinBoardComment mComment = new BulletinBoardComment();


    /**
     * Sets the comment to post.
     */
    public void setComment(BulletinBoardComment comment) {
        mComment = comment;
    }


    /**
     * Posts comment to server.
     */
    public void setBulletinBoardComment(Activity activity) throws Exception {

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new NameValuePair("requestType", "SaveBulletinBoardComment"));
        // The post id is sent as its decimal string.
        nameValuePairs.add(new NameValuePair("PostId", Long.toString(mComment.getPostId())));
        nameValuePairs.add(new NameValuePair("CommentMessage", mComment.getMessage()));

        String xmlResponse = httpPost(activity, WebServiceUtil.setUsernamePassword(activity, nameValuePairs));

        // An empty reply is not parsed.
        if (xmlResponse.length() > 0) {

            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            parser.parse(new InputSource(new StringReader(xmlResponse)), this);

        }

    }

}
