/*
 * Sends a form POST on a new thread and gives the parsed JSON reply to a callback twice: first on
 * that worker thread with async true, then on the main thread with async false, followed by
 * finished with the HTTP status. Any failure, including a reply that is neither a JSON array nor
 * an object, reaches receivedException and then finished on the main thread instead.
 */
package com.torritro.torritro;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Posts a form to a url on a background thread and hands the JSON reply to its callback twice:
 * first on that thread (async true), then on the main thread (async false). finished gets the
 * HTTP status, 0 when no reply came.
 */
public class Argonaut {

	public interface ArgonautCallback {
		public void receivedJSONObject(JSONObject response, boolean async);
		public void receivedJSONArray(JSONArray response, boolean async);
		public void receivedException(Exception e);
		public void finished(int status);
	}
	
	private ArgonautCallback callback;
	private int timeout;
	/**
	 * Bound to the main looper, so every runnable posted here runs on the UI thread, whichever
	 * thread built this object.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	
	public Argonaut(ArgonautCallback callback, int timeout)
	{
		this.callback = callback;
		this.timeout = timeout;
	}
	
	public void getJSONArray(final String url, final List<BasicNameValuePair> postValues)
	{
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				int status = 0;
				try
				{
					HttpParams params = new BasicHttpParams();
					// Both limits are in milliseconds, and HttpClient reads 0 as no limit.
					HttpConnectionParams.setConnectionTimeout(params, timeout);
					HttpConnectionParams.setSoTimeout(params, timeout);
					DefaultHttpClient client = new DefaultHttpClient(params);
					
					HttpPost post = new HttpPost(url);
					if(postValues != null)
						post.setEntity(new UrlEncodedFormEntity(postValues));
					
					HttpResponse response = client.execute(post);
					status = response.getStatusLine().getStatusCode();
					String body = EntityUtils.toString(response.getEntity());
					client.getConnectionManager().shutdown();
					
					// nextValue reads only the first value, so a plain string or number falls to
					// the exception below while status keeps the HTTP code.
					final Object reply = new JSONTokener(body).nextValue();
					if(reply instanceof JSONArray)
						callback.receivedJSONArray((JSONArray) reply, true);
					else if(reply instanceof JSONObject)
						callback.receivedJSONObject((JSONObject) reply, true);
					else
						throw new Exception("No JSON in reply, status " + status);
					
					final int fStatus = status;
					handler.post(new Runnable() {
						@Override
						public void run()
						{
							// Only an array or an object can reach here, since anything else threw
							// above.
							if(reply instanceof JSONArray)
								callback.receivedJSONArray((JSONArray) reply, false);
							else
								callback.receivedJSONObject((JSONObject) reply, false);
							callback.finished(fStatus);
						}
					});
				}
				catch(final Exception e)
				{
					// This is 0 when execute failed before any reply, and otherwise the reply's
					// code, such as 200 for a body that was not JSON.
					final int fStatus = status;
					handler.post(new Runnable() {
						@Override
						public void run()
						{
							callback.receivedException(e);
							callback.finished(fStatus);
						}
					});
				}
			}
		}).start();
	}
}
