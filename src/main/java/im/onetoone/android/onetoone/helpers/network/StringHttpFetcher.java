/*
 * Turns the byte responses of HttpFetcher's GET, POST and file-upload calls into Strings, one
 * method per call, for JsonHttpFetcher to parse.
 */
package im.onetoone.android.onetoone.helpers.network;

import java.io.IOException;
import java.net.URL;

public class StringHttpFetcher extends HttpFetcher
 {

	/**
	 * new String(byte[]) decodes with the platform default charset, which is UTF-8 on Android.
	 * Every method here decodes the same way.
	 */
	public String getUrlString(final URL a_url) throws IOException
	{
		return new String(getUrlBytes(a_url));
	}
	
	public String postUrlString(final URL a_url, final byte[] a_bytes) throws IOException
	{
		return new String(postUrlBytes(a_url, a_bytes));
	}

	public String postUrlFileString(final URL a_url, final byte[] a_bytes, final String a_fileName) throws IOException
	{
		return new String(postUrlFile(a_url, a_bytes, a_fileName));
	}
	
	public String postUrlFileString(final URL a_url, final String realFileName, final String a_fileName) throws IOException
	{
		return new String(postUrlFile(a_url, realFileName,a_fileName));	
	}
	
	public String postUrlFileString(final URL a_url, final byte[] a_bytes, final String a_fileName, UploadProgressListener progressListener) throws IOException
	{
		return new String(postUrlFile(a_url, a_bytes, a_fileName,progressListener));
	}
 }
