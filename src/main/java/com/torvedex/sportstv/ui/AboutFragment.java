/*
 * Shows the about screen: a time-zone line, help text read from a local file, and an unlock-code
 * field with a button. updateVisibility shows the field and button only while play is allowed and
 * the allowed offset since install has not yet passed. Entering the configured unlock code writes
 * an install timestamp of 0 and then refreshes visibility. The dialog messages come from the data
 * model's string config.
 */
package com.torvedex.sportstv.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torvedex.sportstv.AppConfig;
import com.torvedex.sportstv.AppContext;
import com.torvedex.sportstv.MainActivity;
import com.torvedex.sportstv.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AboutFragment extends Fragment {
    static public String FACEBOOK_URL = "https://www.facebook.com/ExampleStreamPage";
    static public String FACEBOOK_PAGE_NAME = "ExampleStreamPage";

    EditText codeInput;
    Button activateButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Reads the whole file in chunks of 1024 characters, using the platform default charset.
     */
    private String readTextFile(String inputFile) throws IOException {
        StringBuffer contents = new StringBuffer();
        BufferedReader reader = new BufferedReader(new FileReader(inputFile));
        char[] buf = new char[1024];
        int numRead = 0;
        while((numRead=reader.read(buf)) != -1){
            contents.append(buf, 0, numRead);
        }
        reader.close();
        return contents.toString();
    }

    /**
     * Elapsed time is the current epoch seconds minus the stored install timestamp. The controls
     * show only when allowPlay is true and that difference does not exceed allowPlayMinOffset. For
     * example, with an offset of 3600 they are visible 100 seconds after install and hidden after
     * 3601 seconds.
     */
    private void updateVisibility() {
        long curTimestamp = Calendar.getInstance().getTime().getTime() / 1000;
        long installTimestamp = MainActivity.readInstallTimestamp();

        boolean timeUp = (curTimestamp - installTimestamp) > AppConfig.allowPlayMinOffset;

        if (!AppConfig.allowPlay) {
            codeInput.setVisibility(View.GONE);
            activateButton.setVisibility(View.GONE);
        } else if (timeUp) {
            codeInput.setVisibility(View.GONE);
            activateButton.setVisibility(View.GONE);
        } else {
            codeInput.setVisibility(View.VISIBLE);
            activateButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about_fragment, container, false);

        activateButton = (Button)view.findViewById(R.id.btn_active);
        activateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String msg;
                String codeString = codeInput.getText().toString();
                // On a match, an install timestamp of 0 makes the elapsed value equal to the
                // current epoch seconds. Unless allowPlayMinOffset is larger than that, timeUp
                // becomes true and updateVisibility hides the controls.
                if (codeString.equals(AppConfig.unlockCode)) {
                    MainActivity.writeInstallTimestamp(0);
                    msg = AppContext.getInstance().dataModel.getStrConfig("UNLK_OK");
                    updateVisibility();
                } else {
                    msg = AppContext.getInstance().dataModel.getStrConfig("UNLK_FAIL");
                }

                // The listener is empty because the dialog closes itself when its button is
                // clicked; OK only closes it.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                };

                new android.support.v7.app.AlertDialog.Builder(AppContext.getInstance().mainActivity)
                        .setMessage(msg)
                        .setPositiveButton("OK", listener).show();
            }
        });

        // codeInput is assigned here, after the click listener is set but before updateVisibility,
        // which dereferences it; the listener reads it only at click time.
        codeInput = (EditText)view.findViewById(R.id.editText);
        updateVisibility();

        TextView tv = (TextView) view.findViewById(R.id.TEXT_VIEW1);

        // The quoted parentheses are literal, so the result looks like "(UTC)"; String.format
        // substitutes it into the ZONE_FMT string.
        SimpleDateFormat sdf = new SimpleDateFormat("'('z')'");
        Date date = Calendar.getInstance().getTime();
        String tz = sdf.format(date);
        tv.setText(String.format(AppContext.getInstance().dataModel.getStrConfig("ZONE_FMT"), tz));


        // If the help file under playlistUrl's "own" folder can't be read, TEXT_VIEW keeps its
        // layout text.
        String path = AppContext.getInstance().playlistUrl + "/own/help.txt";
        String result = "";
        try {
            result = readTextFile(path);
            tv = (TextView) view.findViewById(R.id.TEXT_VIEW);
            tv.setText(result);
        } catch(IOException e) {
        }
        return view;
    }
}
