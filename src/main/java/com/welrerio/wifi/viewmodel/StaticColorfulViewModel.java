/*
 * Edits one StaticColorful, a set of color stops with a mode, a speed and a gradient flag, for a
 * settings screen. Each editing method takes the object out of colorfulData, changes it in place
 * and sets the same instance back, which re-runs every Transformations.map built on it; most then
 * call refreshSelected to republish it on selectedColorful. Stops carry an integer index, used for
 * ordering and lookup, and a position stored as a fraction of width. width converts positions to
 * and from the units that getColorRange and updateColorPosition use. Because setValue is used
 * throughout, the methods must run on the main thread.
 */
package com.welrerio.wifi.viewmodel;

import android.graphics.Color;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import androidx.core.util.Pair;

import com.welrerio.wifi.Model.colorful.ColorfulItem;
import com.welrerio.wifi.Model.colorful.StaticColorful;
import com.welrerio.wifi.Model.colorful.StaticColorfulColor;
import com.welrerio.wifi.Model.colorful.StaticColorfulMode;
import com.welrerio.wifi.view.GradientSettingView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class StaticColorfulViewModel extends ViewModel {
    /**
     * Full length of the stop track in the units used by getColorRange and updateColorPosition. It
     * must be positive, since positions are divided by it.
     */
    private int width;

    public final MutableLiveData<StaticColorful> selectedColorful = new MutableLiveData<>();

    /**
     * removeColor sets this to 2 when a gradient would drop below two stops.
     */
    public final MutableLiveData<Integer> errorEvent = new MutableLiveData<>();

    public final MutableLiveData<StaticColorful> colorfulData = new MutableLiveData<>();

    public final LiveData<Boolean> gradientEnabled = Transformations.map(colorfulData, StaticColorful::isGradient);
    public final LiveData<StaticColorfulMode> colorMode = Transformations.map(colorfulData, StaticColorful::getMode);
    public final LiveData<Integer> speed = Transformations.map(colorfulData, StaticColorful::getSpeed);

    /**
     * True for every mode except the first StaticColorfulMode constant.
     */
    public final LiveData<Boolean> modeEnabled = Transformations.map(colorfulData, n -> n.getMode().ordinal() > 0);
    public final LiveData<Boolean> hasMultipleColors = Transformations.map(colorfulData, n -> n.getColors().size() >= 2);
    /**
     * Checks the last stop in list order, which need not be the one with the highest index.
     */
    public final LiveData<Boolean> endColorBelowHalf = Transformations.map(colorfulData, s -> {
        if (s.getColors().size() >= 2) {
            StaticColorfulColor endColor = s.getColors().get(s.getColors().size() - 1);
            return endColor.getPosition() < 0.5;
        }

        return false;
    });

    public final LiveData<List<ColorfulItem>> colorItems = Transformations.map(colorfulData, s -> {
        Log.i("StaticColorfulSettingVM", ": Transformations items");
        List<StaticColorfulColor> colors = new ArrayList<>(s.getColors());
        // Sorts a copy by index, so the items follow the stops' indexes whatever order the stored
        // list has.
        Collections.sort(colors, (c1, c2) -> c1.getIndex() - c2.getIndex());
        List<ColorfulItem> list = new ArrayList<>();
        for (int i = 0; i < colors.size(); i++) {
            int layoutType = -1;
            // Without a gradient the first item gets layout type -2, and every other item gets -1.
            if (i == 0 && !s.isGradient()) {
                layoutType = -2;
            }

            try {
                // Each item gets the result of clone() instead of the model's instance. A stop
                // whose clone fails is left out of the list.
                list.add(new ColorfulItem(layoutType, (StaticColorfulColor) colors.get(i).clone()));
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        return list;
    });

    public final LiveData<List<GradientSettingView.GradientItem>> gradientItems = Transformations.map(colorfulData, s -> {
        List<GradientSettingView.GradientItem> result = new ArrayList<>();
        // Items follow list order and are not sorted.
        for (StaticColorfulColor color : s.getColors()) {
            result.add(new GradientSettingView.GradientItem(color.getColor(), color.getPosition()));
        }
        return result;
    });

    public static class StaticColorfulViewModelFactory extends ViewModelProvider.NewInstanceFactory {
        private StaticColorful colorful;
        private int width;

        public StaticColorfulViewModelFactory(StaticColorful colorful, int width) {
            this.colorful = colorful;
            this.width = width;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // Returns this view model whatever modelClass is requested.
            return (T) new StaticColorfulViewModel(colorful, width);
        }
    }

    public StaticColorfulViewModel(StaticColorful colorful, int widget) {
        colorfulData.setValue(colorful);
        this.width = widget;
    }

    /**
     * Does not call refreshSelected, so observers of selectedColorful are not notified of this
     * change.
     */
    public void setSpeed(int speed) {
        StaticColorful before = colorfulData.getValue();
        before.setSpeed(speed);
        colorfulData.setValue(before);
    }


    public void setColorMode(StaticColorfulMode mode) {
        StaticColorful before = colorfulData.getValue();
        before.setMode(mode);
        colorfulData.setValue(before);

        refreshSelected();
    }

    /**
     * Bounds for dragging a stop: from the previous stop's position to the next stop's, in width
     * units, or 0 and width at the ends. Example: width 300 with neighbors at 0.25 and 0.75 gives
     * (75, 225); the int cast truncates.
     */
    public Pair<Integer, Integer> getColorRange(int index) {
        StaticColorful before = colorfulData.getValue();
        StaticColorfulColor prevColor = before.findColorByIndex(index - 1);
        int start = prevColor == null ? 0 : (int) (prevColor.getPosition() * width);

        StaticColorfulColor nextColor = before.findColorByIndex(index + 1);
        int end = nextColor == null ? width : (int) (nextColor.getPosition() * width);

        return Pair.create(start, end);
    }


    public void addRandomColor() {
        // Alpha is 255, and red, green and blue are each drawn from 0..255.
        addColorAt(Color.argb(255,
                new Random().nextInt(256),
                new Random().nextInt(256),
                new Random().nextInt(256)));

        refreshSelected();
    }

    // The new stop goes halfway between the last stop and the end
    private void addColorAt(int argb) {
        StaticColorful before = colorfulData.getValue();
        // Both maxima start at 0, so on an empty list the new stop gets index 1 and position 0.5.
        int theLastIndex = 0;
        float theLastPosition = 0;
        for (StaticColorfulColor color : before.getColors()) {
            if (color.getIndex() > theLastIndex) {
                theLastIndex = color.getIndex();
            }
            if (color.getPosition() > theLastPosition) {
                theLastPosition = color.getPosition();
            }
        }

        // Example: a last stop at 0.5 gives 0.75, and a last stop at 1 gives 1.
        float endPosition = theLastPosition + (1.0f - theLastPosition) / 2.0f;
        if (endPosition > 1) {
            endPosition = 1;
        }

        StaticColorfulColor newColorful = new StaticColorfulColor(theLastIndex + 1,
                argb,
                endPosition);

        before.getColors().add(newColorful);
        this.colorfulData.setValue(before);
    }

    public void updateColor(ColorfulItem item, int argb) {
        // Keeps the stop's index and position and swaps only its color.
        StaticColorfulColor editedColor = new StaticColorfulColor(item.getColorfulColor().getIndex(), argb, item.getColorfulColor().getPosition());
        StaticColorful before = colorfulData.getValue();

        int editIndex = -1;
        for (int i = 0; i < before.getColors().size(); i++) {
            if (editedColor.getIndex() == before.getColors().get(i).getIndex()) {
                editIndex = i;
                break;
            }
        }

        // When no stop has that index nothing changes, but selectedColorful is still republished.
        if (editIndex >= 0) {
            before.getColors().set(editIndex, editedColor);
            colorfulData.setValue(before);
        }

        refreshSelected();
    }

    public void updateColorPosition(ColorfulItem item, int left) {
        StaticColorful before = colorfulData.getValue();
        for (StaticColorfulColor color : before.getColors()) {
            if (color.getIndex() == item.getColorfulColor().getIndex()) {
                // left becomes a fraction, for example 150 of width 300 gives 0.5. needUpdate is
                // cleared here, while distributeEvenly sets it.
                color.setPosition(left * 1f / width);
                color.setNeedUpdate(false);
                break;
            }
        }

        colorfulData.setValue(before);
        refreshSelected();
    }

    // Spreads the stops evenly over the width, handing out the remainder one step at a time
    public void distributeEvenly() {
        StaticColorful before = colorfulData.getValue();
        // Needs at least one stop, because integer division by zero throws.
        int step = width / before.getColors().size();

        // Example: width 10 with three stops gives step 3 and remainder 1, so left is 0, 4 and 7,
        // and the positions are 0.0, 0.4 and 0.7.
        int yu = width % before.getColors().size();
        int left = -1;
        for (int i = 0; i < before.getColors().size(); i++) {
            if (i == 0) {
                left = 0;
            } else {
                left += step;
                if (yu > 0) {
                    left += 1;
                    yu -= 1;
                }
                if (left > width) {
                    left = width;
                }
            }

            // Positions are assigned in list order, not index order.
            before.getColors().get(i).setPosition(left * 1.0f / width);
            before.getColors().get(i).setNeedUpdate(true);
        }

        colorfulData.setValue(before);
        refreshSelected();
    }

    public void removeColor(ColorfulItem item) {
        int index = item.getColorfulColor().getIndex();

        StaticColorful before = colorfulData.getValue();
        // A gradient keeps at least two stops: removing one of exactly two sets errorEvent to 2
        // and changes nothing.
        if (before.isGradient() && before.getColors().size() == 2) {
            errorEvent.setValue(2);
            return;
        }
        StaticColorfulColor targetView = null;

        for (StaticColorfulColor view : before.getColors()) {
            if (view.getIndex() == index) {
                targetView = view;
                break;
            }
        }

        // If no stop has that index, nothing changes and nothing is republished.
        if (targetView != null) {
            before.getColors().remove(targetView);
            // Stops above the removed index shift down by one, which keeps indexes contiguous:
            // removing 2 from 1, 2, 3 leaves 1, 2. The shifted stops are replaced by new objects
            // with the same color and position.
            for (int i = 0; i < before.getColors().size(); i++) {
                StaticColorfulColor color = before.getColors().get(i);
                if (color.getIndex() > index) {
                    before.getColors().set(i, new StaticColorfulColor(color.getIndex() - 1, color.getColor(), color.getPosition()));
                }
            }

            colorfulData.setValue(before);
            refreshSelected();
        }
    }

    public void refreshSelected() {
        selectedColorful.setValue(colorfulData.getValue());
    }
}
