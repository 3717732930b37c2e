/*
 * Robolectric tests that drive a progress task from start to finish through its service, dialog
 * and notification. A task started from a settings screen starts the UI progress service and opens
 * the progress dialog activity. Each test then builds that service itself and registers its
 * binder, so the dialog can bind to it. Only after that is the dialog activity set up. Both tests
 * end by checking that the static `lib3c_progress_service.activities` list, which all tasks share,
 * is empty again.
 */
package lib3c.ui.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import lib3c.lib3c_2;
import lib3c.os.lib3c_task;
import lib3c.ui.R;
import lib3c.ui.settings.SettingsScreensTest;
import lib3c.ui.settings.lib3c_ui_settings;

@RunWith(RobolectricTestRunner.class)
public class TaskProgressTest {
	/** Starts a task that publishes one step of progress, then runs until it is cancelled */
	private static lib3c_task_progress started(lib3c_ui_settings screen, String title, int max, int progress, String message) {
		// The third constructor argument is passed as 0 in both tests.
		lib3c_task_progress task = new lib3c_task_progress(screen, title, 0) {
			@Override
			protected void doInBackground() {
				// Progress is published once, and then the loop keeps the task running by polling
				// `isCancelled` every 5 ms until a test cancels it; an interrupt ends it early.
				publishProgress1(max, progress, message);
				while (!isCancelled()) {
					try { Thread.sleep(5); } catch (InterruptedException e) { return; }
				}
			}
		};
		// Returns at once while `doInBackground` runs on another thread, so each check below must
		// wait for the background work.
		task.execute();
		return task;
	}

	@Test
	public void taskShowsItsProgressAndCancelStopsIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		lib3c_2.setAppContext(app);
		lib3c_ui_settings screen = Robolectric.buildActivity(lib3c_ui_settings.class).setup().get();

		// Step 5 of 10 should show as 50% and "5 / 10" in the dialog.
		lib3c_task_progress task = started(screen, "Exporting", 10, 5, "Half way");

		// started from a screen: the UI service runs and the progress dialog opens
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(lib3c_ui_progress_service.class.getName(), service.getComponent().getClassName());
		Intent dialogIntent = shadowOf(screen).getNextStartedActivity();
		assertEquals(lib3c_ui_progress.class.getName(), dialogIntent.getComponent().getClassName());
		assertEquals("Exporting", dialogIntent.getStringExtra(Intent.EXTRA_TITLE));

		// Robolectric records started services without creating them, so the service is built from
		// the recorded intent, with flags 0 and start id 1.
		lib3c_ui_progress_service progressService = Robolectric.buildService(lib3c_ui_progress_service.class, service).create().startCommand(0, 1).get();
		// Without this mapping, the dialog's bind to the service would never connect.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, lib3c_ui_progress_service.class), progressService.onBind(service));
		Robolectric.buildActivity(lib3c_ui_progress.class, dialogIntent).setup();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView percent = dialog.findViewById(R.id.percent1);
		TextView count = dialog.findViewById(R.id.count1);
		// Progress arrives asynchronously, so the test polls for the text instead of asserting it
		// at once.
		SettingsScreensTest.waitFor(() -> "50%".equals(percent.getText().toString()));
		assertEquals("5 / 10", count.getText().toString());
		assertEquals("Half way", ((TextView) dialog.findViewById(R.id.message)).getText().toString());

		// Cancel reaches the task through the service, the task ends and leaves the list
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Cancel goes from the dialog through the service to the task, and the task only reaches
		// FINISHED after its polling loop sees the cancel.
		SettingsScreensTest.waitFor(() -> task.getStatus() == lib3c_task.Status.FINISHED);
		assertTrue(task.isCancelled());
		// An empty list shows that the finished task was removed from it.
		assertTrue(lib3c_progress_service.activities.isEmpty());
	}

	@Test
	public void taskSentToTheBackgroundShowsItsProgressNotification() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		lib3c_2.setAppContext(app);
		lib3c_ui_settings screen = Robolectric.buildActivity(lib3c_ui_settings.class).setup().get();
		// Step 1 of 4 gives 25%; the message is null.
		lib3c_task_progress task = started(screen, "Importing", 4, 1, null);
		Intent service = shadowOf(app).getNextStartedService();
		ServiceController<lib3c_ui_progress_service> controller = Robolectric.buildService(lib3c_ui_progress_service.class, service).create().startCommand(0, 1);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, lib3c_ui_progress_service.class), controller.get().onBind(service));
		Robolectric.buildActivity(lib3c_ui_progress.class, shadowOf(screen).getNextStartedActivity()).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		SettingsScreensTest.waitFor(() -> "25%".equals(((TextView) dialog.findViewById(R.id.percent1)).getText().toString()));

		// Background: the dialog closes and the service shows the task in its notification
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main-thread work queued by the button click before the next start command.
		shadowOf(Looper.getMainLooper()).idle();
		// A second start command with the same intent, start id 2; after it the foreground
		// notification is awaited.
		controller.startCommand(0, 2);
		SettingsScreensTest.waitFor(() -> shadowOf(controller.get()).getLastForegroundNotification() != null);
		Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
		assertEquals(lib3c_progress_service.ID_NOTIFICATION_UI_BACKGROUND, shadowOf(controller.get()).getLastForegroundNotificationId());
		// The notification carries the same 25 percent that the dialog showed.
		assertEquals(25, notification.extras.getInt(Notification.EXTRA_PROGRESS));
		// Reads the intent wrapped in the notification's PendingIntent.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(lib3c_ui_progress.class.getName(), tap.getComponent().getClassName());
		assertEquals("background", tap.getAction());

		// a newer task opens its dialog; a tap on the older task's notification reopens the older
		// task's dialog, and the newer task keeps its own
		lib3c_task_progress newer = started(screen, "Exporting", 10, 5, null);
		// The dialog is reopened from the notification's intent, with the action "background".
		Robolectric.buildActivity(lib3c_ui_progress.class, tap).setup();
		AlertDialog reopened = ShadowAlertDialog.getLatestAlertDialog();
		SettingsScreensTest.waitFor(() -> "25%".equals(((TextView) reopened.findViewById(R.id.percent1)).getText().toString()));
		// Entry 0 is the older task, and the test expects its messenger to be null at this point.
		assertNull(lib3c_progress_service.activities.get(0).messenger);

		// Passing false cancels without interrupting, so each task ends through its own
		// `isCancelled` loop.
		newer.cancel(false);
		task.cancel(false);
		SettingsScreensTest.waitFor(() -> task.getStatus() == lib3c_task.Status.FINISHED && newer.getStatus() == lib3c_task.Status.FINISHED);
		assertTrue(lib3c_progress_service.activities.isEmpty());
	}
}
