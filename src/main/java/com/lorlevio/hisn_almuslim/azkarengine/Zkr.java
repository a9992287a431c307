/*
 * A mutable data holder with one getter and one setter per field and no checks, so each field
 * stays null or 0 until it is set. Nothing here derives one field from another; whoever builds the
 * list sets index, id, both titles and contents.
 */
package com.lorlevio.hisn_almuslim.azkarengine;

import java.util.List;

/**
 * One zkr of the book: its position in the parsed list, its id, its titles and its pages.
 */
public class Zkr {
    private int index;
    private String id;
    private String title;
    private String titleEn;
    private List<Content> contents;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitleEn() {
        return titleEn;
    }

    public void setTitleEn(String titleEn) {
        this.titleEn = titleEn;
    }

    public List<Content> getContents() {
        return contents;
    }

    /**
     * The list reference is stored as given, so later changes the caller makes to that list show
     * through getContents.
     */
    public void setContents(List<Content> contents) {
        this.contents = contents;
    }
}
