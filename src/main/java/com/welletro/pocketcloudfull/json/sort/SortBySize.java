package com.welletro.pocketcloudfull.json.sort;

import com.welletro.pocketcloudfull.json.JSONFile;

import java.util.Comparator;

/**
 * Orders a listing by size, smallest first.
 */
public class SortBySize implements Comparator<JSONFile> {
    @Override
    public int compare(JSONFile a, JSONFile b) {
        return Long.compare(a.getFS(), b.getFS());
    }
}
