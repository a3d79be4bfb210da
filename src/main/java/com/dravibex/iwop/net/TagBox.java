/*
 * Mutable holder for the string used to find and cancel calls; RetrofitManager attaches an empty
 * one to every request and callers fill it later. Equality and hash depend only on tag.
 */
package com.dravibex.iwop.net;

import java.util.Objects;

public class TagBox {
    /**
     * Public and mutable so the tag can be set after the request is built; changing it also
     * changes hashCode.
     */
    public String tag;

    public TagBox(String tag) {
        this.tag = tag;
    }

    public TagBox(int id) {
        this.tag = String.valueOf(id);
    }

    public TagBox() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TagBox tagBox = (TagBox) o;
        return Objects.equals(tag, tagBox.tag);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tag);
    }
}
