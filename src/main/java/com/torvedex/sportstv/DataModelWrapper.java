package com.torvedex.sportstv;

public class DataModelWrapper {

    static {
        // Loads native-lib once, when the class initializes, so every native method below is bound
        // before its first call.
        System.loadLibrary("native-lib");
    }

    public native String getdata(String key, int index);
    public native void setTempFoler(String tempFoler);
    public native void parse_file(String fname, String live, String sport);
    public native String getChannelInfo(int index, String infoType, long timePassed_sec);
    public native String getChannelInfo2(boolean ZONE_ALL, String infoType);
    public native String getStrConfig(String key);
    public native void parse_arena_file(String fname, String live, String sport);
    public native long getSize(String fname);
    public native void clear();
}
