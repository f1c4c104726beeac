package com.cysano.lbitour;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP requests for the background tasks. The reply body is returned as sent; a status
 * that is not 2xx is an IOException.
 */
public class HttpHelper
{
	public static String get(String url) throws IOException
	{
		return request(url, null);
	}

	/**
	 * Sends the URL's query as a form body to the URL without it.
	 */
	public static String post(String url) throws IOException
	{
		int ix = url.indexOf('?');
		if (ix < 0)
			return request(url, "");
		return request(url.substring(0, ix), url.substring(ix + 1));
	}

	private static String request(String url, String form) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			if (form != null)
			{
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				os.write(form.getBytes("UTF-8"));
				os.close();
			}
			int status = conn.getResponseCode();
			if (status < 200 || status > 299)
				throw new IOException("HTTP " + status + " " + conn.getResponseMessage());
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = is.read(buf)) != -1)
				body.write(buf, 0, n);
			is.close();
			return body.toString("UTF-8");
		}
		finally
		{
			conn.disconnect();
		}
	}
}
