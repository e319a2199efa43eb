/*
 * Sends a POST through a caller-supplied HttpClient and returns the response together with its
 * body read as UTF-8 text. The two postRequest overloads differ only in how the fields are
 * encoded, and both use execute to send the request and read the reply.
 */
package url.handlers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Posts form fields, or a multipart body when files come along, and reads the reply as a string.
 */
public class HttpRequest {

	public static HttpData postRequest(HttpClient client, String url, Map postData) throws IOException {
		List<NameValuePair> fields = new ArrayList<NameValuePair>();
		Iterator itr = postData.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry field = (Map.Entry) itr.next();
			// Each value goes through String.valueOf, so a null value is sent as the text "null";
			// the key's toString is the field name.
			fields.add(new BasicNameValuePair(field.getKey().toString(), String.valueOf(field.getValue())));
		}
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(fields, "UTF-8"));
		return execute(client, post);
	}

	public static HttpData postRequest(HttpClient client, String url, Map postData, Map postDataFiles) throws IOException {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		Iterator itr = postData.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry field = (Map.Entry) itr.next();
			builder.addTextBody(field.getKey().toString(), String.valueOf(field.getValue()), ContentType.create("text/plain", "UTF-8"));
		}
		itr = postDataFiles.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry file = (Map.Entry) itr.next();
			// Every value in postDataFiles must be a File, or the cast throws ClassCastException.
			builder.addBinaryBody(file.getKey().toString(), (File) file.getValue());
		}
		HttpPost post = new HttpPost(url);
		post.setEntity(builder.build());
		return execute(client, post);
	}

	private static HttpData execute(HttpClient client, HttpPost post) throws IOException {
		HttpData httpData = new HttpData();
		// The client is not shut down here, so its lifetime stays with the caller, and any
		// IOException from the send or the read reaches the caller.
		httpData.response = client.execute(post);
		httpData.data = EntityUtils.toString(httpData.response.getEntity(), "UTF-8");
		return httpData;
	}
}
