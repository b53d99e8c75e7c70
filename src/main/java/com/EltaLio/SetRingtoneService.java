/*
 * Sets a track as a system sound on IntentService's worker thread, one intent at a time. The steps
 * run in a fixed order: copy writes the track into a public folder chosen by the sound type,
 * register records that file in the media store, and the returned store uri becomes the default
 * for the type. Any checked or unchecked failure along the way is caught, so every handled intent
 * ends in exactly one local broadcast, RINGTONE_SET or ERROR, sent with the default category.
 */
package com.EltaLio;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the ringtone, the notification sound or the alarm: copies it (from the assets,
 * a file or the web) to the matching public folder, adds it to the media store and sets it as
 * the default of its type. Tells RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extra keys and reply actions are this prefix plus a name, so callers send PREFIX +
     * "AUDIO_ITEM" and listen for PREFIX + "RINGTONE_SET" or PREFIX + "ERROR".
     */
    private static final String PREFIX = "com.EltaLio.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means TYPE_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply;
        try {
            // A missing item or a live stream is thrown like any other failure, so it also ends in
            // the ERROR reply.
            if (item == null || item.type.isLiveStream()) {
                throw new IOException("No track to set");
            }
            File target = copy(item, folder, type);
            Uri sound = register(item, target, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            reply = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            reply = new Intent(PREFIX + "ERROR");
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** Copies the track into the public folder of its sound type. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        // TYPE_ALARM maps to Alarms and TYPE_NOTIFICATION to Notifications; any other value,
        // TYPE_RINGTONE included, maps to Ringtones.
        String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(dirName);
        // mkdirs runs only when the folder is missing, and a failed mkdirs stops the copy.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot make " + dir);
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        // The file name is the uri's last segment, so "tones/bell.ogg" becomes bell.ogg; a null or
        // empty segment becomes "sound". An existing file of that name is overwritten.
        File target = new File(dir, name != null && name.length() > 0 ? name : "sound");
        InputStream in;
        HttpURLConnection connection = null;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else if (item.isRemote()) {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            // Both waits are capped at 15 seconds, so a stalled server raises an IOException
            // instead of blocking the worker thread.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
            }
            in = connection.getInputStream();
        } else {
            in = new FileInputStream(item.uri);
        }
        // The nested finally blocks close the output before the input, and close the input and
        // connection even when the target cannot be opened.
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[16384];
                // A read into a non-empty buffer returns at least one byte or -1 at the end, so
                // the loop stops only at end of stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
        return target;
    }

    /** Adds the copied file to the media store as a sound of its type. */
    private Uri register(AudioItem item, File file, int type) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        String name = file.getName().toLowerCase();
        // The extension is matched in lower case, so BELL.OGG gives audio/ogg; any extension not
        // listed gets audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, name.endsWith(".ogg") ? "audio/ogg"
                : name.endsWith(".wav") ? "audio/x-wav" : name.endsWith(".m4a") ? "audio/mp4" : "audio/mpeg");
        // For each of the three standard types exactly one of these flags is true, which puts the
        // file in that type's picker list.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // The table is picked from the file path, so a file under external storage goes to the
        // external audio table.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        // A copy added before is replaced, so the store holds one entry for the file.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
        Uri sound = getContentResolver().insert(table, values);
        // A null insert is turned into an IOException, so the default is never set to a missing
        // entry.
        if (sound == null) {
            throw new IOException("The media store did not take " + file);
        }
        return sound;
    }
}
