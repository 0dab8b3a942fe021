package com.brisatix.estar.activities;

import java.util.ArrayList;

/**
 * Interface for returning results (representing checkups) as two lists.
 *
 */
public interface ResultCallback {
    /**
     * Both lists are passed raw; callers must know the element types.
     */
    void onResults(ArrayList checkups, ArrayList ISIs);
}
