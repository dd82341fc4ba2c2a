package com.welrerio.wifi.activity.NewSymphony.view.effect;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import common.util.color.ColorMath;

import com.welrerio.wifi.activity.NewSymphony.view.StripView;

/**
 * A symphony effect's preview on a StripView of PIXELS pixels. While started, the task that
 * createTask gives runs every FRAME_MS on the main looper; the default task moves one frame on and
 * refreshes the strip.
 * <p>
 * Each effect is one of the pattern kinds below, with the colours its constructor takes: with two,
 * the foreground colour moves over the background colour; with one, over black; with none, the
 * foreground is a hue that turns with each frame, the same on the whole strip or, with SPREAD,
 * a rainbow along it. The setters change only the colours that the effect takes.
 */
public abstract class EffectBase {
    public static final int PIXELS = 10;
    public static final long FRAME_MS = 100L;
    /** One foreground pixel runs along the strip. */
    protected static final int RUN = 0;
    /** The foreground fills the strip pixel by pixel, then starts again. */
    protected static final int FILL = 1;
    /** The whole strip fades from foreground to background and back. */
    protected static final int FADE = 2;
    /** The whole strip blinks between foreground and background. */
    protected static final int BLINK = 3;
    /** A foreground-to-background gradient moves along the strip. */
    protected static final int GRADIENT = 4;
    /** A foreground pixel runs with a tail fading into the background. */
    protected static final int COMET = 5;
    /** Every other pixel is foreground, swapping each frame. */
    protected static final int ALTERNATE = 6;
    /** One foreground pixel runs to the end and back. */
    protected static final int SCAN = 7;
    /** Two foreground pixels run from both ends to the middle. */
    protected static final int MEET = 8;
    /** Blocks of three foreground and three background pixels move along. */
    protected static final int BLOCKS = 9;
    /** With no colour taken: the hues make a rainbow along the strip. */
    protected static final int SPREAD = 16;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int pattern;
    private final int colorsTaken;
    private int foregroundColor;
    private int backgroundColor = Color.BLACK;
    private boolean direction = true;
    private StripView stripView;
    private Runnable task;
    private int frame;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, FRAME_MS);
        }
    };

    public EffectBase() {
        this(RUN);
    }

    /**
     * The pattern kind, with SPREAD added for a rainbow, and the foreground and background colours
     * the effect takes, if any.
     */
    protected EffectBase(int pattern, int... colors) {
        this.pattern = pattern;
        colorsTaken = colors.length;
        if (colorsTaken > 0) {
            foregroundColor = colors[0];
        }
        if (colorsTaken > 1) {
            backgroundColor = colors[1];
        }
    }

    /**
     * The task run on each frame while started; null runs nothing.
     */
    protected Runnable createTask() {
        return () -> {
            frame++;
            refresh();
        };
    }

    /**
     * Restarts the timer with a new task and shows the current frame.
     */
    public void start() {
        stop();
        task = createTask();
        if (task != null) {
            refresh();
            handler.postDelayed(tick, FRAME_MS);
        }
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }

    /**
     * Stops the effect and lets go of its strip.
     */
    public void release() {
        stop();
        stripView = null;
    }

    /**
     * Draws the current frame on the strip, if there is one.
     */
    public void refresh() {
        if (stripView == null) {
            return;
        }
        int[] colors = new int[PIXELS];
        for (int i = 0; i < PIXELS; i++) {
            int pixel = direction ? i : PIXELS - 1 - i;
            colors[i] = mix(backgroundColor, foregroundAt(pixel), amountAt(pixel));
        }
        stripView.setColors(colors);
    }

    /**
     * Null detaches the effect; it keeps running until stopped.
     */
    public void setStripView(StripView stripView) {
        this.stripView = stripView;
        refresh();
    }

    /**
     * True runs the pattern towards the strip's end (to the right), false towards its start.
     */
    public void setDirection(boolean direction) {
        this.direction = direction;
        refresh();
    }

    public boolean getDirection() {
        return direction;
    }

    public void setForegroundColor(int foregroundColor) {
        if (colorsTaken > 0) {
            this.foregroundColor = foregroundColor;
            refresh();
        }
    }

    public void setBackgroundColor(int backgroundColor) {
        if (colorsTaken > 1) {
            this.backgroundColor = backgroundColor;
            refresh();
        }
    }

    private int foregroundAt(int pixel) {
        if (colorsTaken > 0) {
            return foregroundColor;
        }
        return ColorMath.hsvToColor(frame * 15 + ((pattern & SPREAD) != 0 ? pixel * 360 / PIXELS : 0), 1, 1);
    }

    /**
     * How much of the foreground, 0..1, the pixel shows in the current frame.
     */
    private float amountAt(int pixel) {
        int n = PIXELS;
        int f = frame;
        switch (pattern & ~SPREAD) {
            case FILL:
                return pixel < f % (n + 1) ? 1 : 0;
            case FADE:
                return Math.abs(f % (2 * n) - n) / (float) n;
            case BLINK:
                return f % 2 == 0 ? 1 : 0;
            case GRADIENT:
                return Math.abs((f + n - pixel) % (2 * n) - n) / (float) n;
            case COMET:
                return Math.max(0, 1 - ((f - pixel) % n + n) % n / 4f);
            case ALTERNATE:
                return (pixel + f) % 2;
            case SCAN:
                return pixel == n - 1 - Math.abs(f % (2 * n - 2) - (n - 1)) ? 1 : 0;
            case MEET:
                return pixel == f % ((n + 1) / 2) || pixel == n - 1 - f % ((n + 1) / 2) ? 1 : 0;
            case BLOCKS:
                return (pixel - f % 6 + 6) / 3 % 2 == 0 ? 1 : 0;
            default:
                return pixel == f % n ? 1 : 0;
        }
    }

    private static int mix(int from, int to, float amount) {
        return Color.rgb(Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * amount),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * amount),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * amount));
    }
}
