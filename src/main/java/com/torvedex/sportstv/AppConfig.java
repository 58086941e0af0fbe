/*
 * Loads the app's runtime settings and channel list from an AES-encrypted JSON file, and reads and
 * writes the favourites list as plain JSON. loadChannels decrypts the file with a key and IV taken
 * from the data model. It copies the top-level settings into the static fields here, which other
 * classes read afterwards, and builds one Channel per entry of "list". The encrypt, decrypt and
 * decryptBase64 helpers share one AES/CBC/PKCS5 setup and return null instead of throwing.
 * Favourites are stored as a JSON array of objects holding a name, a display name and a path.
 */
package com.torvedex.sportstv;

import android.util.Base64;

import com.torvedex.sportstv.ui.FavouriteItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {
    /**
     * Default used until a config supplies a parsable "interval_ads"; a non-numeric value leaves
     * the current value in place.
     */
    static int adsInterval = 5;
    static boolean ready = true;
    static boolean isStartApp = false;
    static String admobBannerId = "";
    static String admobInterstitialId = "";
    static boolean changeAds = false;
    static int sportsLoadCount = 0;

    public static boolean allowPlay = false;
    public static boolean showAds = false;
    static String scheduleAll = "";
    static String helpDoc = "";
    /**
     * Null until the first loadChannels call, which resets it to empty and then appends the
     * message of each exception caught while reading, decrypting or parsing.
     */
    static String errorLog;

    /**
     * Stays -1 unless "version_code" is present and parses as an int.
     */
    static int versionCode = -1;
    /**
     * AboutFragment compares this with the seconds elapsed since install; it keeps its last value
     * when "allow_play_min_ofset" is missing or not a number.
     */
    public static long allowPlayMinOffset = 0;
    public static String unlockCode = "";
    public static String serverKey = "aaa";

    static String updateMsg = "";
    static String updateLink = "";
    static String playStoreLink = "";
    static String playStoreLinkTv = "";
    static String officialLink = "";
    static String officialLinkTv = "";

    /**
     * Returns an empty list, never null, when the file can't be read, decrypted or parsed, and
     * errorLog then holds the messages. Fields are assigned as they are parsed, so a JSON error
     * partway through leaves earlier fields updated and later ones untouched. Channels added to
     * the list before such an error are still returned.
     */
    static ArrayList<Channel> loadChannels(String filePath) {
        errorLog = "";
        String jsonString = "";

        File file = new File(filePath);

        try {
            // AES needs the UTF-8 bytes of the key to be 16, 24 or 32 long and the IV to be 16
            // long; other lengths make decrypt return null.
            String key = AppContext.getInstance().dataModel.getStrConfig("KEY");
            String stringVector = AppContext.getInstance().dataModel.getStrConfig("VECTOR");

            FileInputStream inputStream = new FileInputStream(file);
            try {
                // The whole file goes into one buffer sized by file.length(), because doFinal in
                // decrypt takes the complete ciphertext at once.
                byte[] buffer = new byte[(int)file.length()];
                inputStream.read(buffer);
                jsonString  = decrypt(key, stringVector, buffer);
            } finally {
                inputStream.close();
            }
        } catch (FileNotFoundException e) {
            errorLog += e.getMessage();
        } catch (Exception e) {
            errorLog += e.getMessage();
        }

        ArrayList<Channel> list = new ArrayList<Channel>();

        // decrypt returns null on any cipher failure, so a wrong key, IV or padding ends here with
        // an empty list.
        if (jsonString == null) {
            return list;
        }

        try {
            JSONObject rootObject = new JSONObject(jsonString);
            // "interval_ads", "schedule_all", "help_doc" and "list" are required: getString and
            // getJSONArray throw JSONException when a key is absent, which skips everything after
            // it.
            String interval_ads = rootObject.getString("interval_ads");
            scheduleAll = rootObject.getString("schedule_all");
            helpDoc = rootObject.getString("help_doc");

            // Optional flags are compared with "true" ignoring case; any other text, such as "1"
            // or "yes", sets the flag false, and an absent key keeps the previous value.
            if (rootObject.has("is_startapp")) {
                String mIsStartApp = rootObject.getString("is_startapp");
                if (mIsStartApp.equalsIgnoreCase("true"))
                    AppConfig.isStartApp = true;
                else {
                    AppConfig.isStartApp = false;
                }
            }
            if (rootObject.has("ADMOB_APP_BANNER")) {
                AppConfig.admobBannerId = rootObject.getString("ADMOB_APP_BANNER");
            }
            if (rootObject.has("ADMOB_APP_Interstitial")) {
                AppConfig.admobInterstitialId = rootObject.getString("ADMOB_APP_Interstitial");
            }

            if (rootObject.has("change_ads")) {
                String changeAdString = rootObject.getString("change_ads");
                if (changeAdString.equalsIgnoreCase("true"))
                    AppConfig.changeAds = true;
                else {
                    AppConfig.changeAds = false;
                }
            }

            if (rootObject.has("allow_play")) {
                String allowPlayString = rootObject.getString("allow_play");
                if (allowPlayString.equalsIgnoreCase("true"))
                    AppConfig.allowPlay = true;
                else {
                    AppConfig.allowPlay = false;
                }
            }

            if (rootObject.has("show_ads")) {
                AppConfig.showAds = rootObject.getString("show_ads").equalsIgnoreCase("true");
            }

            if (rootObject.has("update_msg")) {
                AppConfig.updateMsg = rootObject.getString("update_msg");
            }

            if (rootObject.has("update_link")) {
                AppConfig.updateLink = rootObject.getString("update_link");
            }

            // An absent key leaves this as "", which makes the parse below throw
            // NumberFormatException and keeps the field's previous value.
            String versionCodeString = "";
            if (rootObject.has("version_code")) {
                versionCodeString = rootObject.getString("version_code");
            }

            String allowPlayMinOffsetString = "";
            if (rootObject.has("allow_play_min_ofset")) {
                allowPlayMinOffsetString = rootObject.getString("allow_play_min_ofset");
            }

            if (rootObject.has("unlock_code")) {
                AppConfig.unlockCode = rootObject.getString("unlock_code");
            }

            if (rootObject.has("server_key")) {
                AppConfig.serverKey = rootObject.getString("server_key");
            }

            if (rootObject.has("ace_link_playstore_android")) {
                AppConfig.playStoreLink = rootObject.getString("ace_link_playstore_android");
            }

            if (rootObject.has("ace_link_playstore_android_tv")) {
                AppConfig.playStoreLinkTv = rootObject.getString("ace_link_playstore_android_tv");
            }

            if (rootObject.has("ace_link_official_android")) {
                AppConfig.officialLink = rootObject.getString("ace_link_official_android");
            }

            if (rootObject.has("ace_link_official_android_tv")) {
                AppConfig.officialLinkTv = rootObject.getString("ace_link_official_android_tv");
            }

            // Each number is parsed in its own try, so one malformed value such as "5s" leaves
            // only that field unchanged.
            try {
                AppConfig.adsInterval = Integer.parseInt(interval_ads);
            } catch (NumberFormatException e) {}

            try {
                AppConfig.versionCode = Integer.parseInt(versionCodeString);
            } catch (NumberFormatException e) {}

            try {
                AppConfig.allowPlayMinOffset = Long.parseLong(allowPlayMinOffsetString);
            } catch (NumberFormatException e) {}

            JSONArray entries = rootObject.getJSONArray("list");
            int len = entries.length();
            for(int i = 0; i < len; i++) {
                JSONObject entry = entries.getJSONObject(i);
                String source = entry.getString("source");
                // Entries without "tab" fall back to the app context's serverHost.
                String tab = AppContext.getInstance().serverHost;
                if (entry.has("tab")) {
                    tab = entry.getString("tab");
                }
                String postfix = entry.getString("postfix");

                String type = entry.getString("type");
                Channel channel = new Channel(source, tab, postfix, type);
                // After construction, shortName gets the app context's ownPath as a prefix.
                channel.shortName = AppContext.getInstance().ownPath + channel.shortName;
                list.add(channel);
            }
        } catch (JSONException e) {
            errorLog += e.getMessage();
        }
        return list;
    }

    /**
     * Any failure to open, read or parse returns what was collected so far: an empty Vector if the
     * file is missing, never null.
     */
    public static Vector<FavouriteItem> loadFavourites(String filePath) {
        Vector<FavouriteItem> result = new Vector<FavouriteItem>();
        InputStream is;
        String jsonString;
        JSONArray favArray;
        try {
            is = new FileInputStream(filePath);
            jsonString = MainActivity.readStream(is);
        } catch (IOException e) {
            return result;
        } catch (Exception e) {
            return result;
        }

        try {
            favArray = new JSONArray(jsonString);
            int length = favArray.length();

            for (int i = 0; i < length; i++) {
                JSONObject entry = favArray.getJSONObject(i);
                String name = entry.getString("name");
                String nameDisplay = entry.getString("nameDisplay");
                String path = entry.getString("path");

                // Every stored entry is loaded as a favourite with its button shown, since the
                // file only holds favourites.
                FavouriteItem item = new FavouriteItem(name, nameDisplay, true, false);
                item.path = path;

                result.add(item);
            }
        }
        catch (JSONException e) {
            return result;
        }

        return result;
    }

    /**
     * Overwrites the whole file with the list as a JSON array. An entry whose put throws is left
     * out. Write errors are swallowed, so callers get no sign of whether the save succeeded.
     */
    public static void saveFavourites(Vector<FavouriteItem> list, String filePath) {
        JSONArray array = new JSONArray();

        for (int i=0; i< list.size(); i++) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("name", list.get(i).name);
                jsonObject.put("nameDisplay", list.get(i).displayName);
                jsonObject.put("path", list.get(i).path);
                array.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String text = array.toString();
        FileOutputStream out;
        try {
            out = new FileOutputStream(filePath);
            try {
                // getBytes() uses the platform default charset.
                out.write(text.getBytes());
            } finally {
                out.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Encrypts the default-charset bytes of data with AES in CBC mode with PKCS5 padding and
     * returns the raw ciphertext that decrypt accepts. Any failure, including a key or IV of the
     * wrong length, returns null.
     */
    public static byte[] encrypt(String KEY, String VECTOR, String data) {
        try {
            IvParameterSpec iv = new IvParameterSpec(VECTOR.getBytes("UTF-8"));
            SecretKeySpec skeySpec = new SecretKeySpec(KEY.getBytes("UTF-8"), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

            return cipher.doFinal(data.getBytes());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Inverse of encrypt: data must be the complete ciphertext, and a wrong key, IV or corrupted
     * padding returns null. The plaintext bytes become a String using the default charset.
     */
    public static String decrypt(String KEY, String VECTOR, byte[] data) {
        try {
            IvParameterSpec iv = new IvParameterSpec(VECTOR.getBytes("UTF-8"));
            SecretKeySpec skeySpec = new SecretKeySpec(KEY.getBytes("UTF-8"), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

            byte[] original = cipher.doFinal(data);

            return new String(original);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Same as decrypt but takes Base64 text. Note that data comes first in this method's arguments.
     */
    public static String decryptBase64(String data, String KEY, String VECTOR) {
        try {
            IvParameterSpec iv = new IvParameterSpec(VECTOR.getBytes("UTF-8"));
            SecretKeySpec skeySpec = new SecretKeySpec(KEY.getBytes("UTF-8"), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

            // Base64.DEFAULT decoding accepts line breaks in the text; malformed Base64 throws
            // IllegalArgumentException, which the catch below turns into null.
            byte[] original = cipher.doFinal(Base64.decode(data, Base64.DEFAULT));

            return new String(original);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }
}
