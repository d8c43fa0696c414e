/*
 * Lets tests act as page script: the web view is found by its frXWalkView id, its client is read
 * from what Robolectric recorded, and bridge methods are invoked by name.
 */
package ru.solvotor.solvotor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;

/** Drives a screen's web view as its page would: the view's client and the bridge "app". */
final class PageScript {

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.frXWalkView);
    }

    static WebViewClient client(Activity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    static Object call(Activity activity, String name, String... args) throws Exception {
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("app");
        // Methods are matched by name only and the first public match wins; the String arguments
        // are passed unchanged.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(bridge, (Object[]) args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
