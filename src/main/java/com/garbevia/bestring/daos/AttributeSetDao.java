/*
 * Supplies BaseDao with the ATTRIBUTE_SET table's SQL and maps a set to a row of id, menu id, name
 * and a JSON array of attribute ids. Reading a row gives only the ids; loadChildren, which BaseDao
 * runs only for eager fetches, turns them into Attribute objects by querying AttributeDao within
 * the same menu. Saving never writes attributes, so they must already be stored for the set to
 * resolve them.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.models.Attribute;
import com.garbevia.bestring.models.AttributeSet;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps {@link AttributeSet}s to the ATTRIBUTE_SET table. A row is keyed by its id and its menu
 * id and keeps the set's attribute ids as a JSON array; loading children resolves them from the
 * ATTRIBUTE table.
 */
public class AttributeSetDao extends BaseDao<AttributeSet> {

    /**
     * Used together with id in updates and example queries.
     */
    private static final String MENU_ID_COLUMN = "menu_id";

    private static final String NAME_COLUMN = "name";

    /**
     * Holds the Gson JSON of the id list, for example "[3,7]".
     */
    private static final String ATTRIBUTE_IDS_COLUMN = "attribute_ids";

    public AttributeSetDao(Context context) {
        super(context);
    }

    public AttributeSetDao(Context context, FetchType fetchType) {
        super(context, fetchType);
    }

    @Override
    protected String getTableName() {
        return "ATTRIBUTE_SET";
    }

    @Override
    protected String getInsertStatementString() {
        // Saving a set the menu already has replaces its row.
        return "INSERT OR REPLACE INTO " + getTableName() + " (id," + MENU_ID_COLUMN + "," + NAME_COLUMN + ","
                + ATTRIBUTE_IDS_COLUMN + ") VALUES (?,?,?,?)";
    }

    @Override
    protected void fillInInsertStatement(AttributeSet instance, SQLiteStatement statement) {
        // Positions follow the insert's column list: id, menu id, name, ids.
        statement.bindLong(1, instance.getId());
        statement.bindLong(2, instance.getMenuId());
        // bindString rejects null, so a missing name is stored as an empty string.
        statement.bindString(3, instance.getName() != null ? instance.getName() : "");
        // A null id list is written as the text "null", which reads back as no attributes.
        statement.bindString(4, new Gson().toJson(instance.getAttributeIds()));
    }

    @Override
    protected String getUpdateStatementString() {
        return "UPDATE " + getTableName() + " SET " + NAME_COLUMN + " = ?, " + ATTRIBUTE_IDS_COLUMN
                + " = ? WHERE id = ? AND " + MENU_ID_COLUMN + " = ?";
    }

    @Override
    protected void fillInUpdateStatement(AttributeSet instance, SQLiteStatement statement) {
        statement.bindString(1, instance.getName() != null ? instance.getName() : "");
        // The id list is serialized the same way as on insert.
        statement.bindString(2, new Gson().toJson(instance.getAttributeIds()));
        // Key values come last, matching the WHERE clause.
        statement.bindLong(3, instance.getId());
        statement.bindLong(4, instance.getMenuId());
    }

    @Override
    protected AttributeSet getObject(Cursor cursor) {
        AttributeSet attributeSet = new AttributeSet();
        attributeSet.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        attributeSet.setMenuId(cursor.getLong(cursor.getColumnIndexOrThrow(MENU_ID_COLUMN)));
        attributeSet.setName(cursor.getString(cursor.getColumnIndexOrThrow(NAME_COLUMN)));
        // Gson turns "[3,7]" into a list of 3 and 7, and the text "null" into a null list.
        attributeSet.setAttributeIds(new Gson().fromJson(cursor.getString(cursor.getColumnIndexOrThrow(ATTRIBUTE_IDS_COLUMN)),
                new TypeToken<ArrayList<Long>>(){}.getType()));
        return attributeSet;
    }

    /**
     * Resolves the attribute ids into the menu's attributes, in the same order. Ids with no
     * stored attribute are left out.
     */
    @Override
    protected void loadChildren(AttributeSet instance) {
        List<Attribute> attributes = new ArrayList<>();
        if (instance.getAttributeIds() != null) {
            // Uses the default lazy fetch; attributes have no children to load anyway.
            AttributeDao attributeDao = new AttributeDao(getContext());
            for (Long attributeId : instance.getAttributeIds()) {
                Attribute example = new Attribute();
                example.setId(attributeId);
                // The set's menu id narrows the lookup, so an attribute with this id in another
                // menu is not matched.
                example.setMenuId(instance.getMenuId());
                // One query per id; for ids [3,7] with no attribute 7 in this menu, the set ends
                // up with attribute 3 only.
                Attribute attribute = attributeDao.findOneByExample(example);
                if (attribute != null) {
                    attributes.add(attribute);
                }
            }
        }
        // Always a list, empty when the ids are null, so the set's attributes are never left null
        // here.
        instance.setAttributes(attributes);
    }

    /**
     * The attributes are saved by the menu, so only their ids are kept here.
     */
    @Override
    protected void saveChildren(AttributeSet instance, SQLiteDatabase db) throws SQLiteException {

    }

    /**
     * Restricts by id and by menu id, each only when it is positive.
     */
    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(AttributeSet example) {
        // Same rule as AttributeDao: a positive id and a positive menu id each add one condition.
        SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();
        if (example.getId() > 0) {
            restrictions.addRestriction("id = ?");
            restrictions.addRestrictionValue(Long.toString(example.getId()));
        }
        if (example.getMenuId() > 0) {
            restrictions.addRestriction(MENU_ID_COLUMN + " = ?");
            restrictions.addRestrictionValue(Long.toString(example.getMenuId()));
        }
        return restrictions;
    }
}
