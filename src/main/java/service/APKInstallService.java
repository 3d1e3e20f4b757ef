/*
 * Receives the result of a PackageInstaller commit as a started service, acts on the status, and
 * stops itself after each call.
 */
package service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import com.obriria.apkextractor.MainActivity;
import com.obriria.apkextractor.R;

public class APKInstallService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// -999 stands for an intent with no status, which falls through to the failure toast.
			int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
			// The system needs the user to confirm, so the confirmation intent it supplied is
			// launched; NEW_TASK is needed because a service has no activity task.
			if(status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
			    Intent userIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if(userIntent != null)
			        userIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(userIntent);
			} else if(status == PackageInstaller.STATUS_SUCCESS) {
                 // On success, each app list that exists reloads so the new package shows.
                 if(MainActivity.apkListAdapter != null)
                 	    MainActivity.apkListAdapter.refreshData();
                 if(MainActivity.appListAdapter != null)
                        MainActivity.appListAdapter.refreshData();
			} else {
                Toast.makeText(this, getApplicationContext().getString(R.string.xapk_install_failed), Toast.LENGTH_LONG).show();
			}
		}
		stopSelf();
		// The service is not recreated if killed, since each result arrives with its own intent.
		return START_NOT_STICKY;
	}
	
}
