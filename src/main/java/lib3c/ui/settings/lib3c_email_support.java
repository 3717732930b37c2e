/*
 * Gathers diagnostic data for a support request into files under the app data directory's support
 * folder, then hands them to an email composer. A progress task's background step writes a sorted
 * preference dump and an app_info.txt of package, licence, device, kernel, permission and
 * storage-grant details. It then attaches any crash report, extra UI support files, a zipped debug
 * capture and a fresh logcat dump. onPostExecute runs after that step, sets the subject and
 * recipient, and sends. The static debugging process links this class to whatever started a debug
 * capture.
 */
package lib3c.ui.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.Context;
import android.content.UriPermission;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import lib3c.files.lib3c_file_create;
import lib3c.files.lib3c_file_readers;
import lib3c.files.lib3c_files;
import lib3c.files.lib3c_zip_config;
import lib3c.inapps.lib3c_inapp;
import lib3c.lib3c_2;
import lib3c.lib3c_strings;
import lib3c.lib3c_utils;
import lib3c.os.lib3c_process;
import lib3c.settings.lib3c_settings;
import lib3c.signatures.lib3c_validation;
import lib3c.ui.R;
import lib3c.ui.lib3c_ui_files;
import lib3c.ui.progress.lib3c_task_progress;
import lib3c.ui.settings.dialogs.lib3c_dialog_donate;
import lib3c.ui.utils.lib3c_email;
import lib3c.ui.utils.lib3c_ui_utils;

public class lib3c_email_support {
	/**
	 * Recipient address assigned to the email in onPostExecute.
	 */
	public static final String email_support = "support@mail.example";
	
	/**
	 * Handle to a running debug capture process; when it is non-null at support time, the task
	 * kills it, resets it to null and attaches debug.txt zipped as debug.zip.
	 */
	public static lib3c_process debugging = null;

