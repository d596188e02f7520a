/*
 * Four column lists, set and read by reference. A setter keeps the caller's list and a getter
 * hands back that same object, so changing a returned list changes the model. A list that is never
 * set stays null.
 */
package com.torlelio.kvm_w.model;

import java.util.ArrayList;

/**
 * The columns of one saved measurement table, as DatabaseHelper.getGraphModel reads them.
 */
public class GraphModel {

    private ArrayList<Double> rmsList;
    private ArrayList<Double> dcList;
    private ArrayList<Double> absAvgList;
    private ArrayList<Integer> timeElapsedSeries;

    public ArrayList<Double> getRmsList() {
        return rmsList;
    }

    public void setRmsList(ArrayList<Double> rmsList) {
        this.rmsList = rmsList;
    }

    public ArrayList<Double> getDcList() {
        return dcList;
    }

    public void setDcList(ArrayList<Double> dcList) {
        this.dcList = dcList;
    }

    public ArrayList<Double> getAbsAvgList() {
        return absAvgList;
    }

    public void setAbsAvgList(ArrayList<Double> absAvgList) {
        this.absAvgList = absAvgList;
    }

    public ArrayList<Integer> getTimeElapsedSeries() {
        return timeElapsedSeries;
    }

    public void setTimeElapsedSeries(ArrayList<Integer> timeElapsedSeries) {
        this.timeElapsedSeries = timeElapsedSeries;
    }
}
