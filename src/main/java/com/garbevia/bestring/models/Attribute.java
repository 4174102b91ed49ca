/*
 * Holds an attribute's row id, menu and name. It can be flattened into a Parcel and rebuilt from
 * one through CREATOR.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One value of an attribute set (i.e., "Large" in "Size"). Products of a product group list the
 * ids of the attributes they have.
 */
public class Attribute extends BaseModel implements Parcelable {

    /**
     * The ID of the menu this attribute belongs to
     */
    private long menuId;

    /**
     * The name shown for this attribute
     */
    private String name;

    /**
     * Empty constructor for building an attribute field by field through the setters.
     */
    public Attribute() {

    }

    /**
     * Creates an attribute from a parcel, reading the fields in the order writeToParcel writes
     * them.
     */
    public Attribute(Parcel in) {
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
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The id lives in BaseModel and is written here by hand. A field added to either class
        // needs a matching write here and a matching read in the parcel constructor, or every
        // later field shifts.
        parcel.writeLong(getId());
        parcel.writeLong(getMenuId());
        parcel.writeString(getName());
    }

    /**
     * Parcelable needs this public static field named CREATOR to rebuild attributes. newArray
     * backs typed arrays and lists of them.
     */
    public static final Parcelable.Creator<Attribute> CREATOR = new Parcelable.Creator<Attribute>() {

        @Override
        public Attribute createFromParcel(Parcel in) {
            return new Attribute(in);
        }

        @Override
        public Attribute[] newArray(int size) {
            return new Attribute[size];
        }
    };
}
