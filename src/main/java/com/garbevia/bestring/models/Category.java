/*
 * Holds a category's menu, name and ordered pages, plus which page the screen shows. Because
 * selectedPageIndex is transient, Gson and Java serialization skip it, so a freshly parsed
 * category starts at index 0.
 */
package com.garbevia.bestring.models;

import java.util.List;

/**
 * A menu category with its pages of products. The selected page is screen state and is not
 * saved.
 */
public class Category extends BaseModel {

    /**
     * The ID of the menu this category belongs to
     */
    private long menuId;

    /**
     * The name of this category
     */
    private String name;

    /**
     * The pages of this category, in display order
     */
    private List<Page> pages;

    /**
     * The index of the page shown for this category
     */
    private transient int selectedPageIndex;

    public long getMenuId() {
        return menuId;
    }

    public void setMenuId(long menuId) {
        this.menuId = menuId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Page> getPages() {
        return pages;
    }

    public void setPages(List<Page> pages) {
        this.pages = pages;
    }

    public int getSelectedPageIndex() {
        return selectedPageIndex;
    }

    /**
     * No range check is made here, so a value outside 0 to pages.size() - 1 is kept as given.
     */
    public void setSelectedPageIndex(int selectedPageIndex) {
        this.selectedPageIndex = selectedPageIndex;
    }
}
