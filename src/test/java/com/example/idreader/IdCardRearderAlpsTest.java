/*
 * Checks the polling ID card reader: readIDCardReader starts a background poll, and a read card
 * reaches the listener set with setOnIDLisnter only when the test idles the main looper. The
 * system property "stub.idcard" points the reader at a card file written by
 * IdReaderActivityTest.card, and clearing it after each test takes the card off. The number and
 * photo fields carry the listener's result back to the test thread.
 */
package com.example.idreader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.awt.Color;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class IdCardRearderAlpsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Null until the listener has been called, so the waiting loops below can test it to tell
     * whether a card has been delivered.
     */
    private String number;
    private Bitmap photo;

    @After
    public void takeCardOff() {
        System.clearProperty("stub.idcard");
    }

    @Test
    public void pollingHandsTheCardOnTheReaderToTheCaller() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        IdCardRearderAlps reader = new IdCardRearderAlps(RuntimeEnvironment.getApplication());
        reader.setOnIDLisnter((idCardNo, bitmap) -> {
            number = idCardNo;
            photo = bitmap;
        });
        reader.readIDCardReader();
        // Half a second of polling with no card file set, then an idle to run any posted callback,
        // must leave the listener uncalled.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, number);

        // The card's photo is solid 0xc02020, and the loop waits at most 100 × 50 ms = 5 s for the
        // listener.
        System.setProperty("stub.idcard", IdReaderActivityTest.card(folder, new Color(0xc02020)).getPath());
        for (int i = 0; i < 100 && number == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        reader.closeIDCardReader();
        assertEquals("110101199001011234", number);
        // The pixel comes back as the file's colour with full alpha (ff).
        assertEquals(0xffc02020, photo.getPixel(10, 10));
    }

    @Test
    public void aReaderThatDidNotOpenStopsPollingWhenClosed() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        IdCardRearderAlps unopened = new IdCardRearderAlps(RuntimeEnvironment.getApplication());
        // This reader counts as not opened, yet its poll still runs. If closing it did not end
        // that task, the second reader's poll could not start and number would still be null after
        // 60 × 50 ms = 3 s.
        unopened.setIdCardReader(false);
        unopened.readIDCardReader();
        Thread.sleep(300);
        unopened.closeIDCardReader();

        // polling tasks run one after another: the next reader reads only once the first task has ended
        System.setProperty("stub.idcard", IdReaderActivityTest.card(folder, new Color(0xc02020)).getPath());
        IdCardRearderAlps reader = new IdCardRearderAlps(RuntimeEnvironment.getApplication());
        reader.setOnIDLisnter((idCardNo, bitmap) -> number = idCardNo);
        reader.readIDCardReader();
        for (int i = 0; i < 60 && number == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        reader.closeIDCardReader();
        assertEquals("110101199001011234", number);
    }
}
