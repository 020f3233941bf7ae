/*
 * Builds a ViewDao backed by the DatabaseManager instance for the given context; the default is
 * the SQLite implementation.
 */
package com.welletro.pocketcloudfull.view.data;

import android.content.Context;

import com.welletro.pocketcloudfull.DatabaseManager;
import com.welletro.pocketcloudfull.view.data.sqlite.ViewDaoSQLiteImpl;

public class ViewDaoFactory {
    public static ViewDao getDefaultDao(Context context) throws Exception {
        return getSQLiteDao(context);
    }

    public static ViewDao getSQLiteDao(Context context) throws Exception {
        return new ViewDaoSQLiteImpl(DatabaseManager.getInstance(context));
    }
}
