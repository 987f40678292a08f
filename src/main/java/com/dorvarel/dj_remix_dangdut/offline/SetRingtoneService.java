/*
 * An IntentService, so each request runs on its worker thread one at a time. onHandleIntent reads
 * the item, folder and sound type from extras and opens the item through openItem.
 * copyToMediaStore writes the sound and returns its content Uri, which RingtoneManager makes the
 * default. The outcome goes out as a local broadcast, so only receivers registered with
 * LocalBroadcastManager in this app hear it.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an audio item (a bundled asset under the list folder, or its downloaded cache file) to
 * shared storage, registers it in MediaStore as ringtone, notification or alarm sound, makes it
 * the default sound of that type and broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The extra keys use the com.example prefix, so senders must use these exact strings.
		AudioItem item = intent.getParcelableExtra("com.example.dj_remix_dangdut.offline.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.example.dj_remix_dangdut.offline.SetRingtoneService.AUDIO_FOLDER");
		// With no type extra the sound becomes the phone ringtone.
		int type = intent.getIntExtra("com.example.dj_remix_dangdut.offline.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

		// Starts as ERROR and switches only after every step succeeds. A stream that has not been
		// downloaded, a failed insert or an IOException all leave ERROR.
		String action = "com.example.dj_remix_dangdut.offline.SetRingtoneService.ERROR";
		try {
			InputStream in = openItem(item, folder);
			if (in != null) {
				Uri uri = copyToMediaStore(in, item, type);
				if (uri != null) {
					RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
					action = "com.example.dj_remix_dangdut.offline.SetRingtoneService.RINGTONE_SET";
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Always sent, whether or not the sound was set.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
	}

	// An asset opens as folder + "/" + uri, as the list screen opens it. Any other item is read
	// from its file in the shared download cache; null when it has not been downloaded.
	private InputStream openItem(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			String path = item.uri;
			// A null or empty folder leaves the uri as the whole asset path.
			if (folder != null && !"".equals(folder)) {
				path = folder + "/" + path;
			}
			return getAssets().open(path);
		}

		// The item must have been downloaded by AudioCacheService into the cache named
		// audio_cache.dat; otherwise openItem returns null.
		AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
		if (cache != null && cache.isDownloaded(item.uri)) {
			return new FileInputStream(cache.getFilePath(item.uri));
		}
		return null;
	}

	// From Android Q on, the media store places the file under the relative path itself; before
	// that the file is written to the public directory and registered by its path.
	private Uri copyToMediaStore(InputStream in, AudioItem item, int type) throws IOException {
		// Any type other than notification or alarm goes under the ringtones directory.
		String directory = Environment.DIRECTORY_RINGTONES;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
		}
		else if (type == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
		}

		// Example: an item uri ending in "song.mp3" gives that file name and the extension "mp3".
		// With no dot, lastIndexOf gives -1, and adding one makes the whole name the extension.
		String fileName = Uri.parse(item.uri).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(fileName.lastIndexOf('.') + 1));
		if (mimeType != null) {
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		}
		// Exactly one of these flags is true for each of the three RingtoneManager types.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// The input stream is closed on both branches: copy closes it, and the else closes it
			// directly.
			if (uri != null) {
				copy(in, resolver.openOutputStream(uri));
			}
			else {
				in.close();
			}
			return uri;
		}

		// Before Android Q the file is written into the public directory itself and registered
		// through its DATA path. mkdirs' result is not checked.
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		dir.mkdirs();
		File file = new File(dir, fileName);
		copy(in, new FileOutputStream(file));
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
	}

	/**
	 * Closes both streams when it finishes, whether or not it succeeded, so callers hand over
	 * ownership of both.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
