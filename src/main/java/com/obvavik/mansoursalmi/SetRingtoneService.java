/*
 * Copies one audio item into public storage and makes it the device's default sound of the
 * requested type. The work runs on the IntentService worker thread, one intent at a time. Any
 * exception on the way, from the copy, the MediaStore insert or the RingtoneManager call, turns
 * the broadcast into ERROR; otherwise RINGTONE_SET goes out. Callers learn the outcome only
 * through that local broadcast.
 */
package com.obvavik.mansoursalmi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a playlist item as the default ringtone, notification or alarm sound: the file is copied to
 * the matching public folder, registered with MediaStore and handed to RingtoneManager. The
 * outcome is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	/**
	 * Extras: AUDIO_ITEM, AUDIO_FOLDER (the playlist's asset folder) and RINGTONE_TYPE (one of
	 * RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM).
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.example.podcastapp.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.example.podcastapp.SetRingtoneService.AUDIO_FOLDER");
		// A missing type counts as a ringtone.
		int type = intent.getIntExtra("com.example.podcastapp.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result = new Intent("com.example.podcastapp.SetRingtoneService.RINGTONE_SET");
		try {
			// Notification and alarm each get their own folder; any other type value, including
			// ringtone, goes to the Ringtones folder.
			File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: (type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES));
			directory.mkdirs();
			// The file takes its name from the last path segment of the item's URI, so an existing
			// file of that name is overwritten by the FileOutputStream below.
			File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
			// Assets are opened under the folder when one is given, else at the item's URI as a
			// plain asset path; every other item is fetched from its URL.
			InputStream in = (item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
					: new URL(item.uri).openStream());
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
				out.write(buffer, 0, count);
			}
			out.close();
			in.close();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
			// The three flags follow the type, so for each of the three known types exactly one of
			// them is true.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (Exception e) {
			e.printStackTrace();
			result = new Intent("com.example.podcastapp.SetRingtoneService.ERROR");
		}
		// The category lets the broadcast match receivers whose filter adds CATEGORY_DEFAULT, as
		// Host.record does in the tests.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
