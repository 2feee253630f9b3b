/*
 * Drives the talking-clock MIDlet through MicroEmulator's headless host and checks its form, its
 * spoken sounds and its Start, Stop and Exit commands. The tests share one launched MIDlet and its
 * form through static fields, so each test sees what the earlier ones left behind. The digits in
 * the test names fix their order, which puts Exit last. Sound checks rely on the wav bytes
 * gathered in played by PlayedWaves.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.sound.sampled.spi.AudioFileReader;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator's headless host; tests run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BMDTalkingClockTest {
    /**
     * Wav bytes in the order they were opened; test2 clears it before each case.
     */
    static final List<byte[]> played = new ArrayList<byte[]>();
    static BMDTalkingClock clock;
    static Form form;

    /** Asked first by javax.sound for each wav that a player opens: notes its bytes, then passes it on. */
    public static class PlayedWaves extends AudioFileReader {
        public AudioInputStream getAudioInputStream(InputStream in) throws UnsupportedAudioFileException, IOException {
            // The 1 MiB read limit lets reset return to the first byte for any wav up to that
            // size.
            in.mark(1 << 20);
            played.add(in.readAllBytes());
            in.reset();
            // Always declines after recording, so javax.sound moves on to another reader that
            // actually decodes the wav.
            return pass();
        }
        /**
         * Generic so one always-throwing helper fits every overload's return type.
         */
        static <T> T pass() throws UnsupportedAudioFileException { throw new UnsupportedAudioFileException(); }
        /**
         * The URL and File overloads decline without recording, so played only holds streams.
         */
        public AudioInputStream getAudioInputStream(URL u) throws UnsupportedAudioFileException { return pass(); }
        public AudioInputStream getAudioInputStream(File f) throws UnsupportedAudioFileException { return pass(); }
        public AudioFileFormat getAudioFileFormat(InputStream in) throws UnsupportedAudioFileException { return pass(); }
        public AudioFileFormat getAudioFileFormat(URL u) throws UnsupportedAudioFileException { return pass(); }
        public AudioFileFormat getAudioFileFormat(File f) throws UnsupportedAudioFileException { return pass(); }
    }

    @BeforeClass
    public static void launch() throws Exception {
        // The MIDlet state is kept in memory, and it is loaded through the system loader; the cast
        // below depends on this.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "BMDTalkingClock"});
        clock = (BMDTalkingClock) MIDletBridge.getCurrentMIDlet();
        // Waits up to 100 polls of 50 ms, about 5 s, for the MIDlet to put its form on screen.
        for (int i = 0; i < 100 && Display.getDisplay(clock).getCurrent() == null; i++) Thread.sleep(50);
        form = (Form) Display.getDisplay(clock).getCurrent();
    }

    static String line() {
        // Index 1 holds the time line, which exists only after Start has added it.
        return ((StringItem) form.get(1)).getText();
    }

    static void press(String command) throws Exception {
        // Fetches the MIDlet's own Command object by field name, so commandAction receives the
        // instance it compares against.
        java.lang.reflect.Field field = BMDTalkingClock.class.getDeclaredField(command);
        field.setAccessible(true);
        clock.commandAction((Command) field.get(clock), form);
    }

    @Test
    public void test1Launch() {
        assertEquals("BMD Talking Clock", form.getTitle());
        assertEquals(1, form.size());
        TextField field = (TextField) form.get(0);
        assertEquals("Read time every x minutes: ", field.getLabel());
        assertEquals("30", field.getString());
        assertEquals(TextField.NUMERIC, field.getConstraints());
    }

    /** Each case: hour, minute, the files spoken for the hour, those for the minute. */
    @Test
    public void test2SpeaksTimeFromJarInOrder() throws Exception {
        // For 21:07 the hour is spoken as 20 then 1, and the minute as 0 then 7.
        String[][] cases = {{"13", "15", "13", "15"}, {"21", "7", "20 1", "0 7"}, {"20", "40", "20", "40"}};
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true));
        System.setErr(new PrintStream(console, true));
        try {
            for (String[] c : cases) {
                played.clear();
                long start = System.currentTimeMillis();
                clock.citeste(Integer.parseInt(c[0]), Integer.parseInt(c[1]));
                // For 13:15 this gives 7 sounds, so the timing check below needs at least 700 ms.
                String[] sounds = ("silence its silence " + c[2] + " silence " + c[3] + " oclock").split(" ");
                // Sounds can only take this long if each one finishes before the next starts, at
                // 100 ms or more apiece.
                assertTrue("one after another", System.currentTimeMillis() - start >= 100 * sounds.length);
                assertEquals(c[0] + ":" + c[1], sounds.length, played.size());
                for (int i = 0; i < sounds.length; i++) {
                    byte[] wav = BMDTalkingClock.class.getResourceAsStream("/" + sounds[i] + ".wav").readAllBytes();
                    assertArrayEquals(c[0] + ":" + c[1] + " sound " + i, wav, played.get(i));
                }
            }
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // Output on either stream during speaking counts as a failure.
        assertEquals("", console.toString());
    }

    @Test
    public void test3StartOutOfRangeThenOneTimeLineThenStop() throws Exception {
        TextField field = (TextField) form.get(0);
        // Both an empty entry and 75 are rejected, and the field goes back to 30.
        for (String typed : new String[] {"", "75"}) {
            field.setString(typed);
            press("alStart");
            assertEquals("30", field.getString());
            assertEquals(30, clock.interval);
        }
        Thread.sleep(500); // reads fall between ticks, which come each second after Start
        String first = line();
        for (int i = 0; i < 2; i++) {
            Thread.sleep(1000);
            // The form keeps exactly two items across ticks, so the time line is replaced rather
            // than appended.
            assertEquals(2, form.size());
        }
        String now = line();
        assertTrue(now, now.matches("Current time: [ 1-2]\\d:\\d\\d:\\d\\d"));
        // The hour sits at characters 14 and 15, right after "Current time: ", and may be
        // space-padded.
        assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Integer.parseInt(now.substring(14, 16).trim()));
        assertNotEquals(first, now);
        press("alStop");
        // Gives a tick that is already running time to finish before the line is sampled.
        Thread.sleep(100);
        now = line();
        Thread.sleep(1100);
        // After more than one tick period with no change, the line shows that ticking has stopped.
        assertEquals(now, line());
    }

    @Test
    public void test4Exit() throws Exception {
        press("exit");
        // A null context means the host has dropped the MIDlet after Exit.
        assertNull(MIDletBridge.getMIDletContext(clock));
    }
}
