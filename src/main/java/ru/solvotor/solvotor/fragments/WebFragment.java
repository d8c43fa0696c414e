/*
 * Hosts a Crosswalk XWalkView that shows the server's web pages and decides which app activity
 * opens each link. onCreateView inflates the layout and calls initWebView. initWebView sets up the
 * user agent, a UI client that drives the load spinner and passes cookies to MainActivity, a
 * resource client that routes links, and a JavaScript bridge named "app", then loads the URL
 * stored in Status. Pages and activities share state only through Status: a routed link stores its
 * URL there before starting the next activity, whose own WebFragment loads it.
 */
package ru.solvotor.solvotor.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.chromium.base.ThreadUtils;
import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkCookieManager;
import org.xwalk.core.XWalkNavigationHistory;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

import ru.solvotor.solvotor.FullPageActivity;
import ru.solvotor.solvotor.MainActivity;
import ru.solvotor.solvotor.PageActivity;
import ru.solvotor.solvotor.R;
import ru.solvotor.solvotor.Status;

public class WebFragment extends Fragment {

    private static final String LOG_TAG = "shmlog";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    private Context context;
    XWalkView mXWalkView;

    ProgressBar progressTop;
    ProgressBar progressLoad;

    private View view;

    public WebFragment() {
    }

    public static WebFragment newInstance(String param1, String param2) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance survives activity recreation, so onCreate and the argument read run
        // only once per instance.
        this.setRetainInstance(true);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mXWalkView != null) {
            // The XWalkView belongs to the view hierarchy that is being torn down, and
            // onCreateView builds a new one each time.
            mXWalkView.onDestroy();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_web, container, false);

        // The host activity is used later for its application flags when deciding on remote
        // debugging.
        context = getActivity();

        progressTop = (ProgressBar) view.findViewById(R.id.progressTop);
        // Both bars start hidden. Page loads and the page's JavaScript show and hide them later.
        progressTop.setVisibility(View.GONE);

        progressLoad = (ProgressBar) view.findViewById(R.id.progressLoad);
        progressLoad.setVisibility(View.GONE);

        initWebView();

        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    public void initWebView() {
        mXWalkView = (XWalkView) view.findViewById(R.id.frXWalkView);
        // A fixed mobile Chrome user agent, so the server sees the same browser string on every
        // device.
        mXWalkView.setUserAgentString("Mozilla/5.0 (Linux) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/52.0.2743.116 Mobile Safari/537.36");
        // Remote debugging is on only when the app is built debuggable.
        XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING,
                (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        mXWalkView.setUIClient(new XWalkUIClient(mXWalkView) {
            @Override
            public void onPageLoadStarted(XWalkView view, String url) {
                progressLoad.setVisibility(View.VISIBLE);
                super.onPageLoadStarted(view, url);
            }

            @Override
            public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {

                // The host is matched by simple class name, so only MainActivity receives the
                // cookies for Status.base_url after each finished load.
                if (getActivity().getClass().getSimpleName().equals("MainActivity")) {
                    //here, i'm getting the cookies.
                    MainActivity activity = (MainActivity) getActivity();
                    XWalkCookieManager cookieManager = new XWalkCookieManager();
                    String cookiesStr = cookieManager.getCookie(Status.base_url);

                    activity.parseCookies(cookiesStr);
                }

                // A page that called holdLoadProgress keeps the spinner showing past the end of
                // the load.
                if (!Status.holdProgressLoad) progressLoad.setVisibility(View.GONE);
                super.onPageLoadStopped(view, url, status);
            }

        });

        mXWalkView.setResourceClient(new XWalkResourceClient(mXWalkView) {
            @Override
            public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
                // Returning true stops the view from loading the URL itself. Result becomes false
                // only for a same-origin URL that matches none of the rules, which then loads in
                // place.
                boolean result = true;
                Log.v("ContentValues", "URL: " + url);

                // Same-origin links without "yandex" are routed between activities. All others,
                // including same-origin ones containing "yandex", fall to the external-browser
                // branch.
                if (!url.contains("yandex") && isBaseUrl(url)) {

                    if (url.startsWith(Status.base_url + Status.path + "/map/") &&
                            !getActivity().getClass().getSimpleName().equals("MainActivity")) {
                        // A map link opened from any host other than MainActivity closes the
                        // current activity instead of loading.
                        getActivity().finish();
                    } else if (url.startsWith(Status.base_url + Status.path + "/inspection_certificate/") &&
                            !getActivity().getClass().getSimpleName().equals("PageActivity")) {
                        // goto_url must be set before startActivity, because the new
                        // PageActivity's fragment reads it when it initialises.
                        Status.setGoto_url(url);
                        Intent intent = new Intent(getActivity(), PageActivity.class);
                        startActivity(intent);
                    } else if (url.startsWith(Status.base_url + Status.path + "/preview_car_view/") &&
                            !getActivity().getClass().getSimpleName().equals("PageActivity")) {
                        Status.setGoto_url(url);
                        Intent intent = new Intent(getActivity(), PageActivity.class);
                        startActivity(intent);
                    } else if (url.startsWith(Status.base_url + Status.path + "/rates/") &&
                            !getActivity().getClass().getSimpleName().equals("PageActivity")) {
                        Status.setGoto_url(url);
                        Intent intent = new Intent(getActivity(), PageActivity.class);
                        startActivity(intent);
                    } else if (url.contains("?blank=") &&
                            !getActivity().getClass().getSimpleName().equals("PageActivity")) {
                        Status.setGoto_url(url);
                        Intent intent = new Intent(getActivity(), PageActivity.class);
                        startActivity(intent);
                    } else if (url.startsWith(Status.base_url + Status.path + "/register/") &&
                            !getActivity().getClass().getSimpleName().equals("FullPageActivity")) {
                        // A register or login link opened from PageActivity finishes that page
                        // first, so FullPageActivity takes its place.
                        if (getActivity().getClass().getSimpleName().equals("PageActivity")) {
                            getActivity().finish();
                        }
                        Status.setGoto_url(url);
                        Intent intent = new Intent(getActivity(), FullPageActivity.class);
                        startActivity(intent);
                    } else if (url.startsWith(Status.base_url + Status.path + "/login/") &&
                            !getActivity().getClass().getSimpleName().equals("FullPageActivity")) {
                        if (getActivity().getClass().getSimpleName().equals("PageActivity")) {
                            getActivity().finish();
                        }
                        Status.setGoto_url(url);
                        Intent intent = new Intent(getActivity(), FullPageActivity.class);
                        startActivity(intent);
                    } else if (url.startsWith(Status.base_url + Status.path + "/carsharing/") &&
                            getActivity().getClass().getSimpleName().equals("MainActivity")) {
                        Status.setGoto_url(url);
                        Intent intent = new Intent(getActivity(), PageActivity.class);
                        startActivity(intent);
                    } else result = false;
                } else {
                    // Only http and https links open in an external browser. Other schemes are
                    // neither loaded nor opened, since result stays true.
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    }
                }

                return result;
            }
        });

        // Page scripts reach the JsInterface methods through the global name "app".
        mXWalkView.addJavascriptInterface(new JsInterface(), "app");

        // Session cookies are cleared only for the first fragment in the process. Later fragments
        // keep the login cookies.
        if (!Status.clearCookies) {
            Status.clearCookies = true;
            XWalkCookieManager cookieManager = new XWalkCookieManager();
            cookieManager.removeSessionCookie();
        }
        // Loads whatever URL was last stored in Status, which the caller must set before the
        // fragment is created.
        mXWalkView.load(Status.getGoto_url(), null);
    }

    private static boolean isBaseUrl(String url) {
        Uri base = Uri.parse(Status.base_url);
        Uri target = Uri.parse(url);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getPort() == target.getPort();
    }

    public boolean canGoBack() {
        // Uses this view's own history only, so it reports nothing about pages in other
        // activities.
        return mXWalkView.getNavigationHistory().canGoBack();
    }

    /**
     * Steps back exactly one entry, and callers should check canGoBack first.
     */
    public void goBack() {
        mXWalkView.getNavigationHistory().navigate(XWalkNavigationHistory.Direction.BACKWARD, 1);
    }

    private class JsInterface {

        @JavascriptInterface
        public String getGreeting() {
            return "Hello JavaScript!";
        }

        @JavascriptInterface
        public void setCarId(String car_id) {
            // parseInt throws NumberFormatException if the page passes a non-numeric id.
            Status.carId = Integer.parseInt(car_id);
        }

        /**
         * The value can be read once: after setCarId("42"), the first call returns 42 and the next
         * returns 0.
         */
        @JavascriptInterface
        public Integer getCarId() {
            Integer car_id = Status.getCar_id();
            Status.carId = 0;
            return car_id;
        }

        @JavascriptInterface
        public void setUpdateMap(String car_id) {
            Status.setUpdate_map(car_id);
        }

        /**
         * Reading also resets the value to "0", so each pending map update is handed to the page
         * only once.
         */
        @JavascriptInterface
        public String getUpdateMap() {
            String status = Status.getUpdate_map();
            Status.setUpdate_map("0");
            return status;
        }

        /**
         * "0" or "undefined" means logged out. Any other value is a comma list whose seventh field
         * (index 6) decides the session, so "5,a,b,c,d,e,1" gives session true and "…,0" gives
         * false.
         */
        @JavascriptInterface
        public void setUser(String user_id) {
            Status.user_id = user_id;
            if (user_id.equals("0") || user_id.equals("undefined")) {
                Status.user_info = null;
                Status.session = false;
            } else {
                Status.user_info = user_id.split(",");
                if (!Status.user_info[6].equals("0")) {
                    Status.session = true;
                } else {
                    Status.session = false;
                }
            }
            // With a key present, this asks MainActivity to start the notification service after
            // every user change. It needs Status.mainActivity to be registered.
            if (!Status.key.equals("undefined")) {
                Status.mainActivity.startNotifyService();
            }
            Status.mainActivity.changeNavigationMenu();
        }

        @JavascriptInterface
        public String getUserId() {
            return Status.getUser_id();
        }

        @JavascriptInterface
        public void showTopProgress() {
            // Bridge calls arrive off the UI thread, so the view change is posted to the UI
            // thread.
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressTop.setVisibility(View.VISIBLE);
                }
            });
        }

        @JavascriptInterface
        public void hideTopProgress() {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressTop.setVisibility(View.GONE);
                }
            });
        }

        @JavascriptInterface
        public void holdLoadProgress() {
            // Only sets the flag. The spinner then stays visible past the next load end until
            // hideLoadProgress runs.
            Status.holdProgressLoad = true;
        }

        @JavascriptInterface
        public void hideLoadProgress() {
            // Clears the hold flag and hides the spinner at once instead of waiting for another
            // load to finish.
            Status.holdProgressLoad = false;
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressLoad.setVisibility(View.GONE);
                }
            });
        }

        @JavascriptInterface
        public String getLocation() {
            // Returns "undefined" until other code stores a position in Status.location.
            return Status.location;
        }

        @JavascriptInterface
        public void showDialog(final String title, final String message, final String button) {
            // The posted Runnable keeps this call's own values, so a second call before it runs
            // shows its own dialog.
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog is built on the current host activity, and its single negative
                    // button only dismisses it.
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(getActivity());

                    builder.setTitle(title)
                            .setMessage(message)
                            .setCancelable(true)
                            .setNegativeButton(button,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    }
                            );

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }


    }
}