	/**
	 * The optional question is appended to the subject after the device model, e.g. "Support
	 * Request - Pixel 7 - crash"; a null question adds nothing.
	 */
	public static void sendEMailSupport(Context ctx, String question) {
		new lib3c_task_progress(ctx, ctx.getString(R.string.text_preparing), R.drawable.sms) {
			// Created on the calling thread and shared by both phases: doInBackground fills its
			// files and body text, and onPostExecute sends it.
			final lib3c_email email = new lib3c_email(ctx);
			
			@Override
			protected void doInBackground() {
				String data_dir = lib3c_settings.getAppDataLocation(context);
	
				// Write preferences 
				Map<String,?> keys = lib3c_settings.getSharedPrefs().getAll();	
				BufferedOutputStream bos_debug1 = email.create(data_dir + "/support/prefs.txt");
				// Keys are ordered ignoring case, so "Alpha", "beta" and "Gamma" print
				// alphabetically; keys that differ only by case compare equal in this set and only
				// one of them is kept.
				SortedSet<String> sorted_set = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
				sorted_set.addAll(keys.keySet());
				for (String key : sorted_set) {
					Object value = keys.get(key);
					// Null preference values are written as the literal text "null".
					String str_value = value != null ? value.toString() : "null";
					email.print(bos_debug1, key + " = " + str_value + "\r\n");
				}
				email.close(bos_debug1);
				
	
				// Write crash debug file
				publishProgress1(70, 5, "Adding crash reports");
	
				String crashfile = lib3c_settings.getAppCrashFile(context);
				File crash = new File(crashfile);
				// After a successful rename the crash file no longer exists at its original path,
				// so it is attached as crash_report.txt; if the rename fails, the original file is
				// attached where it is.
				if (crash.exists()) {
					File next = new File(data_dir + "/support/crash_report.txt");
					if (crash.renameTo(next))
						email.files.add(next.getAbsolutePath());
					else
						email.files.add(crashfile);
				}
	
				// Write app_info.txt with version & root info
				BufferedOutputStream bos_debug = email.create(data_dir + "/support/app_info.txt");
	
				publishProgress1(70, 25, "Adding installation information");
	
				String app_package = context.getPackageName();
				String app_version = "unknown";
				String app_code = "";
				// The compressed flag switches the separator after the package name from "." to a
				// space and drops the version code from the line below.
				boolean compressed = lib3c_validation.checkAPK(context);
				boolean isPro = lib3c_inapp.checkKey(context);
	
				PackageInfo info = null;
				PackageManager pm = context.getPackageManager();
				try {
					info = pm.getPackageInfo(app_package, 0);
					app_version = info.versionName;
					// remove code if compressed
					if (!compressed)
						app_code = ", code: " + info.versionCode;
	
					// Example: package "a.b", not compressed, version "1.2", code 5, pro key
					// present gives "App Package: a.b. version: 1.2, code: 5, pro".
					email.print(bos_debug, "App Package: " + app_package + (compressed ? " " : ".")  + " version: " + app_version + app_code + ", " + (isPro ? "pro" : "") + "\r\n\r\n");
				} catch (Exception pnfe) {
					email.print(bos_debug, "App Package: " + app_package + (compressed ? " " : "."
							) + "  version: unknown\r\n");
					app_version = "unknown";
				}
	
				// 0 is PackageManager.PERMISSION_GRANTED; account names are joined with " - ",
				// which also leaves a trailing separator.
				if (context.checkCallingOrSelfPermission("android.permission.GET_ACCOUNTS") == 0) {
					StringBuilder emails = new StringBuilder();
					for (Account account : AccountManager.get(
							context).getAccountsByType("com.google")) {
						emails.append(account.name).append(" - ");
					}
					email.print(bos_debug, "Google accounts: " + emails + "\r\n\r\n");
				}
	
				// Arrays.asList is fixed-size, so it is copied into an ArrayList before the
				// donation IDs are appended; only licensed IDs are printed, each with its value
				// true.
				ArrayList<String> all_inapps = new ArrayList<>(Arrays.asList(lib3c_inapp.getInApps().getAllIDs()));
				Collections.addAll(all_inapps, lib3c_dialog_donate.donations);
				for (String inapp : all_inapps) {
					if (lib3c_inapp.isLicensed(context, inapp, false)) {
						email.print(bos_debug, inapp + ": " + lib3c_inapp.isLicensed(context, inapp, false) + "\r\n");
					}
				}
				email.print(bos_debug, "\r\n");
	
				// getInstallerPackageName returns null when the installer is unknown, which prints
				// as "null".
				String installer = pm.getInstallerPackageName(app_package);
				email.print(bos_debug, "Market (google): " + installer + "\r\n\r\n" );
	
				email.print(bos_debug, "Installed: " + context.getApplicationInfo().sourceDir + "\r\n\r\n");
	
				// Message generated
				email.mailContent.append("Please describe your question(s)/comment(s)/issue(s) below (").append(app_package).append(compressed ? " " : ".").append("):").append("version ").append(app_version).append("\r\n\r\n");
	
				String model = Build.MANUFACTURER + " - " + Build.MODEL + " - " + Build.PRODUCT + " - " + Build.DEVICE;
				email.print(bos_debug, "Build: " + model + "\r\n\r\n");
	
				String library_ok = String.valueOf(lib3c_2.isLibraryOK());
				String rooted = lib3c_2.haveRoot() + " / " + lib3c_2.havePseudoRoot() + " (" + lib3c_2.su_version + ")";
				email.print(bos_debug, "Library OK: " + library_ok + ", rooted: " + rooted + "\r\n\r\n");
	
				int memory = -1;
				// getMemoryClass reports megabytes; memory stays -1 when the ActivityManager
				// service is unavailable.
				ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				if (actManager != null)
					memory = actManager.getMemoryClass();
	
				email.print(bos_debug, "Memory free: " + lib3c_strings.getAdvancedKb(Runtime.getRuntime().freeMemory()) + " / " + lib3c_strings.getAdvancedKb(Runtime.getRuntime().totalMemory()) + "\r\n");
				email.print(bos_debug, "Memory limits: " + lib3c_strings.getAdvancedKb(Runtime.getRuntime().maxMemory()) + " / " + lib3c_strings.getAdvancedMb(memory*1024) + "\r\n");
				String strDpi = context.getString(R.string.debug_density);
				email.print(bos_debug, "Screen density: " + strDpi + "\r\n\r\n");
	
				email.print(bos_debug, "\r\n");
				// isDozed is negated, so true here means the app is not subject to doze.
				email.print(bos_debug, "Doze white-listed: " + !lib3c_ui_utils.isDozed(context) + "\r\n");
				email.print(bos_debug, "\r\n");
	
				email.print(bos_debug, "Android: API" + Build.VERSION.SDK_INT + " ABI " + Build.CPU_ABI + "\r\n");
				String version = Build.DISPLAY + " " + Build.FINGERPRINT;
				email.print(bos_debug, "ROM: " + version + "\r\n\r\n");
	
				email.print(bos_debug, "\r\n");
				email.print(bos_debug, "SELinux: " + lib3c_files.isSecurityEnforced() + " / " + lib3c_files.isBinarySecurityEnforced() + "\r\n");
				email.print(bos_debug, "\r\n");
	
				email.print(bos_debug, "Arch: " + lib3c_utils.getSystemArch() + " (" +  System.getProperty("os.arch") + ")\r\n");
				email.print(bos_debug, "\r\n");
	
				email.print(bos_debug, "Kernel: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + "\r\n");
	
				String kernel_version = lib3c_file_readers.readFile("/proc/version");
				email.print(bos_debug, "Kernel version: " + kernel_version + "\r\n\r\n");
	
				email.print(bos_debug, "\r\n");
				try {
					// Each permission the package requests is listed with whether it is currently
					// granted; a package with no requested permissions prints nothing.
					PackageInfo inf = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_PERMISSIONS);
					if (inf.requestedPermissions != null) {
						for (String permission : inf.requestedPermissions) {
							email.print(bos_debug, permission + ": " + (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) + "\r\n");
						}
					}
				} catch (PackageManager.NameNotFoundException ignored) {
					email.print(bos_debug, "Fail to get permissions list" + "\r\n");
				}
				email.print(bos_debug, "\r\n");
	
				// Lists each storage access framework URI grant the app has persisted.
				List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
				
				for (UriPermission perm : permissions) {
					email.print(bos_debug, "SAF permission: " + perm.getUri() + "\r\n");
				}
				email.print(bos_debug, "\r\n");
	
				// app_info.txt is closed before extra support files and the debug zip are added.
				email.close(bos_debug);
	
				// Add extras to support
				lib3c_ui_utils.getUISettings().addSupportFiles(ctx, email, data_dir, this);
				
				if (debugging != null) {
					Log.w("3c.ui", "Terminating debug process " + debugging);
					debugging.kill();
					Log.w("3c.ui", "Terminated debug process " + debugging);
					debugging = null;
					// The capture process is killed first so that debug.txt is no longer being
					// written when it is zipped.
					lib3c_zip_config config = new lib3c_zip_config(null, false, lib3c_file_create.create(data_dir + "/support/debug.zip"), false, false, null);
					config.addFile(lib3c_file_create.create(data_dir + "/support/debug.txt"));
					lib3c_ui_files.createZIPFile(ctx, config, this);
					email.files.add(data_dir + "/support/debug.zip");
				}
				
	
				// gather logcat data		
				publishProgress1(70, 60, "Adding app logcat");
				// Any previous logcat.txt is removed so that the dump below, taken with -d (dump
				// and exit), writes a fresh file.
				new File(data_dir + "/support/logcat.txt").delete();
				new File(data_dir + "/support/logcat.txt").delete();
				lib3c_2.runScript(false, "logcat -d -v time -f " + data_dir + "/support/logcat.txt", 2000);
				email.files.add(data_dir + "/support/logcat.txt");
			}

			@Override
			protected void onPostExecute(Void dummy) {
				// The parent's post-execute handling runs before the email is composed and sent.
				super.onPostExecute(dummy);
				
				email.subject = "Support Request - " + Build.MODEL + (question == null ? "" : " - " + question);
				email.recipients = email_support;
				email.send(context.getString(R.string.text_request_support));
			}
		}.executeParallel();
	}
}
