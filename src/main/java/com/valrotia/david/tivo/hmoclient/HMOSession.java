package com.valrotia.david.tivo.hmoclient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * A session with the HMO server of one TiVo: its base URL (protocol://host:port), against which
 * every TiVoConnect query and every relative link of the session is resolved. The credentials
 * (user "tivo", the media access key) are those of the default java.net.Authenticator; over https
 * the session's own socket factory and host check take the box's certificate.
 */
public class HMOSession
{
	private final URL baseURL;
	private final SSLSocketFactory socketFactory;
	private final HostnameVerifier hostnameVerifier;

	public HMOSession(URL baseURL, SSLSocketFactory socketFactory, HostnameVerifier hostnameVerifier)
	{
		this.baseURL = baseURL;
		this.socketFactory = socketFactory;
		this.hostnameVerifier = hostnameVerifier;
	}

	public URL getBaseURL()
	{
		return baseURL;
	}

	InputStream openStream(URL url) throws IOException
	{
		URLConnection connection = url.openConnection();
		if (connection instanceof HttpsURLConnection)
		{
			((HttpsURLConnection)connection).setSSLSocketFactory(socketFactory);
			((HttpsURLConnection)connection).setHostnameVerifier(hostnameVerifier);
		}
		return connection.getInputStream();
	}
}
