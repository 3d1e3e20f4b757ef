/*
 * Backs a list of APK files with an ArrayAdapter whose contents are the files of allItems that
 * match the search text, plus a separate list of selected files for the multi-select actions.
 * setItems and filter rebuild the shown contents. selectItem, selectAllItems and
 * resetSelectedItems change the selection and redraw, and the delete, share and install actions
 * then act on selectedItems. Selection is matched by File equality, so a selected file is dropped
 * once setItems no longer contains it.
 */
package adapters;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.obriria.apkextractor.R;

import java.io.File;
import java.util.ArrayList;

import app.files2.FileUtils;
import app.util.AppInstallHelper;

/**
 * Adapter of the APK files in the APK folder. The selection is kept by file rather than by
 * position, so it stays on the same files while a search filters the list.
 */
public class ApkListAdapter extends ArrayAdapter<File> {

    /**
     * Row layout id, inflated in getView; it must contain tvApkName and tvApkSize.
     */
    private int resource;
    private String query = "";
    /**
     * The whole folder listing; the adapter's own contents are only its filtered part.
     */
    private ArrayList<File> allItems = new ArrayList<>();
    private ArrayList<File> selectedItems = new ArrayList<>();

    public ApkListAdapter(Context context, int resource) {
        super(context, resource);

        this.resource = resource;
    }

    /*
    Set the APK files of the folder, keeping the search text and the files still selected
     */
    public void setItems(ArrayList<File> items) {

        // The caller's list is kept by reference, so deleteSelectedItems removes files from that
        // same list.
        allItems = items;
        // Selected files that are gone from the folder are dropped, so no action can reach a file
        // that no longer exists.
        selectedItems.retainAll(items);

        filter(query);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A row passed back as convertView is reused; only a null one is inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        File file = getItem(position);

        TextView nameText = convertView.findViewById(R.id.tvApkName);
        TextView sizeText = convertView.findViewById(R.id.tvApkSize);

        nameText.setText(file.getName());
        sizeText.setText(FileUtils.fileSizeToMb(file.length()));

        // Selected items are drawn on a darker background
        if (selectedItems.contains(file)) {
            convertView.setBackgroundColor(AppInstallHelper.getColor(getContext(), R.color.dark_white));

        } else {
            convertView.setBackgroundColor(AppInstallHelper.getColor(getContext(), R.color.white));
        }

        return convertView;
    }

    /*
    Select the item, or clear it if it is already selected
     */
    public void selectItem(int position) {

        File file = getItem(position);

        if (selectedItems.contains(file)) {
            selectedItems.remove(file);

        } else {
            selectedItems.add(file);
        }

        notifyDataSetChanged();
    }

    public boolean isSelectedItem(int position) {

        return selectedItems.contains(getItem(position));
    }

    public boolean anyItemsHasSelected() {

        return selectedItems.size() > 0;
    }

    /*
    Show only the files whose name contains the text, ignoring case. An empty text shows them all
     */
    public void filter(String text) {

        // text must not be null. Example: "Chrome" becomes "chrome", which matches "chrome_1.apk"
        // and "Chrome.apk".
        query = text.toLowerCase();

        ArrayList<File> items = new ArrayList<>();

        for (File file : allItems) {

            if (file.getName().toLowerCase().contains(query)) {
                items.add(file);
            }
        }

        // clear and addAll each notify the list, so it redraws with the new contents.
        clear();
        addAll(items);
    }

    /*
    Delete the selected files from the folder and from the list
     */
    public void deleteSelectedItems() {

        // Each file is deleted from storage, then from both lists; remove on the adapter also
        // redraws it.
        for (File file : selectedItems) {

            FileUtils.delete(file.getPath());

            allItems.remove(file);
            remove(file);
        }

        selectedItems.clear();
    }

    /*
    Share the selected files in one chooser
     */
    public void shareSelectedItems() {

        ArrayList<Uri> uris = new ArrayList<>();

        for (File file : selectedItems) {

            // From Android 7.0 a file is shared through the app's FileProvider
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The authority must match a FileProvider the app declares, the same package name
                // plus .provider form that AppInstallHelper.getUri builds.
                String authority = getContext().getApplicationContext().getPackageName() + ".provider";
                uris.add(FileProvider.getUriForFile(getContext(), authority, file));

            } else {
                uris.add(Uri.fromFile(file));
            }
        }

        AppInstallHelper.shareApkVia(getContext(), uris);
    }

    /*
    Open the installer for each selected file
     */
    public void installSelectedApk() {

        // One installer screen is started per file, in selection order.
        for (File file : selectedItems) {

            AppInstallHelper.installApp(getContext(), file.getPath());
        }
    }

    /*
    Select every item shown, or clear them all
     */
    public void selectAllItems(boolean select) {

        // Only the items shown now are selected; files hidden by the search stay unselected.
        selectedItems.clear();

        if (select) {

            for (int i = 0; i < getCount(); i++) {
                selectedItems.add(getItem(i));
            }
        }

        notifyDataSetChanged();
    }

    public void resetSelectedItems() {

        selectedItems.clear();

        notifyDataSetChanged();
    }
}
