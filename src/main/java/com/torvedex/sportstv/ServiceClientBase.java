package com.torvedex.sportstv;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;

import org.acestream.engine.service.v0.IAceStreamEngine;

import java.util.List;

/**
 * Holds the context and the handler that an engine client reports to, and finds the installed
 * engine app.
 */
public class ServiceClientBase {

    private final Context context;
    private Handler handler;

    public ServiceClientBase(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * The package of an installed app that offers a service for the engine interface's action,
     * or null when there is none.
     */
    public static String getEnginePackage(Context context) {
        List<ResolveInfo> services = context.getPackageManager()
                .queryIntentServices(new Intent(IAceStreamEngine.class.getName()), 0);
        if (services == null || services.isEmpty()) {
            return null;
        }
        return services.get(0).serviceInfo.packageName;
    }
}
