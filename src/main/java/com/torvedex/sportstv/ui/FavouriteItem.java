/*
 * Serializable record for one list row. It holds a name, a display name, a path used as the
 * favourites key, a favourite flag and a flag that hides the heart button. path is not a
 * constructor argument and must be set separately.
 */
package com.torvedex.sportstv.ui;

import java.io.Serializable;

public class FavouriteItem implements Serializable {
    public FavouriteItem(String nameParam, String nameDisplayParam, boolean favouriteParam, boolean hideButtonParam) {
        name = nameParam;
        displayName = nameDisplayParam;
        favourite = favouriteParam;
        hideButton = hideButtonParam;
    }

    public String name = "";
    public String displayName = "";
    public String path = "";
    public boolean favourite = false;
    public boolean hideButton = false;
}
