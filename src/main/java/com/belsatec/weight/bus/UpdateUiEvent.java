/*
 * Carries only the Page to reload; a subscriber compares getPage() with the constant it shows and
 * ignores other pages.
 */
package com.belsatec.weight.bus;

/**
 * Bus event telling the screens that show one kind of data to reload it. Pages are enum
 * constants, so comparing them with == is safe.
 */
public class UpdateUiEvent {
    private Page page;

    public UpdateUiEvent(Page page) {
        this.page = page;
    }

    public Page getPage() {
        return page;
    }

    public enum Page {
        Weight, Sport, Task, Profile, Dynamic, Challenge, Family
    }
}
