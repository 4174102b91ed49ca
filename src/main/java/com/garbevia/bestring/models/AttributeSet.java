/*
 * Holds a set's row id, menu, name, attribute ids and resolved attributes, and carries all of them
 * across a Parcel. The ids and the resolved list are separate fields that nothing keeps in step. A
 * set whose attributes were never set holds null there, and that null survives parcelling.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A named choice a product group asks for (i.e., "Size"), with the attributes to choose from.
 * The server sends the attributes as ids; loading the set resolves them into attributes.
 */
public class AttributeSet extends BaseModel implements Parcelable {

    /**
     * The ID of the menu this attribute set belongs to
     */
    private long menuId;

    /**
     * The name shown for this attribute set
     */
    private String name;

    /**
     * The ids of this set's attributes, in display order
     */
    private List<Long> attributeIds;

    /**
     * The attributes of this set, loaded from attributeIds
     */
    private List<Attribute> attributes;

    public AttributeSet() {

    }

    /**
     * Creates an attribute set from a parcel, reading the fields in the order writeToParcel writes
     * them.
     */
    @SuppressWarnings("unchecked")
    public AttributeSet(Parcel in) {
        setId(in.readLong());
        setMenuId(in.readLong());
        setName(in.readString());
        // readArrayList returns a raw list, so the cast is unchecked. Long's class loader lets it
        // rebuild the boxed ids that writeList wrote.
        setAttributeIds((List<Long>) in.readArrayList(Long.class.getClassLoader()));
        // createTypedArrayList reads each element with Attribute.CREATOR, matching writeTypedList
        // below. A null list written there reads back as null.
        setAttributes(in.createTypedArrayList(Attribute.CREATOR));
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

    public List<Long> getAttributeIds() {
        return attributeIds;
    }

    public void setAttributeIds(List<Long> attributeIds) {
        this.attributeIds = attributeIds;
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<Attribute> attributes) {
        this.attributes = attributes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(getId());
        parcel.writeLong(getMenuId());
        parcel.writeString(getName());
        // writeList tags each id with its type, so it must be paired with readArrayList and not
        // with a typed reader.
        parcel.writeList(getAttributeIds());
        // Each attribute is written without its class name, which is why the reader must be told
        // to use Attribute.CREATOR.
        parcel.writeTypedList(getAttributes());
    }

    /**
     * Rebuilds sets through the parcel constructor, which in turn rebuilds the nested attributes.
     */
    public static final Parcelable.Creator<AttributeSet> CREATOR = new Parcelable.Creator<AttributeSet>() {

        @Override
        public AttributeSet createFromParcel(Parcel in) {
            return new AttributeSet(in);
        }

        @Override
        public AttributeSet[] newArray(int size) {
            return new AttributeSet[size];
        }
    };
}
