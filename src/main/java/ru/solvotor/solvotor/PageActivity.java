/*
 * Shows a site page in the web fragment after registering the screen in Status. The back key walks
 * the page's web history and closes the screen only once there is nothing left to go back to.
 */
package ru.solvotor.solvotor;

import android.app.Activity;
import android.os.Bundle;

import ru.solvotor.solvotor.fragments.WebFragment;

/**
 * A site page opened from the map: the web fragment loads Status.getGoto_url().
 */
public class PageActivity extends Activity {

    private WebFragment webFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Status.setPageActivity(this);
        setContentView(R.layout.activity_web);
        webFragment = (WebFragment) getFragmentManager().findFragmentById(R.id.webFragment);
    }

    @Override
    public void onBackPressed() {
        if (webFragment.canGoBack()) {
            webFragment.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
