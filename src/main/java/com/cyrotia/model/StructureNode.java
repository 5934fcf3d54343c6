package com.cyrotia.model;

/** The list view settings of a structure node (gallery layout and grid display). */
public class StructureNode {

    public enum LVIEW_TYPE {
        GALLERY, LIST
    }

    public enum LVIEW_SUBTYPE {
        GRID0, GRID1, GRID2
    }

    public enum POIGRID_DISPLAY {
        GRIDONLY, MAPONLY
    }
}
