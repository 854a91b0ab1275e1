/*
 * Sends a bulletin board post, with its message, optional category and photos, to the service as a
 * SaveBulletinBoardPost request, then parses any non-empty reply with this object as the SAX
 * handler. This class overrides no SAX callbacks, so that parse relies on the handler methods it
 * inherits.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.BulletinBoardPost;
import com.evremex.systems.rentcafe.resident.adcp.classes.Photo;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class BulletinBoardPostSetWs extends WebServiceUtil {
	public BulletinBoardPostSetWs() {}
	
	public void setBulletinBoardPost(Activity activity, BulletinBoardPost post) throws Exception
	{
		List<NameValuePair> mParameters = new ArrayList<NameValuePair>();
		
		mParameters.add(new NameValuePair("requestType", "SaveBulletinBoardPost"));
		mParameters.add(new NameValuePair("PostId", Integer.toString(post.getPostId())));
		mParameters.add(new NameValuePair("PostMessage", post.getMessage()));
		// This count must match the number of numbered image parameter groups added below.
		mParameters.add(new NameValuePair("PostImageCount", Integer.toString(post.getPhotos().size())));
		
		if (post.getCategoryId() != null) {
			// A null or empty category id is left out rather than sent blank.
			if (post.getCategoryId().length() > 0) {
				mParameters.add(new NameValuePair("PostCategoryId", post.getCategoryId()));
			}
		}
		
		// Image parameters are numbered from 1
		for (int i = 0; i < post.getPhotos().size(); i++) {
			Photo photo = post.getPhotos().get(i);
			
			// E.g. two photos give PostImageFileName1, PostImageFileData1,
			// PostImageFileExtension1, then the same three names ending in 2; the extension is
			// always .jpg.
			mParameters.add(new NameValuePair("PostImageFileName" + (i + 1), photo.getPhotoFileName()));
			mParameters.add(new NameValuePair("PostImageFileData" + (i + 1), photo.getEncodedPhotoString()));
			mParameters.add(new NameValuePair("PostImageFileExtension" + (i + 1), ".jpg"));
		}
		
		mParameters = WebServiceUtil.setUsernamePassword(activity, mParameters);
		
		String s = httpPost(activity, mParameters);
		
		if (s.length() > 0) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			
			SAXParser sp = spf.newSAXParser();
			InputSource is = new InputSource(new StringReader(s));
			
			sp.parse(is, BulletinBoardPostSetWs.this);
		}
	}
}
