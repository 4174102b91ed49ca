/*
 * Stores menu modifiers in the MODIFIER table through BaseDao's hooks. Insert and update both call
 * bindValues for action, price and placement, so both statements must keep those three columns
 * together and in that order. getObject reverses that encoding, turning ordinals back into enums
 * and price text back into a BigDecimal. loadChildren fetches the trait through TraitDao by trait
 * id and menu id. getQueryRestrictions supplies the id and menu filter that ProductDao relies on
 * when it resolves a product's modifier ids.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.enums.ModifierAction;
import com.garbevia.bestring.enums.ModifierPlacement;
import com.garbevia.bestring.models.Modifier;
import com.garbevia.bestring.models.Trait;

import java.math.BigDecimal;

/**
 * Maps {@link Modifier}s to the MODIFIER table. A row is keyed by its id and its menu id and
 * refers to its trait by id; loading children attaches the trait.
 */
public class ModifierDao extends BaseDao<Modifier> {

    /**
     * These column names are shared by the statement strings, getObject and the restrictions, so
     * renaming one here must still match the schema.
     */
    private static final String MENU_ID_COLUMN = "menu_id";

    private static final String TRAIT_ID_COLUMN = "trait_id";

    private static final String ACTION_COLUMN = "action";

    private static final String PRICE_COLUMN = "price";

    private static final String PLACEMENT_COLUMN = "placement";

    public ModifierDao(Context context) {
        super(context);
    }

    public ModifierDao(Context context, FetchType fetchType) {
        super(context, fetchType);
    }

    @Override
    protected String getTableName() {
        return "MODIFIER";
    }

    @Override
    protected String getInsertStatementString() {
        // Saving a modifier the menu already has replaces its row.
        return "INSERT OR REPLACE INTO " + getTableName() + " (id," + MENU_ID_COLUMN + "," + TRAIT_ID_COLUMN + ","
                + ACTION_COLUMN + "," + PRICE_COLUMN + "," + PLACEMENT_COLUMN + ") VALUES (?,?,?,?,?,?)";
    }

    @Override
    protected void fillInInsertStatement(Modifier instance, SQLiteStatement statement) {
        // Indexes 1 to 3 hold id, menu id and trait id, and bindValues fills 4 to 6 with action,
        // price and placement.
        statement.bindLong(1, instance.getId());
        statement.bindLong(2, instance.getMenuId());
        statement.bindLong(3, instance.getTraitId());
        bindValues(instance, statement, 4);
    }

    @Override
    protected String getUpdateStatementString() {
        // The row is matched by id and menu id together, so the same modifier id on another menu
        // is not changed.
        return "UPDATE " + getTableName() + " SET " + TRAIT_ID_COLUMN + " = ?, " + ACTION_COLUMN + " = ?, "
                + PRICE_COLUMN + " = ?, " + PLACEMENT_COLUMN + " = ? WHERE id = ? AND " + MENU_ID_COLUMN + " = ?";
    }

    @Override
    protected void fillInUpdateStatement(Modifier instance, SQLiteStatement statement) {
        // Trait id is 1, bindValues fills 2 to 4, and id and menu id take 5 and 6, following the
        // WHERE clause.
        statement.bindLong(1, instance.getTraitId());
        bindValues(instance, statement, 2);
        statement.bindLong(5, instance.getId());
        statement.bindLong(6, instance.getMenuId());
    }

    /**
     * Binds action, price and placement from the given index on. Enums are stored by ordinal, -1
     * for null; the price is stored as text, NULL for null.
     */
    private void bindValues(Modifier instance, SQLiteStatement statement, int index) {
        // Stored by ordinal, so reordering ModifierAction constants changes what existing rows
        // decode to.
        statement.bindLong(index, instance.getAction() == null ? -1 : instance.getAction().ordinal());
        if (instance.getPrice() == null) {
            statement.bindNull(index + 1);
        } else {
            // BigDecimal.toString is read back by new BigDecimal(String) with the same value and
            // scale, so 2.50 stays 2.50.
            statement.bindString(index + 1, instance.getPrice().toString());
        }
        statement.bindLong(index + 2, instance.getPlacement() == null ? -1 : instance.getPlacement().ordinal());
    }

    @Override
    protected Modifier getObject(Cursor cursor) {
        Modifier modifier = new Modifier();
        modifier.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        modifier.setMenuId(cursor.getLong(cursor.getColumnIndexOrThrow(MENU_ID_COLUMN)));
        modifier.setTraitId(cursor.getLong(cursor.getColumnIndexOrThrow(TRAIT_ID_COLUMN)));
        // A stored -1 skips the setter, so the modifier keeps whatever default the model gives a
        // new instance.
        int action = cursor.getInt(cursor.getColumnIndexOrThrow(ACTION_COLUMN));
        if (action >= 0) {
            // An ordinal at or past the number of ModifierAction constants throws
            // ArrayIndexOutOfBoundsException here.
            modifier.setAction(ModifierAction.values()[action]);
        }
        String price = cursor.getString(cursor.getColumnIndexOrThrow(PRICE_COLUMN));
        if (price != null) {
            modifier.setPrice(new BigDecimal(price));
        }
        int placement = cursor.getInt(cursor.getColumnIndexOrThrow(PLACEMENT_COLUMN));
        if (placement >= 0) {
            modifier.setPlacement(ModifierPlacement.values()[placement]);
        }
        return modifier;
    }

    /**
     * Attaches the menu's trait with the modifier's trait id, or null when there is none. A trait
     * id of 0 would match any trait of the menu, so it is not looked up.
     */
    @Override
    protected void loadChildren(Modifier instance) {
        // Negative trait ids are skipped as well, which leaves the trait unset.
        if (instance.getTraitId() <= 0) {
            return;
        }
        // A new TraitDao is built on each call with the single-argument constructor, so the trait
        // is fetched with that constructor's default fetch type.
        TraitDao traitDao = new TraitDao(getContext());
        Trait example = new Trait();
        example.setId(instance.getTraitId());
        // Setting the menu id keeps the lookup to this modifier's own menu, because trait ids are
        // only unique together with a menu.
        example.setMenuId(instance.getMenuId());
        instance.setTrait(traitDao.findOneByExample(example));
    }

    /**
     * Traits are saved by the menu, so only the trait id is kept here.
     */
    @Override
    protected void saveChildren(Modifier instance, SQLiteDatabase db) throws SQLiteException {

    }

    /**
     * Restricts by id and by menu id, each only when it is positive.
     */
    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(Modifier example) {
        SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();
        // Only positive values add a filter, so an example with both ids at 0 adds none.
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
