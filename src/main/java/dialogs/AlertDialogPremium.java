/*
 * Builds a framework AlertDialog with a title and message from resources, a restore button and a
 * close button. The restore button starts a billing client connection and passes a
 * RestoreBillingListener for the host activity. Because the class extends the framework
 * DialogFragment, it has to be shown through the activity's framework FragmentManager, not the
 * AndroidX one.
 */
package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obriria.apkextractor.R;

import app.billing.callbacks.RestoreBillingListener;
import app.util.AppInstallHelper;

/**
 * Premium dialog shown while the product has not been purchased. It only offers to restore a
 * purchase made before.
 */
public class AlertDialogPremium extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.premium_title);
        builder.setMessage(R.string.premium_message);

        // Restore purchases through the billing client
        builder.setPositiveButton(R.string.premium_restore, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The cast requires the hosting activity to be an AppCompatActivity; any other
                // host throws ClassCastException when the button is tapped.
                AppInstallHelper.getBillingClient(getActivity()).startConnection(new RestoreBillingListener((AppCompatActivity) getActivity()));
            }
        });

        // Close the dialog
        builder.setNegativeButton(R.string.premium_close, null);

        return builder.create();
    }
}
