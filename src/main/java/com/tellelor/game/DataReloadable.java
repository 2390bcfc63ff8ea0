package com.tellelor.game;

/**
 * A dialog whose data is fetched again when the app resumes or the place reloads.
 */
public interface DataReloadable {
    void reloadData() throws Exception;
}
