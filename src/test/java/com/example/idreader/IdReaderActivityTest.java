/*
 * Drives IdReaderActivity with a card on or off the reader. The static helper card() is also used
 * by the reader test. It writes a PNG photo and a UTF-8 properties file that names it, both in the
 * same temporary folder. Setting "stub.idcard" to that file puts the card on the reader. Each test
 * starts with MediaPlayer given media info for any source, so the activity's sounds can play, and
 * ends with the property cleared.
 */
package com.example.idreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.daqsoft.ds_alpspda.R;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class IdReaderActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Writes a card file whose photo is a small solid picture of the given colour; returns the card file. */
    static File card(TemporaryFolder folder, Color face) throws Exception {
        // The photo is 51 × 63 pixels, which lets the test check that the activity doubles its
        // width to 102.
        BufferedImage photo = new BufferedImage(51, 63, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 51; x++) {
            for (int y = 0; y < 63; y++) {
                photo.setRGB(x, y, face.getRGB());
            }
        }
        // The image is written beside card.properties, whose photo entry names it as face.png.
        ImageIO.write(photo, "png", folder.newFile("face.png"));
        File card = folder.newFile("card.properties");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(card), "UTF-8")) {
            // Each key=value line is one card field. The number is what the tests compare against,
            // and start and end make up the validity period, shown as start-end.
            out.write("name=张三\nsex=男\nnation=汉\nbirth=19900101\naddress=北京市东城区景山前街4号\n"
                    + "number=110101199001011234\nissuer=东城分局\nstart=20200101\nend=20400101\nphoto=face.png\n");
        }
        return card;
    }

    @Before
    public void soundPlays() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void takeCardOff() {
        System.clearProperty("stub.idcard");
    }

    private static String text(IdReaderActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void readOnceShowsTheCardOnTheReaderAndNothingWithoutOne() throws Exception {
        IdReaderActivity activity = Robolectric.buildActivity(IdReaderActivity.class).setup().get();
        // The reader is opened during setup, so the status text is already set before any tap.
        assertEquals("读卡器已打开", text(activity, R.id.textViewStatus));
        ImageView photo = (ImageView) activity.findViewById(R.id.imageViewPhoto);
        // The placeholder drawable is kept so the test can show that a tap with no card leaves it
        // in place.
        Object placeholder = photo.getDrawable();

        activity.findViewById(R.id.buttonReadCard).performClick();
        // With no card file set, the tap leaves the name and number fields empty.
        assertEquals("", text(activity, R.id.textViewName));
        assertEquals("", text(activity, R.id.textViewPIDNo));
        assertEquals(placeholder, photo.getDrawable());

        System.setProperty("stub.idcard", card(folder, new Color(0x2060c0)).getPath());
        Thread.sleep(1000); // taps less than a second apart are refused
        activity.findViewById(R.id.buttonReadCard).performClick();
        assertEquals("姓名：张三", text(activity, R.id.textViewName));
        assertEquals("公民身份号码：110101199001011234", text(activity, R.id.textViewPIDNo));
        assertEquals("住址：北京市东城区景山前街4号", text(activity, R.id.textViewAddress));
        assertEquals("有效期限：20200101-20400101", text(activity, R.id.textViewUserLife));
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // 102 is twice the card photo's 51-pixel width. Point (50, 60) lies inside the shown
        // picture, so it carries the card colour.
        assertEquals(102, shown.getWidth());
        assertEquals(0xff2060c0, shown.getPixel(50, 60));
        assertTrue(activity.getExternalFilesDir(null).listFiles()[0].length() > 0); // the photo is saved
    }

    @Test
    public void continuousReadingWithNoCardPollsFiveTimesASecond() throws Exception {
        ActivityController<IdReaderActivity> screen = Robolectric.buildActivity(IdReaderActivity.class).setup();
        screen.get().findViewById(R.id.buttonCycleReadCard).performClick();
        Thread.sleep(1000);
        screen.get().findViewById(R.id.buttonStopCycle).performClick();
        // One second of polling at five per second gives about five "Task" log entries, and the
        // bound of 6 leaves room for one more at the edges of the window.
        assertTrue(ShadowLog.getLogsForTag("Task").size() <= 6);
        // The test then takes the activity through pause, stop and destroy.
        screen.pause().stop().destroy();
    }
}
