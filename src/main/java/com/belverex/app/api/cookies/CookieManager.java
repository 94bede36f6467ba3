package com.belverex.app.api.cookies;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CookieManager {
	
	/** The list of cookies. */
	public List<HttpCookie> cookies;

	/**
	 * Instantiates a new cookie manager.
	 */
	public CookieManager() {
		cookies = new ArrayList<HttpCookie>();
	}
	
	/**
	 * Fetch cookies.
	 *
	 * @param con the con
	 */
	public void fetchCookies(HttpURLConnection con) {
		// Cookies are captured only once: when any are already stored, this returns without
		// reading the response.
		if (cookies.size() > 0) {
			return;
		}
		Map<String, List<String>> responseMap = con.getHeaderFields();
		List<String> cookieList = responseMap.get("set-cookie");
		if (cookieList != null) {
			synchronized (cookies) {
				for (String cookieString : cookieList) {
					// Only headers with exactly three ';' parts are kept, e.g. "a=b; path=/;
					// HttpOnly" gives name "a", value "b", path "/"; an empty value stays empty, and a
					// second part without '=' gives no path.
					String cookieParts[] = cookieString.split(";");
					if (cookieParts.length == 3) {
						String nameVal[] = cookieParts[0].split("=", 2);
						String name = nameVal[0];
						String value = nameVal[1];
						String pathVal[] = cookieParts[1].split("=", 2);
						String path = pathVal.length > 1 ? pathVal[1] : null;
						
						HttpCookie cookie = new HttpCookie();
						cookie.setName(name);
						cookie.setValue(value);
						cookie.setPath(path);
						this.cookies.add(cookie);
					}
				}
			}
		}
	}
	
	/**
	 * Gets the cookies string for use in cookie request header.
	 *
	 * @return the cookies string
	 */
	public String getCookiesString() {
		synchronized (cookies) {
			StringBuilder cookieHeader = new StringBuilder();
			for (HttpCookie cookie : cookies) {
				// Every pair ends with ';', e.g. "a=b;c=d;".
				cookieHeader.append(cookie.getName() + "=" + cookie.getValue() + ";");
			}
			return cookieHeader.toString();
		}
	}

}
