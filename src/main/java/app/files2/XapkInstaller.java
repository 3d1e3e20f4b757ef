/*
 * Moves a package file into a target folder off the main thread, then installs it in one of two
 * ways: as a single app through a helper, or as a set of split APKs through the platform
 * PackageInstaller. MoveAndInstallTask shows the progress bar, moves the file in the background,
 * hides the bar and then calls installXapk. installXapk keeps only files with an apk extension.
 * installApks adds up their sizes, creates one session, streams each file into it with
 * writeApkToSession and commits it with a PendingIntent aimed at APKInstallService, which receives
 * the result. The packageInstaller field is set by installApks and read by writeApkToSession, so
 * installApks must run first.
 */
package app.files2;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.ProgressBar;

import app.util.AppInstallHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import service.APKInstallService;

public class XapkInstaller {
	public PackageInstaller packageInstaller;
	/**
	 * Used to start the helper install and to build the service Intent and PendingIntent for the
	 * commit.
	 */
	public Context context;
	public ProgressBar progressBar;
	
	public XapkInstaller(Context context, ProgressBar progressBar) {
		this.context = context;
		this.progressBar = progressBar;
	}
	
	/**
	 * Being an inner class, the task reaches the outer context and installXapk; its own
	 * progressBar field shadows the outer one.
	 */
	@SuppressLint("StaticFieldLeak")
	public class MoveAndInstallTask extends AsyncTask <Void, Void, Void> {
		public File[] files;
		public String sourcePath;
		public String targetDir;
		public String packageName;
		/**
		 * When true, onPostExecute installs packageName through the helper and ignores files.
		 */
		public boolean singleApk; 
		public ProgressBar progressBar;
		
		public MoveAndInstallTask(ProgressBar progressBar, 
			File[] files, String targetDir, String sourcePath, String packageName, boolean singleApk) {
			this.progressBar = progressBar;
			this.files = files;
			this.targetDir = targetDir;
			this.sourcePath = sourcePath;
			this.packageName = packageName;
			this.singleApk = singleApk;
		}
		
		@Override
		public void onPreExecute() {
			if(progressBar != null)
			    progressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		public Void doInBackground(Void... unused) {
			File source = new File(sourcePath);
			// only move the file when it is not already in the target directory
			if (source.getParent() != null && !source.getParent().equalsIgnoreCase(targetDir)) {
				// The moved file keeps its own name; a source whose parent is null is left where
				// it is.
				File target = new File(targetDir + File.separator + source.getName());
				FileUtils.moveFile(source, target);
			}
			return(null);
		}
		
		@Override
		public void onPostExecute(Void unused) {
			if(progressBar != null)
			    progressBar.setVisibility(View.GONE);
		    
			// The install starts only after the move has finished and the bar is hidden, on the UI
			// thread.
			if(singleApk)
			    AppInstallHelper.installApp(context, packageName);
			else if(files != null){
				installXapk(files);
			}
		}
	}
		
	/**
	 * Streams one file into an open session under fileName. For a regular file its real length
	 * replaces the given length. No error ever reaches the caller: a failed write abandons the
	 * session, so it can no longer be committed.
	 */
	public final void writeApkToSession(long length, int sessionId, String fileName, String path) {
		// Below Lollipop the method does nothing.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
		    // "-" marks an entry without a file to write
		    if ("-".equals(path)) {
                path = null;
            } else if (path != null) {
                File file = new File(path);
                if (file.isFile()) {
                    // The given length is kept only when path is not a regular file; for example,
                    // a passed length of 100 for a 2048-byte file becomes 2048.
                    length = file.length();
                }
            }
		    
		    PackageInstaller.Session session = null;
		    InputStream in = null;
		    OutputStream out = null;
            try {
                // A null or "-" path opens nothing, so no entry is written and the session is
                // neither used nor abandoned.
                if(path != null) {
                    session = packageInstaller.openSession(sessionId);
                    in = new FileInputStream(path);
                    // Offset 0 and the length tell the session how many bytes to expect under
                    // fileName.
                    out = session.openWrite(fileName, 0, length);
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    // fsync pushes the written bytes to storage before the stream is closed.
                    session.fsync(out);
                    out.flush();
                    out.close();
                    in.close();
                }
            } catch (Throwable error) {
                if (session != null) {
                    session.abandon();
                }
            } finally {
                // After a write these closes repeat the earlier ones, and their errors are ignored.
                try {
                    if (in != null) in.close();
                    if (out != null) out.close();
                } catch (Throwable ignored) {
                }
                if (session != null) {
                    // Closing releases only this handle; the session stays open by id for more
                    // writes and the commit.
                    session.close();
                }
            }
		}
	}
	
	public final void installApks(ArrayList<String> apkPaths) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			packageInstaller = context.getPackageManager().getPackageInstaller();
			// Both maps are keyed by file name, so two paths with the same name keep only the
			// later one, and that name is written once.
			HashMap<String, Long> sizeBytesMap = new HashMap <String, Long> ();
			HashMap<String, String> filePathMap = new HashMap <String, String> ();
			
			long totalSizeBytes = 0;
			try {
				for(String path : apkPaths) {
					File file = new File(path);
					// Paths that are not regular files are dropped and add nothing to the total;
					// for example, files of 10 MB and 4 MB give a session size of 14 MB.
					if (file.isFile()) {
						sizeBytesMap.put(file.getName(), file.length());
						filePathMap.put(file.getName(), path);
						totalSizeBytes += file.length();
					}
				}
			} catch (Throwable ignored) {
			}
				
			PackageInstaller.SessionParams sessionParams = 
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP? 
					new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL) : null;
			if(sessionParams != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// The total lets the system check for enough space before any file is written.
				sessionParams.setSize(totalSizeBytes);
			}
			
			// If createSession throws, nothing is written or committed.
			int sessionId = 0;
			try {
				if(sessionParams != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					sessionId = packageInstaller.createSession(sessionParams);
				}
			} catch (Throwable error) {
				return;
			}
			
			try {
				// HashMap order is unspecified, so files are written in no fixed order, each
				// through its own handle to the same session id.
				for (Map.Entry<String, Long> entry : sizeBytesMap.entrySet()) {
					writeApkToSession(entry.getValue(), sessionId, entry.getKey(), 
						filePathMap.get(entry.getKey()));
				}
				
				PackageInstaller.Session session = null;
				try {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						// The session is reopened after all writes; commit hands the install to
						// the system, which reports the status to APKInstallService through the
						// PendingIntent.
						session = packageInstaller.openSession(sessionId);
						Intent intent = new Intent(context, APKInstallService.class);
						PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_MUTABLE);
						session.commit(pendingIntent.getIntentSender());
						session.close();
					}	
				} catch (Throwable ignore) {
					if (session != null) {
						session.close();
					}
				}
			} catch (Throwable ignore) {
			}
		}
	}

	public void installXapk(File[] files) {
		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				ArrayList<String> apkPaths = new ArrayList<>();
				for (File file : files) {
					String fileName = file.getName();
					boolean isApk = false;
					try {
						// Takes the text after the last dot; a name with no dot is compared whole,
						// and case is ignored, so base.apk and Split.APK both match.
						String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
						isApk = extension.toLowerCase().equalsIgnoreCase("apk");
					} catch (Throwable ignored) {}
					if(isApk) {
						apkPaths.add(file.getAbsolutePath());
					}
				}
				installApks(apkPaths);
			}
		} catch (Throwable err) {
			err.printStackTrace();
		}
	}
}
