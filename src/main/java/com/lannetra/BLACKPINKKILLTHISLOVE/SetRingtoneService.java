/*
 * Runs on the IntentService worker thread, one request at a time: onHandleIntent copies the chosen
 * track to public storage, registers the copy in MediaStore, then makes it the system default for
 * the requested type. Any exception along that path becomes one ERROR broadcast carrying its
 * message, so a caller gets exactly one of the two outcome actions. Broadcasts go through
 * LocalBroadcastManager, so only receivers in this process see them.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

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
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (bundled asset or remote file) to the public folder of its sound type, registers
 * the copy with MediaStore and makes it the default ringtone, notification or alarm sound. Sends
 * RINGTONE_SET when done or ERROR with a message.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Every action and extra key below is built from this prefix, and receivers and senders must
     * use these exact strings.
     */
    private static final String PREFIX = "com.sampledev.BLACKPINKKILLTHISLOVE.SetRingtoneService.";

    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";
    public static final String ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type defaults to the ringtone, which also selects the ringtones folder in
        // directoryFor.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            // The order matters: the file must be fully written before MediaStore registers its
            // path, and the content URI must exist before it can become the default.
            File file = copyTrack(item, folder, type);
            Uri uri = register(file, item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(new Intent(RINGTONE_SET));
        } catch (Exception e) {
            // Any failure, including a missing AUDIO_ITEM extra that leaves item null, ends here
            // as a single ERROR broadcast.
            Intent error = new Intent(ERROR);
            // String.valueOf turns a null exception message into the text "null" instead of
            // passing null to the format string.
            error.putExtra(ERROR_MESSAGE, getString(R.string.ringtone_not_set, String.valueOf(e.getMessage())));
            broadcast(error);
        }
    }

    /**
     * Copies the asset folder + "/" + uri, or the remote file, into the public folder of the type.
     */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        // mkdirs returns false when the folder already exists, which is fine here; a folder that
        // cannot be made surfaces when FileOutputStream fails.
        File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
        dir.mkdirs();
        InputStream in;
        String name;
        if (item.isAsset()) {
            in = getAssets().open(folder + "/" + item.uri);
            // The copy keeps the asset's own name without its subfolders, e.g. uri "songs/a.mp3"
            // gives a.mp3.
            name = new File(item.uri).getName();
        } else {
            // An HTTP error status makes getInputStream throw.
            in = new URL(item.uri).openStream();
            // The last path segment of the URL, without any query, names the copy.
            name = Uri.parse(item.uri).getLastPathSegment();
        }
        // A file of the same name is overwritten, so setting the same track twice reuses one copy.
        File file = new File(dir, name);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Both streams are closed even when copying fails; the exception still reaches
            // onHandleIntent and any partly written file stays on disk.
            in.close();
            if (out != null) out.close();
        }
        return file;
    }

    /**
     * Adds the file to MediaStore as a sound of the type; an older row for the same path is
     * removed first so the insert does not clash with it.
     */
    private Uri register(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        // The MIME type is guessed from the file extension only; an unknown extension gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        // For the three known types exactly one flag is true; any other type sets all three false
        // while its file still goes to the ringtones folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // getContentUriForPath picks the internal or external audio table from the path.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // Deleting rows with the same DATA first means a repeat call replaces the earlier row
        // instead of adding a second one for the same path.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        Uri uri = getContentResolver().insert(table, values);
        // A null URI from insert becomes an IOException so it is reported through the same ERROR
        // broadcast.
        if (uri == null) {
            throw new IOException(getString(R.string.ringtone_not_registered, path));
        }
        return uri;
    }

    /**
     * Unknown types fall back to the ringtones folder.
     */
    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private void broadcast(Intent intent) {
        // Receivers must list CATEGORY_DEFAULT in their filters, because every category on an
        // intent has to appear in the filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
