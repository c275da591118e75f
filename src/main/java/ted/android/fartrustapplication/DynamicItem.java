/*
 * Plain holder whose callers set and read three values: the index and id of the view a group
 * follows, and the group's views. Nothing is computed or checked here.
 */
package ted.android.fartrustapplication;

import android.view.View;

import java.util.ArrayList;

/**
 * A group of dynamic views and the index and id of the view they follow.
 */
class DynamicItem {
    private int index;
    private int id;
    /**
     * Null until setArray is called.
     */
    private ArrayList<View> array;

    void setIndex(int index) {
        this.index = index;
    }

    int getIndex() {
        return index;
    }

    void setId(int id) {
        this.id = id;
    }

    int getId() {
        return id;
    }

    void setArray(ArrayList<View> array) {
        this.array = array;
    }

    ArrayList<View> getArray() {
        return array;
    }
}
