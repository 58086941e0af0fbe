package com.torvedex.sportstv.ui;

import org.json.JSONArray;

/**
 * One schedule row. timestamp (epoch milliseconds) and channels ([name, url, broadcaster]
 * entries) are set after construction.
 */
public class MatchInfo {
    public String day;
    public String time;
    public String sport;
    public String completion;
    public String event;
    public String teams;
    public long timestamp;
    public JSONArray channels;

    /**
     * The row's event line shows the teams. No schedule field feeds the last argument: every
     * caller passes "", and it is not shown.
     */
    public MatchInfo(String day, String time, String sport, String completion, String teams, String extra) {
        this.day = day;
        this.time = time;
        this.sport = sport;
        this.completion = completion;
        this.teams = teams;
        this.event = teams;
    }
}
