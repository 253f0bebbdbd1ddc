/*
 * Comparator over Contact objects that reports every pair as equal.
 */
package org.lanremex;

import java.util.Comparator;

public class PositionLevelComp implements Comparator<Contact>{

    @Override
    public int compare(Contact one, Contact another) {
        return 0;
    }
}
