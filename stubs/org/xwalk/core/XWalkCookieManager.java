// Stand-in for Crosswalk's XWalkCookieManager: hands on to android.webkit.CookieManager.
package org.xwalk.core;

import android.webkit.CookieManager;

public class XWalkCookieManager {

    public String getCookie(String url) {
        return CookieManager.getInstance().getCookie(url);
    }

    public void removeSessionCookie() {
        CookieManager.getInstance().removeSessionCookies(null);
    }
}
