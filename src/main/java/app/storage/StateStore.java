package app.storage;

import android.os.Parcelable;

import java.util.List;

public interface StateStore {
    Integer getId();

    boolean contains(int id);

    void put(Parcelable parcelable);

    void putAll(List items);

    int indexOf(int id);

    Parcelable get();

    void remove(int id);

    void purge();
}
