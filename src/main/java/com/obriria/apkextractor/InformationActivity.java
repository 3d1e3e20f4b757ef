/*
 * Builds the information and settings screen: a toolbar, a PreferenceFragment inflated from an XML
 * resource, and a premium dialog whenever AppPreferences records no purchase. SettingsFragment
 * fills summaries for the APK folder and file extension, opens a store page, a store search or a
 * share chooser, and shows the app's version name. Its folder and extension entries open
 * AlertDialogPath and AlertDialogExtension, which check input, save it to AppPreferences and write
 * the new summary through the fragment's static Preference fields. Because those fields are
 * shared, a dialog updates whichever settings fragment was created most recently.
 */
package com.obriria.apkextractor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import dialogs.AlertDialogPremium;

import app.util.AppInstallHelper;

import app.files2.FileUtils;
import app.files.AppPreferences;

public class InformationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout is set first because setupToolbar and the fragment transaction need the
        // toolbar and content_frame it contains.
        setContentView(R.layout.activity_information);

        // setStatusBarColor exists only from Lollipop on; older devices keep their default colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(AppInstallHelper.getColor(this, R.color.black));
        }

        // Setup toolbar
        setupToolbar();

        // Add fragment
        showSettingsFragment();

        // Show dialog premium
        showPremiumDialog();
    }

    /**
     * Same toolbar setup as the list screen, but with a fixed title from resources. The up arrow
     * reaches closeActivity through onOptionsItemSelected.
     */
    private void setupToolbar() {

        Toolbar toolbar = findViewById(R.id.toolbar);

        if (toolbar != null) {

            toolbar.setTitle(getString(R.string.action_information));
            toolbar.setTitleTextColor(AppInstallHelper.getColor(this, R.color.black));
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            // Set icon image
            toolbar.setNavigationIcon(R.mipmap.ic_back);
        }

    }

    /*
   Show premium dialog
    */
    private void showPremiumDialog() {

        // A fresh AppPreferences is read on each call, so a purchase recorded since the last visit
        // is seen.
        AppPreferences settings = new AppPreferences(this);

        // The dialog appears every time onCreate runs while no purchase is recorded.
        if (!settings.isProductPurchase()) {

            AlertDialogPremium dialog = new AlertDialogPremium();
            dialog.show(getFragmentManager(), "");
        }
    }

    /*
    Replace fragment settings
     */
    private void showSettingsFragment() {

        // replace swaps out any fragment already in content_frame, so the frame holds a single
        // settings list.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, new SettingsFragment());
        fragmentTransaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The toolbar's up arrow closes the screen the same way the Back key does.
            case android.R.id.home:

                closeActivity();
                return true;

            default:

                return super.onOptionsItemSelected(item);
        }
    }

    /*
    Handle the click events on back button
     */
    @Override
    public void onBackPressed() {

        closeActivity();
    }

    /*
    Close activity
     */
    private void closeActivity() {

        // overridePendingTransition follows finish so the animation applies to this closing.
        finish();

        // Overridding the transition animation
        overridePendingTransition(R.anim.open_scale, R.anim.close_translate);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Overridding the transition animation
        overridePendingTransition(R.anim.open_scale, R.anim.close_translate);
    }

    /*
    Settings fragment with all header info
    */
    public static class SettingsFragment extends PreferenceFragment {

        /**
         * Static so the nested dialog fragments can update these summaries after saving. They
         * point at the most recently created fragment's preferences, and are released when that
         * fragment is destroyed.
         */
        private static Preference folderPathPreference;
        private static Preference extensionPreference;
        private static AppPreferences settings;

        /**
         * addPreferencesFromResource must run before any findPreference call, since only then do
         * the keyed preferences exist. Every key looked up below is expected in that XML.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences);

            // Get settings
            settings = new AppPreferences(getActivity());

            // Apk folder preference
            folderPathPreference = findPreference("folder_path");

            // The summary starts from the stored folder path; AlertDialogPath rewrites it after an
            // accepted change.
            folderPathPreference.setSummary(settings.getApkPathFolder());

            folderPathPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // The dialog reads the current path itself and reports back only by writing
                    // folderPathPreference's summary.
                    AlertDialogPath pathDialog = new AlertDialogPath();
                    pathDialog.show(getFragmentManager(), "");

                    return true;
                }
            });

            // Extension preference
            extensionPreference = findPreference("apk_extension");

            // The extension is stored without its dot, so one is prepended for display: a stored
            // "apk" shows as ".apk".
            String extension = "." + settings.getApkExtension();
            extensionPreference.setSummary(extension);

            extensionPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    AlertDialogExtension extensionDialog = new AlertDialogExtension();
                    extensionDialog.show(getFragmentManager(), "");

                    return true;
                }
            });

            // Rate us
            Preference rateApp = findPreference("rate");
            rateApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    try {
                        // A market URI asks a store app to open this package's own page, using the
                        // running package name.
                        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(goToMarket);
                        getActivity().overridePendingTransition(R.anim.open_translate, R.anim.close_scale);

                        return true;

                    } catch (Exception e) {

                        // If the intent cannot be started, for example when no installed app
                        // handles market links, the click is reported as unhandled and the screen
                        // carries on.
                        return false;
                    }
                }
            });

            // View more apps
            Preference moreApps = findPreference("more");
            moreApps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    try {
                        // Opens a store search by publisher name, with the same failure handling
                        // as the rating entry.
                        Uri uri = Uri.parse("market://search?q=pub:Example Apps");

                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(goToMarket);
                        getActivity().overridePendingTransition(R.anim.open_translate, R.anim.close_scale);

                        return true;

                    } catch (Exception e) {

                        return false;
                    }
                }
            });

            // Share
            Preference shareApp = findPreference("share");
            shareApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // ACTION_SEND with text/plain lets any text-sharing app receive the store
                    // link; createChooser shows the app picker on every share.
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);

                    String message = "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName();

                    sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                    sendIntent.setType("text/plain");

                    startActivity(Intent.createChooser(sendIntent, "Send to .."));

                    return true;
                }
            });

            // Version
            Preference versionApp = findPreference("version");
            // Stays empty if the package lookup fails, so the version summary is left blank.
            String version = "";

            try {
                // Flags of 0 are enough here because only versionName is read.
                PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                version = packageInfo.versionName;

            } catch (PackageManager.NameNotFoundException e) {
            }

            versionApp.setSummary(version);
        }

        /**
         * The check compares only extensionPreference because onCreate assigns all three statics
         * in the same call, so one match shows they were set by this fragment.
         */
        @Override
        public void onDestroy() {

            // Release the finished screen's preferences, unless a newer fragment holds the fields
            if (extensionPreference == findPreference("apk_extension")) {
                folderPathPreference = null;
                extensionPreference = null;
                settings = null;
            }
            super.onDestroy();
        }

        /*
        Alert dialog to change extension
        */
        public static class AlertDialogExtension extends DialogFragment {

            /**
             * Each dialog holds its own AppPreferences and view references, set in onCreateDialog.
             * Only the summary update goes through the outer fragment's static fields.
             */
            private EditText extensionEdit;
            private TextView infoText;
            private AppPreferences settings;


            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {

                // The activity's content view serves only as the parent for layout parameters;
                // attachToRoot false leaves the view for the builder to place.
                ViewGroup viewGroup = getActivity().findViewById(android.R.id.content);
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.alert_dialog_extension, viewGroup, false);

                // Get settings
                settings = new AppPreferences(getActivity());

                // Set dialog cancelable
                setCancelable(true);

                // Get info text
                infoText = dialogView.findViewById(R.id.tvInfo);

                // Get extension
                extensionEdit = dialogView.findViewById(R.id.etExtension);
                // The field is prefilled in the dotted form that the watcher and the Accept button
                // both expect.
                extensionEdit.setText("." + settings.getApkExtension());

                extensionEdit.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        // Get extension text
                        String extension = s.toString().trim();

                        // The hint tracks the ".ext" form: ".apk" hides it, while "apk", "." or an
                        // empty field shows it, as Accept keeps the old extension for those.
                        if (extension.length() > 0) {

                            if (extension.charAt(0) == '.'){

                                // For ".apk" this counts 3 characters after the dot. A lone "."
                                // gives 0, which keeps the hint visible.
                                int charWithoutDot = extension.substring(1).length();

                                // Check if extension it's OK
                                if (charWithoutDot > 0) {

                                    // Hide info text
                                    infoText.setVisibility(View.INVISIBLE);

                                } else {

                                    // Show info text
                                    infoText.setVisibility(View.VISIBLE);
                                }
                            } else {

                                // Show info text
                                infoText.setVisibility(View.VISIBLE);
                            }

                        } else {

                            // Show info text
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                // Add accept listener dialog
                Button btnAccept = dialogView.findViewById(R.id.btnRate);
                // The button label is uppercased at runtime from whatever text the layout gives
                // it.
                btnAccept.setText(btnAccept.getText().toString().toUpperCase());

                btnAccept.setOnClickListener(new View.OnClickListener() {

                    // Handle the accept button
                    @Override
                    public void onClick(View v) {

                        // Get extension text
                        String extension = extensionEdit.getText().toString().trim();

                        // Set extension if the text isn't empty
                        if (extension.length() > 0){

                            // Input is saved only if it starts with a dot and has text after it,
                            // and it is saved without the dot. ".xapk" stores "xapk", while
                            // "xapk", "." or blank input leave the stored value as it was.
                            if (extension.charAt(0) == '.'){

                                // Get extension without dot
                                extension = extension.substring(1);

                                if (extension.length() > 0) {

                                    settings.setApkExtension(extension);
                                }
                            }
                        }

                        // Set extension summary
                        String message = "." + settings.getApkExtension();
                        // The summary is rebuilt from storage, not from the typed text, so it
                        // always shows what was actually saved. It is written to the static
                        // preference of the latest settings fragment.
                        extensionPreference.setSummary(message);

                        // Dismiss dialog
                        dismissDialog();
                    }
                });

                // Add cancel listener dialog
                Button btnCancel = dialogView.findViewById(R.id.btnLater);
                btnCancel.setText(btnCancel.getText().toString().toUpperCase());
                btnCancel.setOnClickListener(new View.OnClickListener() {

                    // Handle the close button
                    @Override
                    public void onClick(View v) {

                        // Dismiss dialog
                        dismissDialog();
                    }
                });

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setView(dialogView);

                // builder.show() both builds and displays the AlertDialog, and that same instance
                // becomes this fragment's dialog.
                return builder.show();
            }

            private void dismissDialog() {

                // Dismisses only while the host activity is not finishing, the dialog is on screen
                // and the fragment is resumed; otherwise the click does nothing.
                if (getActivity() != null && !getActivity().isFinishing()) {

                    if (getDialog() != null && getDialog().isShowing() && isResumed()) {
                        getDialog().dismiss();
                    }
                }
            }
        }

        /*
        Alert dialog to change folder path
     */
        public static class AlertDialogPath extends DialogFragment {

            private EditText pathEdit;
            private TextView infoText;
            private AppPreferences settings;

            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {

                ViewGroup viewGroup = getActivity().findViewById(android.R.id.content);
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.alert_dialog_path, viewGroup, false);

                // Set dialog cancelable
                setCancelable(true);

                // Get info text
                infoText = dialogView.findViewById(R.id.tvInfo);

                // Get settings
                settings = new AppPreferences(getActivity());

                // Get path
                pathEdit = dialogView.findViewById(R.id.etPath);
                // Prefilled with the stored folder so the user edits the current value rather than
                // typing it from scratch.
                pathEdit.setText(settings.getApkPathFolder());

                pathEdit.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        // Get path text
                        String path = s.toString().trim();

                        // The hint is hidden exactly when FileUtils.checkFolderPath accepts the
                        // trimmed text, the same test the Accept button applies before saving.
                        if (FileUtils.checkFolderPath(path)) {
                            infoText.setVisibility(View.INVISIBLE);

                        } else {

                            // Show info text
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                // Add accept listener dialog
                Button btnAccept = dialogView.findViewById(R.id.btnRate);
                btnAccept.setText(btnAccept.getText().toString().toUpperCase());

                btnAccept.setOnClickListener(new View.OnClickListener() {

                    // Handle the accept button
                    @Override
                    public void onClick(View v) {

                        // A path that passes checkFolderPath is saved, its folder is created and
                        // it is shown in the summary. Any other path leaves storage untouched and
                        // puts the stored path back in the summary.
                        String path = pathEdit.getText().toString().trim();

                        // Check the path
                        if (FileUtils.checkFolderPath(path)) {

                            // Save path
                            settings.setApkPathFolder(path);

                            // Create folder
                            FileUtils.createApkFolder(path);

                            // Set path summary
                            folderPathPreference.setSummary(path);

                        } else {

                            // Restore path summary
                            folderPathPreference.setSummary(settings.getApkPathFolder());
                        }

                        // Dismiss dialog
                        dismissDialog();
                    }
                });

                // Add cancel listener dialog
                Button btnCancel = dialogView.findViewById(R.id.btnLater);
                btnCancel.setText(btnCancel.getText().toString().toUpperCase());
                btnCancel.setOnClickListener(new View.OnClickListener() {

                    // Handle the close button
                    @Override
                    public void onClick(View v) {

                        // Dismiss dialog
                        dismissDialog();
                    }
                });

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setView(dialogView);

                // As in the extension dialog, show() builds and displays the dialog that this
                // fragment then owns.
                return builder.show();
            }

            private void dismissDialog() {

                // Same guard as the extension dialog: no dismiss while the activity is finishing,
                // the dialog is hidden or the fragment is not resumed.
                if (getActivity() != null && !getActivity().isFinishing()) {

                    if (getDialog() != null && getDialog().isShowing() && isResumed()) {
                        getDialog().dismiss();
                    }
                }
            }
        }
    }
}
