/*
 * Shows the entries of one archive. onCreate reads the FileObject from the intent, puts its name
 * in the toolbar title and hands its path and the progress bar to a UnzipAdapter in a vertical
 * list. The options menu's SearchView then sends each text change to that adapter's filter, and
 * the toolbar's back icon closes the screen.
 */
package com.obriria.apkextractor;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.explorer.UnzipAdapter;
import object.FileObject;

/**
 * Lists the entries of the archive passed as a FileObject under "file_object".
 */
public class UnzipActivity extends AppCompatActivity {

    public UnzipAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unzip);
        // getParcelableExtra returns null when the extra is absent, and fileObject.name below
        // would then throw, so every caller must put "file_object".
        FileObject fileObject = getIntent().getParcelableExtra("file_object");
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(fileObject.name);
        setSupportActionBar(toolbar);
        // The icon is set after setSupportActionBar; its tap arrives in onOptionsItemSelected as
        // android.R.id.home.
        toolbar.setNavigationIcon(R.drawable.ic_back_white);

        RecyclerView rvFiles = findViewById(R.id.rvFiles);
        rvFiles.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        adapter = new UnzipAdapter(this, fileObject.path, findViewById(R.id.progressBar));
        rvFiles.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search_compat, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Filter.filter works asynchronously and publishes its results later, so the list
                // updates after this returns; true marks the change handled.
                adapter.getFilter().filter(s);
                return true;
            }
        });
        // Returning true is what makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's navigation icon reports android.R.id.home, and finish returns to the
        // screen that opened this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
