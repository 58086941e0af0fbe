/*
 * Holds one playlist entry's URL, title, group and category, plus a short name cut from the URL's
 * last path segment.
 */
package com.torvedex.sportstv;

class Channel {
    public String url;
    public String title;
    public String group;
    public String shortName;
    public String category;

    public Channel(String url, String category, String group, String title) {
        this.url = url;
        this.title = title;

        String lastSegment = url.substring(url.lastIndexOf('/'));
        this.shortName = lastSegment.substring(1,lastSegment.indexOf('.'));

        this.group = group;
        this.category = category;
    }
}
