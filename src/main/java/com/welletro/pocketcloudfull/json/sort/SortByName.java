package com.welletro.pocketcloudfull.json.sort;

import com.welletro.pocketcloudfull.json.JSONFile;

import java.util.Comparator;

/**
 * Orders a listing by name, smallest first.
 */
public class SortByName implements Comparator<JSONFile> {
    @Override
    public int compare(JSONFile a, JSONFile b) {
        return a.getFN().compareToIgnoreCase(b.getFN());
    }
}
