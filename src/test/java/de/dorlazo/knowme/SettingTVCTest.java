/*
 * Builds the settings screen under Robolectric, compares its row texts through the shared rows
 * helper, and clicks rows to inspect the intent each one starts. click presses a row's item view
 * and takes the next started intent from the activity's shadow. webPage also asserts that this
 * intent targets the web view activity, then returns its URL extra. The second test starts that
 * activity directly and reads what its WebView last loaded.
 */
package de.dorlazo.knowme;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import de.dorlazo.knowme.SessionTVC.SettingTVC.SettingTVC;
import de.dorlazo.knowme.SessionTVC.SettingTVC.WebViewActivity;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static de.dorlazo.knowme.SessionTVCTest.idle;
import static de.dorlazo.knowme.SessionTVCTest.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingTVCTest {

    private SettingTVC settings;
    private RecyclerView list;

    private Intent click(int position) {
        // A row that is not laid out has no view holder and fails here. getNextStartedActivity
        // removes the intent it returns, so each click's intent is read once.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return shadowOf(settings).getNextStartedActivity();
    }

    private String webPage(int position) {
        Intent intent = click(position);
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra(WebViewActivity.Companion.getUrlStringKey());
    }

    @Test
    public void eachRowSendsItsIntentAndTheFooterShowsTheVersion() {
        settings = Robolectric.buildActivity(SettingTVC.class).setup().get();
        list = settings.findViewById(R.id.sessionview_tableview);
        // Blank texts sit at positions 0 and 4 and the version comes last, so the clickable rows
        // below are 1 to 3, 5 and 6.
        assertEquals(Arrays.asList("", "About the app", "Rate the app", "Feedback", "", "Terms of use", "Imprint", "v1.1.1"), rows(list));

        assertEquals("file:///android_asset/app_dsc_en.html", webPage(1));
        // After this change the same row gives the German page, so the page is picked from the
        // default locale at click time, not when the screen is built.
        Locale.setDefault(Locale.GERMANY);
        assertEquals("file:///android_asset/app_dsc_de.html", webPage(1));
        // Activity checks are off by default, so the market intent is recorded even though nothing
        // here can handle it.
        assertEquals("market://details?id=de.dorlazo.knowme", click(2).getDataString());
        Intent email = click(3);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:support@app-maker.example", email.getDataString());
        assertEquals("https://www.app-maker.example/datenschutzerkla%CC%88rung/", webPage(5));
        assertEquals("https://www.app-maker.example/impressum/", webPage(6));

        // Without a store app, rating opens the store's web page.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=de.dorlazo.knowme"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // A browser now resolves the web URL. With checks on, starting the market intent fails, so
        // the rate row must fall back to the web page.
        shadowOf(settings.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(settings.getApplication()).checkActivities(true);
        assertEquals(web.getDataString(), click(2).getDataString());
    }

    @Test
    public void webPageLoadsTheHandedUrlOrTheHomePage() {
        for (String[] urlAndLoaded : new String[][] {{"https://www.app-maker.example/impressum/", "https://www.app-maker.example/impressum/"}, {"", "https://www.app-maker.example"}}) {
            Intent intent = new Intent().putExtra(WebViewActivity.Companion.getUrlStringKey(), urlAndLoaded[0]);
            WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
            idle();
            assertEquals(urlAndLoaded[1], shadowOf((WebView) activity.findViewById(R.id.id_WebView)).getLastLoadedUrl());
        }
    }
}
