/*
 * Sends a GET with a new HttpClient, parses the UTF-8 body, and always shuts down the client's
 * connections before returning.
 */
package url.handlers;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Fetches a URL and parses its body as one JSON object. Any failure gives an empty object, never
 * null, so callers only meet missing keys.
 */
public class JsonHandler {

	public JSONObject getHttpJson(String url) {
		JSONObject json = new JSONObject();
		HttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(new HttpGet(url));
			// A body that is not a JSON object, such as a JSON array, throws JSONException and
			// leaves json as the empty object.
			json = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
		} catch (Exception e) {
			Log.e("JsonHandler", "Error while reading " + url, e);
		} finally {
			client.getConnectionManager().shutdown();
		}
		return json;
	}
}
