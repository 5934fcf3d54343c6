/*
 * Only groups enums. Node keeps its subtype as a string, which must match one of these names to
 * convert back.
 */
package com.cyrotia.model;

/** The list view settings of a structure node (gallery layout and grid display). */
public class StructureNode {

    public enum LVIEW_TYPE {
        GALLERY
    }

    public enum LVIEW_SUBTYPE {
        GRID0, GRID1, GRID2, GRID3
    }

    public enum POIGRID_DISPLAY {
        MAPONLY
    }
}
