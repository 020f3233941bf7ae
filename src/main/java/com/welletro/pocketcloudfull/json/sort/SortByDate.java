package com.welletro.pocketcloudfull.json.sort;

import com.welletro.pocketcloudfull.json.JSONFile;

import java.util.Comparator;

/**
 * Orders a listing by date text, oldest first.
 */
public class SortByDate implements Comparator<JSONFile> {
    @Override
    public int compare(JSONFile a, JSONFile b) {
        return a.getDT().compareTo(b.getDT());
    }
}
