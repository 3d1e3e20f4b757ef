/*
 * Shows the apps of one type in a RecyclerView, with text search, multi-selection through a
 * contextual action bar, and a per-row popup menu for extracting, sharing, opening, uninstalling
 * or viewing details. The constructor calls refreshData, which reads display preferences and
 * starts LoadAppsTask. That task fills both apps (the shown list) and allApps (the full list) and
 * then starts UpdateAppsTask, which fills in names, icons, sizes and dates before both lists are
 * sorted and onLoadComplete updates the empty and progress views. The filter searches allApps and
 * refills apps in place, so getItemCount, binding and every selection count work on the filtered
 * list. Selection lives in each AppInfo's selected flag, and actionMode holds the bar while a
 * selection is active.
 */
package app.explorer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppInstallHelper;
import app.files2.FileUtils;
import app.files2.PackageHelper;
import model.AppInfo;

import com.obriria.apkextractor.MainActivity;
import com.obriria.apkextractor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Adapter class to load app list on recycler view and enable search.
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> implements Filterable {

    /**
     * loading stops refreshData from starting a second load while one runs; refreshData sets it
     * and onLoadComplete clears it, where the other adapters' flags are also read. allSelected
     * records whether the select action last left every shown row selected.
     */
    public boolean loading = false, darkMode = false, compactMode = false, allSelected;
    public ProgressBar progressBar;
    public LinearLayout emptyView;
    public LinearLayout placeholderView;
    public AppCompatActivity activity;
    /**
     * apps is the shown list and is refilled in place by the filter; allApps keeps every loaded
     * app and is what searches run against.
     */
    public ArrayList<AppInfo> apps, allApps;
    public PackageHelper appLoader;
    /**
     * appType is passed to PackageHelper.getApps to choose which apps load; toolbarColor holds a
     * color resource id from preferences that tints the indicator of selected rows.
     */
    public int appType, toolbarColor;
    /**
     * Non-null only while the contextual bar is shown; each path that ends the bar sets it back to
     * null, so the next row click starts a fresh one.
     */
    public ActionMode actionMode;

    /**
     * Holds the views of one custom_rv_app row; installedUpdated is null-checked during binding,
     * so a row layout without it still binds.
     */
    public static class AppViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView name, packageName, version, newBadge, installedUpdated;
        public LinearLayout selectedIndicator, appData, card;
        public ImageButton menuButton;

        public AppViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.ivIcon);
            name = view.findViewById(R.id.tvName);
            packageName = view.findViewById(R.id.tvPackage);
            version = view.findViewById(R.id.tvVersion);
            selectedIndicator = view.findViewById(R.id.llItemSelected);
            appData = view.findViewById(R.id.llAppData);
            card = view.findViewById(R.id.llCard);
            menuButton = view.findViewById(R.id.popUpMenu);
            installedUpdated = view.findViewById(R.id.tvInstalledUpdated);
            newBadge = view.findViewById(R.id.tvNew);
        }
    }

    /**
     * Drives the contextual bar opened by a row click; its actions work on every item in apps
     * whose selected flag is set.
     */
    public class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_app_action_bar, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was left unchanged; item visibility is
            // toggled directly from the row click listener, the select action and clearSelection
            // instead.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            // Every action except select needs at least one selected row; with none, the bar is
            // finished and false returned. Select stays usable so an empty selection can still
            // become a full one.
            if ((hasSelection(AppListAdapter.this) || itemId == R.id.action_select)) {
                if (itemId == R.id.action_extract) {
                    // Extraction runs only when checkStoragePermission returns true; 100 is passed as
                    // its request code. The bar closes in both cases.
                    if (AppInstallHelper.checkStoragePermission(activity, 100)) {
                        // Selected items are collected in shown order; this call differs from the
                        // share branch only in passing false instead of true.
                        FileUtils fileUtils = new FileUtils(activity);
                        ArrayList<AppInfo> tempList = new ArrayList<>();
                        for (int j = 0; j < getItemCount(); j++) {
                            AppInfo appInfo = apps.get(j);
                            if (appInfo.selected) tempList.add(appInfo);
                        }
                        fileUtils.extractAppsToFolder(tempList, false, progressBar);
                    }
                    closeActionMode();
                } else if (itemId == R.id.action_share) {
                    // Share uses the same extraction with the flag set to true and does not go
                    // through the storage permission check that extract makes.
                    if (activity != null) {
                        FileUtils fileUtils = new FileUtils(activity);
                        ArrayList<AppInfo> tempList = new ArrayList<>();
                        for (int k = 0; k < getItemCount(); k++) {
                            AppInfo appInfo = apps.get(k);
                            if (appInfo.selected) tempList.add(appInfo);
                        }
                        fileUtils.extractAppsToFolder(tempList, true, progressBar);
                    }
                    closeActionMode();
                } else if (itemId == R.id.action_delete) {
                    // Both static reload flags on MainActivity are set before any uninstall
                    // starts; the loop then uninstalls each selected package except this app's
                    // own, compared without regard to case.
                    MainActivity.reloadSystemApps = true;
                    MainActivity.reloadInstalledApps = true;
                    for (int l = 0; l < getItemCount(); l++) {
                        if (apps.get(l).selected
                                && !activity.getPackageName().equalsIgnoreCase(apps.get(l).packageName)
                                && !apps.get(l).packageName.equalsIgnoreCase(activity.getPackageName())){
                            AppInstallHelper.deleteApp(activity, apps.get(l).packageName);
                        }
                    }
                    closeActionMode();
                } else if (itemId == R.id.action_select) {
                    // Example: with 5 rows and 3 selected, allSelected becomes false, so all rows
                    // get selected and the first three actions are shown; with 5 of 5 selected it
                    // becomes true and clearSelection empties the selection. With 0 rows, 0 equals
                    // 0, so clearSelection runs.
                    if (countSelected() < getItemCount()) {
                        allSelected = false;
                    } else if (countSelected() == getItemCount()) {
                        allSelected = true;
                    }
                    if (!allSelected) {
                        for (int j = 0; j < getItemCount(); j++) {
                            if (!apps.get(j).selected) apps.get(j).selected = true;
                        }
                        allSelected = true;
                        if (actionMode != null) {
                            // Indices 0 to 2 are the first three items of menu_app_action_bar as
                            // inflated; reordering that menu changes which actions these calls
                            // show and hide.
                            actionMode.getMenu().getItem(0).setVisible(true);
                            actionMode.getMenu().getItem(1).setVisible(true);
                            actionMode.getMenu().getItem(2).setVisible(true);
                        }
                        notifyItemRangeChanged(0, getItemCount());
                    } else {
                        clearSelection();
                    }
                    // The title reads selected over shown, e.g. "3/5" when three of five rows are
                    // selected.
                    mode.setTitle((countSelected() + "/" + getItemCount()));
                } else {
                    // Any other action id clears the selection, ends the bar and reports the click
                    // as unhandled.
                    deselectAll(AppListAdapter.this);
                    mode.finish();
                    actionMode = null;
                    return false;
                }
                return true;
            } else {
                mode.finish();
                actionMode = null;
                return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // deselectAll runs clearSelection, which also repaints every row so their indicators
            // lose the selected color whenever the bar ends.
            deselectAll(AppListAdapter.this);
            mode.finish();
            actionMode = null;
        }
    }

    /**
     * The progress, empty and placeholder views may be null, and each use checks for it.
     * refreshData runs last because it reads activity, the lists and appType assigned above.
     */
    public AppListAdapter(AppCompatActivity activity, ProgressBar progressBar, LinearLayout emptyView,
                          LinearLayout placeholderView, int appType) {
        this.progressBar = progressBar;
        this.emptyView = emptyView;
        this.placeholderView = placeholderView;
        this.activity = activity;
        allSelected = false;
        this.appType = appType;
        apps = new ArrayList<>();
        allApps = new ArrayList<>();
        actionMode = null;
        appLoader = new PackageHelper(activity);
        refreshData();
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on each call; performFiltering runs on a worker thread and
        // publishResults on the main thread.
        return new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence constraint) {
                ArrayList<AppInfo> filteredList = new ArrayList<>();
                // Matching is a lower-cased substring test over name, package name, version and
                // size; e.g. query "com.ex" matches package "com.example.app". An empty query
                // copies all of allApps back.
                String query = constraint.toString().toLowerCase();
                if (!query.isEmpty()) {
                    for (AppInfo app : allApps) {
                        String name = app.name.toLowerCase(), packageName = app.packageName.toLowerCase();
                        // Every AppInfo in allApps needs non-null name, packageName, version and
                        // size here, or toLowerCase throws during the search.
                        String version = app.version.toLowerCase(), size = app.size.toLowerCase();
                        if (name.contains(query) || packageName.contains(query)
                                || version.contains(query) || size.contains(query)) {
                            filteredList.add(app);
                        }
                    }
                } else {
                    filteredList.addAll(allApps);
                }
                FilterResults results = new FilterResults();
                results.values = filteredList;
                return results;
            }

            @Override
            public void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Results are sorted by the current preference, then copied into the existing apps
                // list, so the list object held elsewhere stays the same.
                ArrayList<AppInfo> filteredList = (ArrayList<AppInfo>) filterResults.values;
                if (apps != null && filteredList != null) {
                    sortBy(filteredList);
                    apps.clear();
                    apps.addAll(filteredList);
                    notifyDataSetChanged();
                }
            }
        };
    }

    @NonNull
    @Override
    public AppViewHolder onCreateViewHolder(@NonNull ViewGroup vg, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(vg.getContext());
        View view = inflater.inflate(R.layout.custom_rv_app, vg, false);
        return new AppViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // The null guard lets the counting loops below run to getItemCount without checking apps
        // themselves.
        return apps == null ? 0 : apps.size();
    }

    @Override
    public void onBindViewHolder(@NonNull AppViewHolder holder, int position) {
        // A selected row's indicator takes the toolbar color; an unselected one matches the row
        // background, black_item in dark mode and white otherwise.
        if (activity != null && apps != null && position >= 0) {
            AppInfo item = apps.get(position);
            if (item != null) {
                int keyColor;
                if (item.selected) {
                    keyColor = AppInstallHelper.getColor(activity, toolbarColor);
                    holder.selectedIndicator.setBackgroundColor(keyColor);
                } else {
                    if (darkMode) {
                        keyColor = AppInstallHelper.getColor(activity, R.color.black_item);
                        holder.selectedIndicator.setBackgroundColor(keyColor);
                    } else {
                        keyColor = AppInstallHelper.getColor(activity, R.color.white);
                        holder.selectedIndicator.setBackgroundColor(keyColor);
                    }
                }
                // Tapping the icon launches the app unless it is this package. With no icon the
                // listener is removed, so a recycled holder cannot launch the previous row's app.
                if (item.getIcon() != null) {
                    holder.icon.setImageDrawable(item.getIcon());
                    holder.icon.setOnClickListener(v -> {
                        if (!item.packageName.equalsIgnoreCase(activity.getPackageName())) {
                            AppInstallHelper.openApp(activity, item.packageName);
                        }
                    });
                } else {
                    holder.icon.setImageResource(R.drawable.ic_default_icon);
                    holder.icon.setOnClickListener(null);
                }
                if (!item.name.isEmpty()) {
                    holder.name.setText(item.name);
                    holder.name.setVisibility(View.VISIBLE);
                } else {
                    holder.name.setVisibility(View.GONE);
                }
                holder.packageName.setText(item.packageName);
                // Example: size "12 MB" and version "1.2" give "12 MB", the version label, then
                // "1.2"; with no size only the label and version show, and with neither the line
                // is hidden.
                if (item.size != null && !item.size.isEmpty()) {
                    String text = item.size + " " + activity.getString(R.string.version) + " " + item.version;
                    holder.version.setText(text);
                    holder.version.setVisibility(View.VISIBLE);
                } else if (item.version != null && !item.version.isEmpty()) {
                    String text = activity.getString(R.string.version) + " " + item.version;
                    holder.version.setText(text);
                    holder.version.setVisibility(View.VISIBLE);
                } else {
                    holder.version.setVisibility(View.GONE);
                }
                // The combined line needs both getInstalled and getUpdated non-empty and reads
                // like "<installed label>: X - <updated label>: Y".
                if (holder.installedUpdated != null) {
                    if (!item.getInstalled().isEmpty() && !item.getUpdated().isEmpty()) {
                        String installed = activity.getString(R.string.apk_installed) + ": " + item.getInstalled();
                        String updated = activity.getString(R.string.updated) + ": " + item.getUpdated();
                        String separator = " - ";
                        String combined = installed + separator + updated;
                        holder.installedUpdated.setText(combined);
                        holder.installedUpdated.setVisibility(View.VISIBLE);
                    } else {
                        holder.installedUpdated.setVisibility(View.GONE);
                    }
                    // The new badge takes precedence; the updated text shows only when isNewApp is
                    // false and isUpdatedApp is true for updatedTime. Both badges are set only
                    // when installedUpdated exists in the layout.
                    if (appLoader.isNewApp(item.installedTime)) {
                        holder.newBadge.setText(activity.getString(R.string.new_app_installed));
                        holder.newBadge.setVisibility(View.VISIBLE);
                    } else {
                        holder.newBadge.setVisibility(View.GONE);
                        if (appLoader.isUpdatedApp(item.updatedTime)) {
                            holder.newBadge.setText(activity.getString(R.string.updated_app_installed));
                            holder.newBadge.setVisibility(View.VISIBLE);
                        } else {
                            holder.newBadge.setVisibility(View.GONE);
                        }
                    }
                }
                // Opening the popup first finishes any contextual bar, whose destroy callback
                // clears the selection, so popup actions and bulk selection never overlap.
                holder.menuButton.setOnClickListener(v -> {
                    closeActionMode();
                    if (activity != null) {
                        PopupMenu popupMenu = new PopupMenu(activity, v);
                        popupMenu.getMenuInflater().inflate(R.menu.menu_app_item, popupMenu.getMenu());
                        // Each handler acts on the single item bound when this listener was set
                        // and returns true to consume the click; ids not listed return false.
                        popupMenu.setOnMenuItemClickListener(menuItem -> {
                            int id = menuItem.getItemId();
                            if (id == R.id.action_extract) {
                                if (activity != null) {
                                    ArrayList<AppInfo> tempList = new ArrayList<>();
                                    FileUtils fileUtils = new FileUtils(activity);
                                    tempList.add(item);
                                    fileUtils.extractAppsToFolder(tempList, false, progressBar);
                                }
                                return true;
                            } else if (id == R.id.action_share) {
                                if (activity != null) {
                                    FileUtils fileUtils = new FileUtils(activity);
                                    ArrayList<AppInfo> tempList = new ArrayList<>();
                                    tempList.add(item);
                                    fileUtils.extractAppsToFolder(tempList, true, progressBar);
                                }
                                return true;
                            } else if (id == R.id.action_play_store) {
                                AppInstallHelper.goToMarket(activity, item.packageName);
                                return true;
                            } else if (id == R.id.action_share_link) {
                                Intent shareIntent;
                                if (activity != null) {
                                    try {
                                        // Sends the store details address built from the package
                                        // name as plain text with the app name as subject; the
                                        // chooser opens only if some activity resolves the intent,
                                        // and any failure is swallowed.
                                        shareIntent = new Intent(Intent.ACTION_SEND);
                                        shareIntent.setType("text/plain");
                                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, item.name);
                                        shareIntent.putExtra(Intent.EXTRA_TEXT,
                                                "https://play.google.com/store/apps/details?id=" + item.packageName);
                                        if (shareIntent.resolveActivity(activity.getPackageManager()) != null) {
                                            activity.startActivity(Intent.createChooser(shareIntent,
                                                    activity.getString(R.string.send_to)));
                                        }
                                    } catch (Throwable ignored) {}
                                }
                                return true;
                            } else if (id == R.id.action_app_info) {
                                Intent settingsIntent;
                                if (activity != null) {
                                    try {
                                        // Opens the system app details screen, with the package
                                        // given as a URI of the form package:<packageName>; it
                                        // starts only if the intent resolves, and errors are
                                        // swallowed.
                                        settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                        settingsIntent.setData(Uri.fromParts("package", item.packageName, null));
                                        if (settingsIntent.resolveActivity(activity.getPackageManager()) != null) {
                                            activity.startActivity(settingsIntent);
                                        }
                                    } catch (Throwable ignored) {}
                                }
                                return true;
                            } else if (id == R.id.action_delete) {
                                // As in the bulk delete, both reload flags are set, and this app's
                                // own package is never passed to deleteApp.
                                MainActivity.reloadSystemApps = true;
                                MainActivity.reloadInstalledApps = true;
                                if (!item.packageName.equalsIgnoreCase(activity.getPackageName())) {
                                    AppInstallHelper.deleteApp(activity, item.packageName);
                                }
                                return true;
                            } else if (id == R.id.action_open) {
                                if (!item.packageName.equalsIgnoreCase(activity.getPackageName())) {
                                    AppInstallHelper.openApp(activity, item.packageName);
                                }
                                return true;
                            }
                            return false;
                        });
                        popupMenu.show();
                    }
                });
                // A row click toggles its flag and repaints it, and the first click starts the
                // contextual bar. The title and the visibility of the first three actions then
                // follow the selected count, hiding them at zero.
                holder.itemView.setOnClickListener((View view) -> {
                    if (!item.selected) {
                        item.selected = true;
                    } else {
                        item.selected = false;
                    }
                    // position is the adapter position captured when this row was bound.
                    notifyItemRangeChanged(position, 1);
                    if (actionMode == null) {
                        actionMode = activity.startSupportActionMode(new ActionModeCallback());
                    }
                    if (actionMode != null) {
                        actionMode.setTitle(countSelected() + "/" + getItemCount());
                        int count = 0;
                        for (int i = 0; i < getItemCount(); i++) {
                            if (apps.get(i).selected) count++;
                        }
                        if (count == 0) {
                            actionMode.getMenu().getItem(0).setVisible(false);
                            actionMode.getMenu().getItem(1).setVisible(false);
                            actionMode.getMenu().getItem(2).setVisible(false);
                        } else {
                            actionMode.getMenu().getItem(0).setVisible(true);
                            actionMode.getMenu().getItem(1).setVisible(true);
                            actionMode.getMenu().getItem(2).setVisible(true);
                        }
                    }
                });
                // Each theme branch sets the card color, name color, menu icon and menu
                // background, so a recycled row never keeps the other theme's look.
                if (darkMode) {
                    int textColor = AppInstallHelper.getColor(activity, R.color.white);
                    int backgroundColor = AppInstallHelper.getColor(activity, R.color.black_item);
                    holder.card.setBackgroundColor(backgroundColor);
                    holder.name.setTextColor(textColor);
                    holder.menuButton.setImageResource(R.drawable.ic_item_menu_white);
                    holder.menuButton.setBackgroundColor(AppInstallHelper.getColor(activity, R.color.black_item));
                } else {
                    int backgroundColor = AppInstallHelper.getColor(activity, R.color.white);
                    int textColor = AppInstallHelper.getColor(activity, R.color.black_item);
                    holder.card.setBackgroundColor(backgroundColor);
                    holder.name.setTextColor(textColor);
                    holder.menuButton.setImageResource(R.drawable.ic_item_menu_black);
                    holder.menuButton.setBackgroundColor(AppInstallHelper.getColor(activity, R.color.white));
                }
            }
            // This sizing runs even when the item is null. Compact mode hides appData and uses 32
            // dp icon and indicator with 12 sp text; normal mode uses 42 dp, 14 sp package and
            // version text and a 16 sp name.
            float textSize = 12;
            if (compactMode) {
                holder.appData.setVisibility(View.GONE);
                ViewGroup.LayoutParams layoutParams = holder.icon.getLayoutParams();
                layoutParams.width = AppInstallHelper.dpToPx(32);
                layoutParams.height = AppInstallHelper.dpToPx(32);
                holder.icon.setLayoutParams(layoutParams);
                layoutParams = holder.selectedIndicator.getLayoutParams();
                layoutParams.width = AppInstallHelper.dpToPx(4);
                layoutParams.height = AppInstallHelper.dpToPx(32);
                holder.selectedIndicator.setLayoutParams(layoutParams);
                holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            } else {
                textSize = 14;
                holder.appData.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams layoutParams = holder.icon.getLayoutParams();
                layoutParams.width = AppInstallHelper.dpToPx(42);
                layoutParams.height = AppInstallHelper.dpToPx(42);
                holder.icon.setLayoutParams(layoutParams);
                layoutParams = holder.selectedIndicator.getLayoutParams();
                layoutParams.width = AppInstallHelper.dpToPx(4);
                layoutParams.height = AppInstallHelper.dpToPx(42);
                holder.selectedIndicator.setLayoutParams(layoutParams);
                holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            }
            holder.packageName.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            holder.version.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
    }

    /**
     * Preferences are read again on each call, so display changes apply at the next bind. A new
     * load starts only when none is running, so a call during loading updates just these fields.
     * Closing the bar first drops any selection before the lists are replaced.
     */
    public void refreshData() {
        closeActionMode();
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        compactMode = prefs.getBoolean("compact_mode", false);
        darkMode = prefs.getBoolean("dark_mode", false);
        // The stored value, and the blue default, are color resource ids passed to getColor during
        // binding, not color values.
        toolbarColor = prefs.getInt("tool_bar_color", R.color.blue);
        if (!loading) {
            loading = true;
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            // The placeholder shows only when nothing is listed yet, so a reload keeps the old
            // rows visible until new data arrives.
            if (placeholderView != null && getItemCount() <= 0) {
                placeholderView.setVisibility(View.VISIBLE);
            }

            LoadAppsTask loadAppsTask = new LoadAppsTask();
            // The thread pool executor lets this load run alongside other AsyncTasks instead of
            // queueing behind them on the default serial executor.
            loadAppsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class LoadAppsTask extends AsyncTask<Void, Void, ArrayList<AppInfo>> {
        @Override
        public ArrayList<AppInfo> doInBackground(Void... voids) {
            // Builds its own PackageHelper rather than using the adapter's appLoader field.
            return new PackageHelper(activity).getApps(appType, true);
        }

        @Override
        public void onPostExecute(ArrayList<AppInfo> result) {
            if (placeholderView != null) {
                placeholderView.setVisibility(View.GONE);
            }
            if (apps != null) {
                apps.clear();
                // Both lists get the same AppInfo objects, so details written to an item later are
                // seen through either list.
                apps.addAll(result);
                notifyDataSetChanged();
            }
            if (allApps != null) {
                allApps.clear();
                allApps.addAll(result);
            }
            if (getItemCount() > 0) {
                new UpdateAppsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                onLoadComplete(AppListAdapter.this);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class UpdateAppsTask extends AsyncTask<Void, Void, Void> {
        // The loop works on copies taken on the main thread, where the search filter refills
        // apps meanwhile; the shared lists are sorted in onPostExecute.
        public ArrayList<AppInfo> apps = new ArrayList<>(AppListAdapter.this.apps), allApps = new ArrayList<>(AppListAdapter.this.allApps);

        @Override
        public Void doInBackground(Void... voids) {
            try {
                if (activity != null && apps != null) {
                    PackageHelper appLoader = new PackageHelper(activity);
                    for (int i = 0; i < apps.size(); i++) {
                        AppInfo item = apps.get(i);
                        int indexInVisible = apps.indexOf(item), indexInAll = allApps.indexOf(item);
                        String packageName = item.packageName;
                        item.name = appLoader.getAppName(packageName);
                        item.icon = appLoader.getIcon(packageName);
                        item.version = appLoader.getAppVersion(packageName);
                        String sourceDir = "";
                        try {
                            // publicSourceDir stays empty when the package is no longer installed,
                            // because NameNotFoundException is caught.
                            sourceDir = appLoader.context.getPackageManager().getPackageInfo(packageName, 0).applicationInfo.publicSourceDir;
                        } catch (PackageManager.NameNotFoundException ignored) {}
                        item.sourceDir = sourceDir;
                        item.size = appLoader.getAppSize(packageName);
                        long sizeBytes = 0;
                        try {
                            ApplicationInfo applicationInfo = appLoader.context.getPackageManager().getApplicationInfo(packageName, 0);
                            File apkFile = new File(applicationInfo.publicSourceDir);
                            // sizeBytes is the APK file length in bytes, e.g. 5242880 for a 5 MB
                            // file, and stays 0 when the package cannot be found.
                            sizeBytes = apkFile.length();
                        } catch (PackageManager.NameNotFoundException ignored) {}
                        item.sizeBytes = sizeBytes;
                        item.installedDate = appLoader.getInstalledDate(packageName);
                        item.updatedDate = appLoader.getUpdatedDate(packageName);
                        item.installedTime = appLoader.getInstalledTime(packageName);
                        item.updatedTime = appLoader.getUpdatedTime(packageName);
                        if (indexInVisible > -1) apps.set(indexInVisible, item);
                        if (indexInAll > -1) allApps.set(indexInAll, item);
                    }
                }
            } catch (Throwable ignored) {}
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Sorting waits until the loop ends because sizeBytes, installedTime and
            // updatedTime, which the sort keys use, are only filled in by doInBackground.
            sortBy(AppListAdapter.this.apps);
            sortBy(AppListAdapter.this.allApps);
            notifyItemRangeChanged(0, getItemCount());
            onLoadComplete(AppListAdapter.this);
        }
    }

    /**
     * Sorts in place by the saved sort choice, stored as a radio button id and defaulting to
     * update time. Size, version, install and update times sort newest or largest first, name and
     * package A to Z ignoring case, and unknown ids fall back to name. Lists of 0 or 1 items are
     * left alone, and an exception during sorting is swallowed.
     */
    public void sortBy(ArrayList<AppInfo> appInfos) {
        try {
            if (appInfos.size() > 1) {
                Collections.sort(appInfos, (s1, s2) -> {
                    SharedPreferences sharedPref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                    if (sharedPref.getInt("get_app_sort", R.id.rbAppUpdated) == R.id.rbAppName) {
                        return s1.name.compareToIgnoreCase(s2.name);
                    } else if (sharedPref.getInt("get_app_sort", R.id.rbAppUpdated) == R.id.rbAppSize) {
                        // Arguments are swapped for descending order; e.g. 20 MB comes before 3
                        // MB.
                        return Long.compare(s2.sizeBytes, s1.sizeBytes);
                    } else if (sharedPref.getInt("get_app_sort", R.id.rbAppUpdated) == R.id.rbAppPackage) {
                        return s1.packageName.compareToIgnoreCase(s2.packageName);
                    } else if (sharedPref.getInt("get_app_sort", R.id.rbAppUpdated) == R.id.rbAppVersion) {
                        // Versions compare as text in descending order, so "9.1" comes before
                        // "10.0" because "9" is greater than "1".
                        return s2.version.compareToIgnoreCase(s1.version);
                    } else if (sharedPref.getInt("get_app_sort", R.id.rbAppUpdated) == R.id.rbAppInstalled) {
                        return Long.compare(s2.installedTime, s1.installedTime);
                    } else if (sharedPref.getInt("get_app_sort", R.id.rbAppUpdated) == R.id.rbAppUpdated) {
                        return Long.compare(s2.updatedTime, s1.updatedTime);
                    } else {
                        return s1.name.compareToIgnoreCase(s2.name);
                    }
                });
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Stops at the first selected row; zero rows give false.
     */
    public static boolean hasSelection(AppListAdapter ad) {
        boolean selection = false;
        for (int i = 0; i < ad.getItemCount() && !selection; i++) {
            if (ad.apps.get(i).selected) selection = true;
        }
        return selection;
    }

    /**
     * Static form used by the contextual bar callback.
     */
    public static void deselectAll(AppListAdapter ad) {
        ad.clearSelection();
    }

    /**
     * Counts only over apps, so rows hidden by a search are not counted even if their flag is
     * still set.
     */
    public final int countSelected() {
        int count = 0;
        for (int i = 0; i < getItemCount(); i++) {
            if (apps.get(i).selected) count++;
        }
        return count;
    }

    /**
     * finish triggers onDestroyActionMode, which clears the selection; the null check makes
     * repeated calls harmless.
     */
    public void closeActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    public static LinearLayout getPlaceholderView(AppListAdapter ad) {
        return ad.placeholderView;
    }

    /**
     * Called at the end of either loading phase. The empty view follows the shown count, and
     * loading is cleared before the progress check so this adapter already counts as finished in
     * it.
     */
    public static void onLoadComplete(AppListAdapter ad) {
        if (ad.emptyView != null) {
            if (ad.getItemCount() > 0) {
                ad.emptyView.setVisibility(View.GONE);
            } else {
                ad.emptyView.setVisibility(View.VISIBLE);
            }
        }
        ad.loading = false;
        // Hide the progress bar only once the other lists have finished loading too.
        if (ad.progressBar != null) {
            if (MainActivity.apkListAdapter != null && MainActivity.appListAdapter != null
                    && MainActivity.systemAppsAdapter != null
                    && !MainActivity.apkListAdapter.refreshing
                    && !MainActivity.appListAdapter.loading
                    && !MainActivity.systemAppsAdapter.loading) {
                ad.progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears the flags of shown rows, resets allSelected, hides the first three actions and
     * repaints all rows, but leaves the contextual bar open.
     */
    public final void clearSelection() {
        for (int i = 0; i < getItemCount(); i++) {
            if (apps.get(i).selected)
                apps.get(i).selected = false;
        }
        allSelected = false;
        if (actionMode != null) {
            actionMode.getMenu().getItem(0).setVisible(false);
            actionMode.getMenu().getItem(1).setVisible(false);
            actionMode.getMenu().getItem(2).setVisible(false);
        }
        notifyItemRangeChanged(0, getItemCount());
    }
}
