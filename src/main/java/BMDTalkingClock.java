/*
 * Shows a form where the user picks a reading interval in minutes, then shows the clock every
 * second and speaks the time with WAV clips. Start parses the interval and schedules a ClockTask
 * every 1000 ms. Each tick calls getTime, which redraws the time line and, on a matching minute,
 * starts a thread that runs citeste. citeste chains playWave calls, and each call blocks on this
 * MIDlet's monitor until playerUpdate signals the end of the clip. The timer, the interval and the
 * index of the shown time item are shared between the command handler and the ticks.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class BMDTalkingClock extends MIDlet
        implements CommandListener, PlayerListener {
    private Display display;
    private Form form;
    private Command exit, alStart, alStop;
    /**
     * ceas holds the form index of the last appended time item; 0 means none has been added yet,
     * since the text field takes index 0.
     */
    public int ceas = 0, interval;
    private javax.microedition.lcdui.TextField minute;
    private java.util.Timer timer;

    public BMDTalkingClock() {
        display = Display.getDisplay(this);
        form = new Form("BMD Talking Clock");
        minute = new javax.microedition.lcdui.TextField("Read time every x minutes: ", "30", 50, TextField.NUMERIC);
        exit = new Command("Exit", Command.EXIT, 2);
        alStart = new Command("Start", Command.OK, 1);
        alStop = new Command("Stop", Command.OK, 3);
        form.append(minute);
        form.addCommand(alStart);
        form.addCommand(alStop);
        form.addCommand(exit);
        form.setCommandListener(this);
    }

    public void startApp() {
        display.setCurrent(form);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (timer != null) timer.cancel();
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == alStart) {
            System.out.println("iara");
            try {
                interval = Integer.parseInt(minute.getString());
            } catch (NumberFormatException e) {
                interval = 0;
            }
            // Unparseable, zero, negative or over-60 input falls back to 30 and is written back
            // into the field so the screen matches.
            if (interval <= 0 || interval > 60) {
                minute.setString("30");
                interval = 30;
            }
            // Cancelling the previous timer keeps a second Start from running two tick streams at
            // once.
            if (timer != null) timer.cancel();
            timer = new java.util.Timer();
            // A zero delay makes the first tick, and so the first time display, happen at once.
            timer.scheduleAtFixedRate(new ClockTask(this), 0, 1000);
        } else if (command != alStop) {
            if (command == exit) {
                destroyApp(false);
                notifyDestroyed();
            }
        } else if (timer != null) {
            timer.cancel();
        }
    }

    public void playWave(String file) {
        Player player = null;
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(file), "audio/x-wav");
            player.addPlayerListener(this);
            player.prefetch();
        } catch (Exception e) {
            // A failed create or prefetch leaves player null, so the clip is skipped and the
            // sequence goes on.
            System.out.println("3:" + e);
        }

        if (player != null) {
            try {
                // Clips play one after another: waits for the end, 5 s at most.
                synchronized (this) {
                    player.start();
                    wait(5000);
                }
            } catch (Exception e) {
                System.out.println("4:" + e);
            }
            player.close();
        }
    }

    public synchronized void playerUpdate(Player player, String event, Object eventData) {
        // Both this method and the block in playWave lock this object, so notifyAll wakes the
        // waiting playWave as soon as a clip ends.
        if (event.equals(END_OF_MEDIA)) notifyAll();
    }

    /**
     * -1 and -2 select the fixed "its" and "oclock" clips; any other value plays the clip named
     * after the number.
     */
    public void pronunta(int number) {
        if (number == -1) playWave("/its.wav");
        else if (number == -2) playWave("/oclock.wav");
        else
            playWave("/" + number + ".wav");
    }

    public void citeste(int hour, int minute) {
        playWave("/silence.wav");
        pronunta(-1);
        playWave("/silence.wav");
        // Compound numbers are spoken as tens plus units; round tens and teens have their own file
        if (hour >= 10 && hour % 10 != 0 && (hour <= 10 || hour >= 20)) {
            pronunta((hour / 10) * 10);
            pronunta(hour % 10);
        } else {
            pronunta(hour);
        }
        playWave("/silence.wav");
        // A minute below 10 is spoken as 0 followed by the digit; 7 plays 0 then 7, and 47 plays
        // 40 then 7.
        if (minute < 10) {
            pronunta(0);
            pronunta(minute);
        } else if (minute % 10 == 0 || minute < 20) {
            pronunta(minute);
        } else {
            pronunta((minute / 10) * 10);
            pronunta(minute % 10);
        }
        pronunta(-2);
    }

    public void getTime() {
        Calendar rightNow = Calendar.getInstance();
        String now = "";
        String hour = "", min = "", sec = "";
        int h = rightNow.get(rightNow.HOUR_OF_DAY);
        int m = rightNow.get(rightNow.MINUTE);
        int s = rightNow.get(rightNow.SECOND);
        // Timer ticks every second, so s == 0 limits reading to once per matching minute; with
        // interval 15 it speaks at :00, :15, :30 and :45.
        // Speaking takes seconds, so it runs beside the timer.
        if ((m % interval == 0 && s == 0) || (m == 0 && interval == 60 && s == 0)) new Thread() {
            public void run() {
                citeste(h, m);
            }
        }.start();
        // A leading space pads single-digit hours so the displayed time keeps the same width.
        if (h < 10) hour = " " + h;
        else hour = h + "";
        if (m < 10) min = "0" + m;
        else min += m;
        if (s < 10) sec = "0" + s;
        else sec += s;
        now = hour + ":" + min + ":" + sec;
        // Deleting the old item before appending keeps a single time line on the form instead of
        // one per second.
        if (ceas != 0) form.delete(ceas);
        ceas = form.append("Current time: " + now);
    }

    private static class ClockTask extends java.util.TimerTask {
        private final BMDTalkingClock clock;

        private ClockTask(BMDTalkingClock clock) {
            this.clock = clock;
        }

        public final void run() {
            // Runs on the timer thread, so every form update in getTime happens off the UI thread.
            clock.getTime();
        }
    }
}
