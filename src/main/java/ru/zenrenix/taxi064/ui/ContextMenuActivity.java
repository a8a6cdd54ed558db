/*
 * Dialog-styled menu built from the "cm_parks" string list in the launching intent. Entry 0
 * becomes the header and entries 1 to 3 label up to three rows. Tapping a row returns that row's
 * label under the same "cm_parks" key with RESULT_OK and closes the activity.
 */
package ru.zenrenix.taxi064.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.taxi064.Preferences;
import ru.zenrenix.taxi064.R;

public class ContextMenuActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(Preferences.getTheme());

        getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;
        setContentView(R.layout.contextmenu_activity);
        final ArrayList<String> extra = getIntent().getExtras().getStringArrayList("cm_parks");

        // A missing or empty list leaves the layout unfilled and without listeners. Any other list
        // needs at least three entries, because entries 1 and 2 are read with no size check.
        if (extra == null || extra.size() == 0)
            return;

        TextView header = (TextView) findViewById(R.id.cm_header);
        header.setText(extra.get(0));

        LinearLayout cm_item1 = (LinearLayout) findViewById(R.id.cm_item1);
        cm_item1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                clickButton(extra.get(1));
            }
        });
        TextView cm_text1 = (TextView) findViewById(R.id.cm_text1);
        cm_text1.setText(extra.get(1));

        LinearLayout cm_item2 = (LinearLayout) findViewById(R.id.cm_item2);
        cm_item2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                clickButton(extra.get(2));
            }
        });
        TextView cm_text2 = (TextView) findViewById(R.id.cm_text2);
        cm_text2.setText(extra.get(2));

        LinearLayout cm_item3 = (LinearLayout) findViewById(R.id.cm_item3);
        TextView cm_text3 = (TextView) findViewById(R.id.cm_text3);
        // The third row appears only when a fourth entry exists. With exactly three entries it is
        // removed from the layout with GONE.
        if (extra.size() > 3) {

            cm_item3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    clickButton(extra.get(3));
                }
            });
            cm_text3.setText(extra.get(3));
        } else {

            cm_item3.setVisibility(View.GONE);
        }
    }

    /**
     * The chosen label goes back as the result intent's "cm_parks" extra, so the caller reads the
     * same key it sent.
     */
    private void clickButton(String extra) {

        Intent result = new Intent();
        result.putExtra("cm_parks", extra);
        setResult(RESULT_OK, result);
        finish();
    }
}
