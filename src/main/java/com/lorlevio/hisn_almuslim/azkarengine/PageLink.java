/*
 * A position in the content, made of a zkr index and a page within that zkr, with page 0 by
 * default; it is the item type of the azkar, bookmark and history lists.
 */
package com.lorlevio.hisn_almuslim.azkarengine;

public class PageLink {
    private int mPageIndex;
    private int mZkrIndex;

    public int getPageIndex() {
        return mPageIndex;
    }

    public void setPageIndex(int pageIndex) {
        mPageIndex = pageIndex;
    }

    public int getZkrIndex() {
        return mZkrIndex;
    }

    public void setZkrIndex(int zkrIndex) {
        mZkrIndex = zkrIndex;
    }

    public PageLink() {
        mPageIndex = 0;
        mZkrIndex = 0;
    }

    public PageLink(int zkrIndex) {
        mZkrIndex = zkrIndex;
        mPageIndex = 0;
    }

    public PageLink(int zkrIndex, int pageIndex) {
        mZkrIndex = zkrIndex;
        mPageIndex = pageIndex;
    }
}
