/*
 * Holds a mode's id, name and steps; getSteps returns the kept list itself, so changes a caller
 * makes to it change the mode.
 */
package com.welrerio.wifi.Data.model;

import java.util.ArrayList;

/**
 * A named sequence of symphony steps.
 */
public class SymphonyMode {
    private String id;
    private String name;
    /**
     * Starts empty, so getSteps on a newly built mode gives an empty list rather than null.
     */
    private ArrayList<SymphonyStep> steps = new ArrayList<>();

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<SymphonyStep> getSteps() {
        return steps;
    }
}
