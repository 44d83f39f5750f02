package eu.evratix.kolektor.tools;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;


import eu.evratix.kolektor.R;
import eu.evratix.kolektor.tools.images.SignatureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Draws one stroke on the signature pad with three touch events and saves it. It checks that
 * exactly one PNG named signature_ plus digits appears in the files folder, as large as the pad
 * and holding a dark pixel. It then clears the pad and checks that a fresh drawing of it has no
 * dark pixel. NATIVE graphics mode makes Robolectric render real pixels, which hasInk needs to
 * find anything.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureActivityTest {

    @Test
    public void theDrawnSignatureIsSavedAndClearEmptiesThePad() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SignatureActivity screen = Robolectric.buildActivity(SignatureActivity.class,
                new Intent(app, SignatureActivity.class)).setup().get();
        View pad = screen.findViewById(R.id.signature_screen);

        touch(pad, MotionEvent.ACTION_DOWN, 30, 40);
        touch(pad, MotionEvent.ACTION_MOVE, 120, 90);
        touch(pad, MotionEvent.ACTION_UP, 220, 60);
        screen.findViewById(R.id.save_signature).performClick();

        // The name pattern keeps other files in the folder out of the count.
        File[] saved = screen.getFilesDir().listFiles((dir, name) -> name.matches("signature_\\d+\\.png"));
        assertEquals(1, saved.length);
        byte[] png = Files.readAllBytes(saved[0].toPath());
        Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(pad.getWidth(), picture.getWidth());
        assertEquals(pad.getHeight(), picture.getHeight());
        assertTrue(hasInk(picture));

        screen.findViewById(R.id.clear_signature).performClick();
        // The pad is drawn again into a new bitmap rather than read back from the saved file.
        assertFalse(hasInk(shown(pad)));
    }

    private static void touch(View pad, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime, and the last argument is the meta
        // state 0.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static Bitmap shown(View view) {
        // A new ARGB_8888 bitmap starts fully transparent with red 0, which hasInk counts as ink,
        // so the check after clear holds only if the pad paints every pixel in a light colour.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static boolean hasInk(Bitmap bitmap) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // Ink is any pixel whose red channel is below 128, so a white background never
                // counts and a dark stroke does.
                if (Color.red(bitmap.getPixel(x, y)) < 128) {
                    return true;
                }
            }
        }
        return false;
    }
}
