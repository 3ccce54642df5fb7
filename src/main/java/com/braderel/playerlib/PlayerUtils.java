/*
 * Static helpers with no shared state beyond the log tag. Image lookups all go through
 * resolveFile, so a relative name always means a file under getFilesDir(). loadDrawable and
 * getDrawable then try an app drawable of the same name, while getDrawableWithFallback decodes
 * through decodeScaled and uses a fixed id. The colour helpers convert config BGR values,
 * collectDeviceInfo merges stored form answers with device details, and the dialog helpers build
 * and show AlertDialogs at once, so they belong on the UI thread.
 */
package com.braderel.playerlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.Patterns;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers for the player screens: digests, images looked up by name, colour conversion, the
 * device info posted after the terms form, and small dialogs. The device and HTTP helpers are in
 * com.braderel.coreplayer.PlayerUtils.
 */
public class PlayerUtils {
    /**
     * Only dumpLogcat writes to this tag.
     */
    private static final String TAG = PlayerUtils.class.getSimpleName();

    /**
     * Lowercase hex MD5 of the UTF-8 bytes, 32 characters.
     */
    public static String md5Hex(String text) {
        try {
            // getInstance gives a fresh digest object on each call, so concurrent callers share no
            // state; the 16-byte digest becomes 32 hex characters.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // b & 0xff widens the byte to 0..255, so a byte of -1 prints as ff; %02x pads
                // small values, so 0x0a prints as 0a, not a.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java and Android runtime provides MD5.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs "logcat -d -f <file>" plus the space-separated args on a background thread. The file is
     * logcat-<activity>-<time>.txt in the external files dir, or in the internal one when there is
     * no external storage. A missing logcat binary is only logged.
     */
    public static void dumpLogcat(final Activity activity, final String args) {
        // The name is built on the calling thread, so its timestamp is the call time, not when the
        // worker starts.
        final String fileName = "logcat-" + activity.getClass().getSimpleName() + "-" + System.currentTimeMillis() + ".txt";
        new Thread(new Runnable() {
            @Override
            public void run() {
                // getExternalFilesDir returns null when shared storage is unavailable, which is
                // why the internal dir is the fallback.
                File dir = activity.getExternalFilesDir(null);
                if (dir == null) {
                    dir = activity.getFilesDir();
                }
                // -d makes logcat dump the buffer and exit instead of streaming; that is what lets
                // waitFor return.
                List<String> command = new ArrayList<>(Arrays.asList("logcat", "-d", "-f", new File(dir, fileName).getAbsolutePath()));
                if (args != null && !args.trim().isEmpty()) {
                    // Args are split on whitespace runs after trimming, so "-v  time" becomes -v
                    // and time. Quotes get no special treatment, so no single argument can contain
                    // a space.
                    command.addAll(Arrays.asList(args.trim().split("\\s+")));
                }
                try {
                    // stderr is merged into stdout so only one stream exists; logcat's own output
                    // goes to the -f file.
                    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                    process.waitFor();
                } catch (IOException e) {
                    Log.w(TAG, "logcat dump failed: " + e.getMessage());
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that the caught exception cleared; the thread
                    // then simply ends.
                    Thread.currentThread().interrupt();
                }
            }
        }, "LogcatDump").start();
    }

    /**
     * True only when the permission is already granted; the user is never asked. WifiHelper checks
     * this before requesting location access.
     */
    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Looks the name up among the app's drawables. A file extension is ignored, so "icon.png"
     * finds R.drawable.icon. A null, empty or unknown name gives the fallback.
     */
    public static int findDrawableResourceId(Context context, String name, int fallback) {
        if (name == null || name.isEmpty()) {
            return fallback;
        }
        // dot > 0 keeps a name starting with a dot whole, and only the last extension is dropped:
        // "a.b.png" is looked up as "a.b".
        int dot = name.lastIndexOf('.');
        String resName = dot > 0 ? name.substring(0, dot) : name;
        // getIdentifier returns 0 when this package has no drawable of that name, which selects
        // the fallback.
        int resId = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
        return resId != 0 ? resId : fallback;
    }

    /**
     * An image file of that name in the files dir (where the player engine saves them) comes
     * first, then a drawable resource of that name. Returns null when neither exists.
     */
    public static Drawable loadDrawable(Context context, String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        // A relative name resolves under getFilesDir(), so "logo.png" is checked at
        // <filesDir>/logo.png before the drawable named logo.
        File file = resolveFile(context, name);
        if (file.isFile()) {
            // A file that exists but does not decode yields a null bitmap and falls through to the
            // resource lookup instead of returning null.
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap != null) {
                return new BitmapDrawable(context.getResources(), bitmap);
            }
        }
        // 0 serves as the not-found marker here, since real resource ids are never 0.
        int resId = findDrawableResourceId(context, name, 0);
        return resId != 0 ? ContextCompat.getDrawable(context, resId) : null;
    }

    /**
     * A drawable without a bitmap of its own is drawn at its intrinsic size; a drawable with no
     * intrinsic size (such as a colour) gives a 1x1 bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // The drawable's own bitmap is returned, so a caller that edits or recycles it also
        // changes the drawable.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // getIntrinsicWidth returns -1 without an intrinsic size, and createBitmap rejects
        // non-positive sizes, hence the clamp to 1.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw so the drawable fills exactly the new bitmap.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The named image when the name is set and loads, otherwise the resource resId.
     */
    public static Drawable getDrawable(Context context, int resId, String name) {
        // loadDrawable returns null for a null or empty name, so getDrawable(context, id, null) is
        // just the resource.
        Drawable drawable = loadDrawable(context, name);
        return drawable != null ? drawable : ContextCompat.getDrawable(context, resId);
    }

    /**
     * Decodes the image at path (a name in the files dir or an absolute path) so that neither side
     * exceeds maxSize; a null or non-positive maxSize keeps the full size. Example: a 4000x2000
     * image with maxSize 1920 gives 1920x960. A missing or undecodable image gives the fallback
     * resource, or null when fallbackResId is 0.
     */
    public static Drawable getDrawableWithFallback(Context context, int fallbackResId, String path, Integer maxSize) {
        // Unlike loadDrawable, this never looks for a drawable resource by name: only a file
        // counts, otherwise the fixed fallback id.
        Bitmap bitmap = decodeScaled(context, path, maxSize);
        if (bitmap != null) {
            return new BitmapDrawable(context.getResources(), bitmap);
        }
        return fallbackResId == 0 ? null : ContextCompat.getDrawable(context, fallbackResId);
    }

    /**
     * Opens the file found as in getDrawableWithFallback, or returns null when it can't be opened.
     * maxSize is not applied: the GIF bytes are handed over as stored.
     */
    public static InputStream openFileStream(String src, Context context, Integer maxSize) {
        if (src == null || src.isEmpty()) {
            return null;
        }
        try {
            // The caller owns the returned stream and must close it.
            return new FileInputStream(resolveFile(context, src));
        } catch (FileNotFoundException e) {
            // A missing file, a directory or an unreadable file all end here as null.
            return null;
        }
    }

    /**
     * Config colours are 0x00BBGGRR. Example: 0x00FF8000 (blue 0xFF, green 0x80, red 0x00) gives
     * 0xFF0080FF.
     */
    public static int swapRgbBgr(int color) {
        // Color.rgb always sets alpha to 0xFF, and input bits above the low 24 are dropped;
        // 0x000000FF (red only) gives 0xFFFF0000.
        return Color.rgb(color & 0xff, (color >> 8) & 0xff, (color >> 16) & 0xff);
    }

    /**
     * Subtitle colours use the same 0x00BBGGRR layout as the config colours.
     */
    public static int convertColor(int color) {
        // Delegates directly, so any change to swapRgbBgr changes subtitle colours too.
        return swapRgbBgr(color);
    }

    /**
     * The terms form answers stored by CGUActivity (null when not stored) plus the device
     * details.
     */
    public static Map<String, String> collectDeviceInfo(Context context) {
        // A different file name or key gives null values, not an error, because getString returns
        // the null default.
        SharedPreferences prefs = context.getSharedPreferences("VogoTSharedPref", Context.MODE_PRIVATE);
        // LinkedHashMap keeps insertion order, so the form answers come first and the device
        // details after, in the order put here.
        Map<String, String> info = new LinkedHashMap<>();
        info.put("email", prefs.getString("email", null));
        info.put("zipcode", prefs.getString("zipcode", null));
        info.put("birthday", prefs.getString("birthday", null));
        info.put("sex", prefs.getString("sex", null));
        // Fully qualified because the engine-side class has the same simple name as this one.
        info.put("deviceId", com.braderel.coreplayer.PlayerUtils.getDeviceId(context));
        info.put("model", com.braderel.coreplayer.PlayerUtils.getDeviceModel());
        info.put("osName", com.braderel.coreplayer.PlayerUtils.getOsName());
        info.put("osVersion", com.braderel.coreplayer.PlayerUtils.getOsVersion());
        info.put("appVersion", com.braderel.coreplayer.PlayerUtils.getAppVersion(context));
        info.put("locale", com.braderel.coreplayer.PlayerUtils.getLocale());
        return info;
    }

    public static boolean isValidEmail(String email) {
        // Null and empty are rejected before the pattern, since matcher(null) would throw.
        if (email == null || email.isEmpty()) {
            return false;
        }
        // matches() needs the whole string to fit, so an address with surrounding spaces fails.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void showAlert(String title, String message, Context context) {
        // A null listener on OK just dismisses the dialog; show() returns at once without waiting
        // for the user.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Receives the text typed into showTextInputDialog.
     */
    public interface TextCallback {
        /**
         * Called from the OK click with the text exactly as typed, untrimmed and possibly empty.
         */
        void accept(String input);
    }

    /**
     * OK hands the field's text to the callback; Cancel closes the dialog without calling it.
     */
    public static void showTextInputDialog(Activity activity, final TextCallback callback, String title, String initialText) {
        final EditText input = new EditText(activity);
        // Keeps the field one line high, and Enter does not insert a new line.
        input.setSingleLine(true);
        input.setText(initialText);
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The field is read at click time, so the callback gets the user's edits,
                        // not initialText.
                        callback.accept(input.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * An absolute path is used as is; any other name is taken from the files dir.
     */
    private static File resolveFile(Context context, String name) {
        // The name is treated as a path, so "a/b.png" resolves to <filesDir>/a/b.png.
        File file = new File(name);
        return file.isAbsolute() ? file : new File(context.getFilesDir(), name);
    }

    /**
     * Samples down by powers of two while the image is at least twice maxSize, then scales the
     * rest exactly. Returns null for a null or empty path or a file that doesn't decode.
     */
    private static Bitmap decodeScaled(Context context, String path, Integer maxSize) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        File file = resolveFile(context, path);
        if (!file.isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only width and height into options, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // A file the decoder can't read leaves outWidth and outHeight at -1, so this rejects it.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        boolean limited = maxSize != null && maxSize > 0;
        int sampleSize = 1;
        if (limited) {
            // Example: 4000x2000 with maxSize 1920. 4000/2=2000 is at least 1920, so sampleSize
            // becomes 2. Then 4000/4=1000 and 2000/4=500 are both below, so it stops and decodes
            // 2000x1000.
            while (options.outWidth / (sampleSize * 2) >= maxSize || options.outHeight / (sampleSize * 2) >= maxSize) {
                sampleSize *= 2;
            }
        }
        // A fresh Options drops inJustDecodeBounds, so the second pass decodes pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // Without a limit, the full-size decode is returned as is.
        if (bitmap == null || !limited) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Sampling can already fit. With 3000x1500 and maxSize 1500, the loop reaches 2 and
        // decodes 1500x750, which is returned without scaling.
        if (width <= maxSize && height <= maxSize) {
            return bitmap;
        }
        // The smaller ratio keeps the aspect ratio and makes the longer side exactly maxSize:
        // 2000x1000 with 1920 gives scale 0.96 and 1920x960.
        float scale = Math.min((float) maxSize / width, (float) maxSize / height);
        // The clamp stops a very thin image from rounding a side to 0, which createScaledBitmap
        // rejects.
        int scaledWidth = Math.max(1, Math.round(width * scale));
        int scaledHeight = Math.max(1, Math.round(height * scale));
        // true turns on filtering for smoother downscaling.
        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
    }
}
