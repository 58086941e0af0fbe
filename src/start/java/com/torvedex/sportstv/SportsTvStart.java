package com.torvedex.sportstv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the host's part under Robolectric. It launches MainActivity as the launcher
 * does, lets the first download finish, and prints what the screen shows. Run it with
 * `mvn test -Pstart` (see README), which also starts the list-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SportsTvStart {

    @Test
    public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        finishBackgroundWork();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        System.out.println("Tabs: " + String.join(" | ", titles));
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.textView)).getText());

        int shown = activity.viewPager.getCurrentItem();
        View page = ((FragmentPagerAdapter) activity.viewPager.getAdapter()).getItem(shown).getView();
        System.out.println("Shown tab: " + titles.get(shown));
        ListView list = findList(page);
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + String.join(" | ", texts(list.getAdapter().getView(i, null, list), new ArrayList<>())));
        }
    }

    /**
     * Waits (up to 30 s) until the AsyncTask pool has no work left, then runs what the tasks
     * posted to the main looper; repeated while that posts more work.
     */
    public static void finishBackgroundWork() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 30000;
        do {
            while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end);
    }

    static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }
}
