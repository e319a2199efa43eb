/*
 * Pairs an HTTP response with its body text as two public fields.
 */
package url.handlers;

import org.apache.http.HttpResponse;

public class HttpData {

	public HttpResponse response;
	public String data;
}
