/*
 * Storage contract for ViewConnection records: create an unsaved instance, save it, fetch all or
 * one by id, and delete one or all.
 */
package com.welletro.pocketcloudfull.view.data;

import com.welletro.pocketcloudfull.view.ViewConnection;

import java.util.List;

public interface ViewDao {
    public ViewConnection newImpl();
    public void save(ViewConnection conn);
    public List<ViewConnection> getAll();
    public ViewConnection getById(String id);
    public void delete(ViewConnection delete);
    public void deleteAll();
}
