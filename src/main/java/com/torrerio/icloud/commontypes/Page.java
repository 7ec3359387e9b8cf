/*
 * One page of results with a total count; list starts as an empty ArrayList and total as 0.
 */
package com.torrerio.icloud.commontypes;

import java.util.ArrayList;
import java.util.List;

public class Page<T> {
    private List<T> list = new ArrayList<T>();
    private int total;

    /**
     * Returns a new empty page on every call, never a shared one, so callers may add to its list.
     */
    public static <T> Page<T> empty() {
        return new Page<T>();
    }

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
