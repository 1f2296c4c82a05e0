/*
 * Holds a count, a timestamp and an untyped item list that starts empty. Only count has a setter.
 */
package com.telriria.trackingservice.dto;

import java.util.ArrayList;
import java.util.List;

public class ItemList {

    private int count;
    private long timestamp;
    private List items = new ArrayList();

    public List getItems() {
        return items;
    }

    public int getCount() {
        return count;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setCount(int count) {
        this.count = count;
    }

}
