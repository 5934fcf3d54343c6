/*
 * Holds a filter's search word and tag flag as a plain mutable bean, with no checks on either
 * value.
 */
package com.cyrotia.audioguide.data;

/** The search word and the tag-combining mode of a node's points filter. */
public class FilterWrapper {

    /**
     * Null until set; returned as stored.
     */
    private String searchWord;
    /**
     * False until set.
     */
    private boolean latchIsIntersect;

    public String getSearchWord() {
        return searchWord;
    }

    public void setSearchWord(String searchWord) {
        this.searchWord = searchWord;
    }

    public boolean isLatchIsIntersect() {
        return latchIsIntersect;
    }

    public void setLatchIsIntersect(boolean latchIsIntersect) {
        this.latchIsIntersect = latchIsIntersect;
    }
}
