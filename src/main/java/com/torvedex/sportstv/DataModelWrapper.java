/*
 * Gives Java access to the native library: the static block loads "native-lib" when the class
 * initializes, so the native methods below can link to it. MainActivity creates one instance,
 * stores it in AppContext, and then clears, parses and queries channel data through it.
 */
package com.torvedex.sportstv;

public class DataModelWrapper {

    static {
        System.loadLibrary("native-lib");
    }

    public native String getdata(String key, int index);
    public native void setTempFoler(String tempFolder);
    public native void parse_file(String fname, String live, String sport);
    public native String getChannelInfo(int field, String path, long index);
    public native String getChannelInfo2(boolean zoneAll, String path);
    public native String getStrConfig(String key);
    public native void parse_arena_file(String fname, String live, String sport);
    public native long getSize(String fname);
    public native void clear();
}
