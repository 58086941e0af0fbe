package com.torvedex.sportstv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torvedex.sportstv.stubs.EngineStandIn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.acestream.engine.service.v0.IAceStreamEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start: does the host's part under Robolectric. On a device with the engine app installed,
 * it launches MainActivity as the launcher does, lets the first download finish, and prints what
 * the screen shows. Run it with `mvn test -Pstart` (see README), which also starts the
 * list-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SportsTvStart {

    private static final AtomicInteger pending = new AtomicInteger();

    @Test
    public void start() throws Exception {
        trackBackgroundWork();
        installEngineApp();
        MainActivity activity = launchApp().get();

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

    /** Launches MainActivity as the launcher does and lets what it starts in the background finish. */
    public static ActivityController<MainActivity> launchApp() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        finishBackgroundWork();
        return controller;
    }

    /**
     * The host's part for the engine app: installs a package that offers the engine service and
     * hands the stand-in's binder to bindService for the app's intent.
     */
    public static EngineStandIn installEngineApp() throws IOException {
        EngineStandIn engine = new EngineStandIn();
        Application application = RuntimeEnvironment.getApplication();
        ComponentName service = new ComponentName(EngineStandIn.PACKAGE, EngineStandIn.PACKAGE + ".EngineService");
        String action = IAceStreamEngine.class.getName();
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(application.getPackageManager()).addIntentFilterForService(service, new IntentFilter(action));
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setPackage(EngineStandIn.PACKAGE), service, engine);
        return engine;
    }

    /** Counts the AsyncTasks that run on the background pool, so that their end can be awaited. */
    public static void trackBackgroundWork() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            pending.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    pending.decrementAndGet();
                }
            });
        });
    }

    /**
     * Waits (up to 30 s) until no tracked AsyncTask is left running, then runs what the tasks
     * posted to the main looper; repeated while that starts more of them.
     */
    public static void finishBackgroundWork() {
        long end = System.currentTimeMillis() + 30000;
        do {
            while (pending.get() > 0 && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (pending.get() > 0 && System.currentTimeMillis() < end);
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
