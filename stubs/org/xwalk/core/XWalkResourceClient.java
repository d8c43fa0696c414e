// Stand-in for Crosswalk's XWalkResourceClient: link routing, called by the XWalkView stand-in.
package org.xwalk.core;

public class XWalkResourceClient {

    public XWalkResourceClient(XWalkView view) {
    }

    public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
        return false;
    }
}
