/*
 * Models a product trait that can pass between Android components as a Parcel of id, menu id and
 * name. CREATOR rebuilds it through the Parcel constructor, which must mirror writeToParcel field
 * for field, so adding a field means changing both.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A property of a product that modifiers act on (i.e., "Sauce", "Lettuce").
 */
public class Trait extends BaseModel implements Parcelable {

    /**
     * The ID of the menu this trait belongs to
     */
    private long menuId;

    /**
     * The name of this trait, shown between a modifier's action and placement
     */
    private String name;

    /**
     * Leaves menuId at 0 and name null until the setters run.
     */
    public Trait() {

    }

    /**
     * Creates a trait from a parcel, reading the fields in the order writeToParcel writes them.
     */
    public Trait(Parcel in) {
        setId(in.readLong());
        setMenuId(in.readLong());
        setName(in.readString());
    }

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

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags apply.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(getId());
        parcel.writeLong(getMenuId());
        // A null name is written as a null string and reads back as null.
        parcel.writeString(getName());
    }

    public static final Parcelable.Creator<Trait> CREATOR = new Parcelable.Creator<Trait>() {

        @Override
        public Trait createFromParcel(Parcel in) {
            return new Trait(in);
        }

        @Override
        public Trait[] newArray(int size) {
            return new Trait[size];
        }
    };
}
