package com.valrotia.david.tivo.hmoclient;

import java.net.URL;

/**
 * A session with the HMO server of one TiVo: its base URL (protocol://host:port), against which
 * every TiVoConnect query and every relative link of the session is resolved. The credentials
 * (user "tivo", the media access key) are those of the default java.net.Authenticator.
 */
public class HMOSession
{
	private final URL baseURL;

	/**
	 * Every relative query and link of the session is resolved against this URL.
	 */
	public HMOSession(URL baseURL)
	{
		this.baseURL = baseURL;
	}

	public URL getBaseURL()
	{
		return baseURL;
	}
}
