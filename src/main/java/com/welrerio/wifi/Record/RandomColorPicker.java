/*
 * Holds a current color that a Timer, running on its own background thread, replaces every 2
 * seconds with a random entry from a fixed 11-color palette. getCurrentColor reads the latest
 * pick, which starts as the first palette entry.
 */
package com.welrerio.wifi.Record;

import android.graphics.Color;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class RandomColorPicker
{
    int currentColor;
    Timer timer;
    int[] palette =
    {
            Color.rgb(255, 0, 0),
            Color.rgb(255, 0, 128),
            Color.rgb(0, 255, 0),
            Color.rgb(128, 0, 255),
            Color.rgb(0, 0, 255),
            Color.rgb(0, 128, 255),
            Color.rgb(0, 255, 128),
            Color.rgb(255, 255, 0),
            Color.rgb(0, 255, 255),
            Color.rgb(255, 128, 0),
            Color.rgb(255, 0, 255)
    };

    public RandomColorPicker ()
    {
        currentColor = palette[0];
    }

    public int getCurrentColor()
    {
        return currentColor;
    }

    public void startRandomColors()
    {
        // Cancels any earlier timer, so only one timer changes the color at a time.
        if( timer != null)
        {
            timer.cancel();
            timer = null;
        }

        timer = new Timer();
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                int max = palette.length -1;
                // A one-color palette would always use entry 0.
                if( max < 1)
                {
                    currentColor = palette[0];
                }
                else
                {
                    // nextInt(max + 1) covers every index from 0 to 10, so the same color can come
                    // up twice in a row.
                    int randomIndex = (new Random()).nextInt(max + 1);
                    currentColor = palette[randomIndex];
                }
            }
        }, 0, 2000);
    }

    public void stopRandomColors()
    {
        if( timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

}
