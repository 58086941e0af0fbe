/*
 * Keeps app-wide shared state (the main activity, list view, stream and playlist URLs, engine
 * client, data model and server settings) in one instance that getInstance creates on its first
 * call and reuses afterwards.
 */
package com.torvedex.sportstv;

import android.widget.ListView;

public class AppContext {
    public MainActivity mainActivity;
    public ListView listView;
    public String streamUrl;
    public String playlistUrl;
    private static AppContext instance;
    public EngineClient engineClient;
    public String httpApiPort = null;
    public DataModelWrapper dataModel;
    public String ownPath="/own";
    public String serverHost="Torrent-tv.ru";


    private AppContext(){}

    public static AppContext getInstance(){
        if (instance == null) {
            instance = new AppContext();
        }
        return instance;
    }
}
