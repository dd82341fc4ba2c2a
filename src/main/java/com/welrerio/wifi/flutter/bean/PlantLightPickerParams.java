package com.welrerio.wifi.flutter.bean;

/**
 * The plant-light picker starts from its first item, which the user then edits.
 */
public class PlantLightPickerParams extends PickerParams {
    private PlantLightItemBean item0;

    public void setItem0(PlantLightItemBean item0) {
        this.item0 = item0;
    }

    /**
     * The item as the picker returned it.
     */
    public PlantLightItemBean getItem0() {
        return item0;
    }

    /**
     * One item of the plant light: its index, whether it is on, and its two levels.
     */
    public static class PlantLightItemBean {
        private int index;
        private boolean open;
        private int value1;
        private int value2;

        public PlantLightItemBean(int index, boolean open, int value1, int value2) {
            this.index = index;
            this.open = open;
            this.value1 = value1;
            this.value2 = value2;
        }

        public int getIndex() {
            return index;
        }

        public boolean isOpen() {
            return open;
        }

        public int getValue1() {
            return value1;
        }

        public int getValue2() {
            return value2;
        }
    }
}
