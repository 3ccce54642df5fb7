/*
 * Checks PlayerUtils against expected values, some computed independently: an MD5 digest as hex,
 * swaps between RGB and BGR colour order with alpha forced to opaque, the e-mail check, and image
 * loading from the files dir with scaling to a maximum size and a resource fallback.
 */
package com.braderel.playerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.imageio.ImageIO;

/** Rules: the playerlib PlayerUtils digests, colours, e-mail check and scaled images. */
@RunWith(RobolectricTestRunner.class)
public class PlayerUtilsTest extends PlayerTestKit {

    private static Bitmap image(String path, Integer maxSize) {
        // Fallback resource 0 means no fallback. The result is assumed to be a BitmapDrawable.
        return ((BitmapDrawable) PlayerUtils.getDrawableWithFallback(context(), 0, path, maxSize)).getBitmap();
    }

    @Test
    public void md5HexIsLowercaseHexOfUtf8Bytes() throws Exception {
        String phrase = "Café au lait, s'il vous plaît";
        // The expected value is built separately: MD5 of the UTF-8 bytes, formatted as 32
        // lowercase hex digits with leading zeros. The accented phrase makes the encoding matter.
        byte[] digest = MessageDigest.getInstance("MD5").digest(phrase.getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%032x", new BigInteger(1, digest)), PlayerUtils.md5Hex(phrase));
    }

    @Test
    public void configColoursAreBgr() {
        // Red and blue bytes trade places (00 FF 80 00 becomes 0080FF), and alpha becomes FF
        // whatever the input alpha was.
        assertEquals(0xFF0080FF, PlayerUtils.swapRgbBgr(0x00FF8000));
        assertEquals(0xFF0080FF, PlayerUtils.swapRgbBgr(0x7FFF8000));
        // Blue 0xFF in the input becomes opaque red.
        assertEquals(0xFFFF0000, PlayerUtils.convertColor(0x000000FF));
    }

    @Test
    public void emailCheck() {
        assertTrue(PlayerUtils.isValidEmail("fan.club@example.co.uk"));
        assertFalse(PlayerUtils.isValidEmail("fan@"));
        assertFalse(PlayerUtils.isValidEmail("fan example.com"));
        assertFalse(PlayerUtils.isValidEmail(""));
        assertFalse(PlayerUtils.isValidEmail(null));
    }

    @Test
    public void drawableFallsBackOrScalesToMaxSize() throws Exception {
        Context context = context();
        // A 400 by 200 PNG is written to the app's files dir.
        ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", new File(context.getFilesDir(), "wide.png"));

        // A bare name is looked up in the files dir. The longer side, 400, is scaled to 150, and
        // the height follows as 200 × 150 / 400 = 75.
        Bitmap scaled = image("wide.png", 150);
        assertEquals(150, scaled.getWidth());
        assertEquals(75, scaled.getHeight());
        // An absolute path also works, and a null maximum keeps the full 400 px.
        assertEquals(400, image(new File(context.getFilesDir(), "wide.png").getAbsolutePath(), null).getWidth());

        // A missing file gives the fallback resource. With fallback 0 it gives null.
        assertEquals(R.drawable.channel_icon,
                shadowOf(PlayerUtils.getDrawableWithFallback(context, R.drawable.channel_icon, "missing.png", 150)).getCreatedFromResId());
        assertNull(PlayerUtils.getDrawableWithFallback(context, 0, "missing.png", 150));
    }
}
