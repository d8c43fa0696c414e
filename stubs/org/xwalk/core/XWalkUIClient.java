// Stand-in for Crosswalk's XWalkUIClient: page load callbacks, called by the XWalkView stand-in.
package org.xwalk.core;

public class XWalkUIClient {

    /**
     * Only FINISHED exists here; Crosswalk also reports FAILED and CANCELLED loads.
     */
    public enum LoadStatus { FINISHED }

    public XWalkUIClient(XWalkView view) {
    }

    public void onPageLoadStarted(XWalkView view, String url) {
    }

    public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
    }
}
