/*
 * Shows the string array from the list extra as a single-choice list under a toolbar titled by the
 * title extra, with the selected position checked in advance. A tap returns that position to the
 * caller with RESULT_OK and closes the screen. The home arrow closes without setting a result, so
 * the caller gets RESULT_CANCELED.
 */
package com.lorrolor;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/* Lets the user pick one entry of a list. Extras: title, list (String[]), selected (int, the current
 * choice). Returns RESULT_OK with the picked position as the int extra "selected". */
public class ListviewActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listview);

        Toolbar toolBar = findViewById(R.id.toolbarCommon);
        setSupportActionBar(toolBar);
        ActionBar bar = getSupportActionBar();
        bar.setHomeButtonEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(getIntent().getStringExtra("title"));

        String[] list = getIntent().getStringArrayExtra("list");
        ListView listView = findViewById(R.id.listView);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // A missing list extra shows an empty list instead of failing.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, list != null ? list : new String[0]));
        // -1, the value when the extra is absent, leaves nothing checked.
        int selected = getIntent().getIntExtra("selected", -1);
        if (selected >= 0) {
            listView.setItemChecked(selected, true);
        }
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position is the index into the list extra; for example, tapping the third entry returns
        // 2.
        setResult(RESULT_OK, new Intent().putExtra("selected", position));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
