/*
 * Stores a menu's categories in CATEGORY, each with its grid pages in PAGE and its cells in
 * PAGE_PRODUCT. The category row goes through the BaseDao hooks, while pages and cells are written
 * and read with plain SQL in saveChildren and loadChildren. Loading needs the product and product
 * group maps to be set first, because a cell holds only a type ordinal and an id, and both are
 * resolved through those maps. deleteByMenuId clears a whole menu inside the caller's transaction,
 * so categories saved again afterwards are numbered from position 0.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.enums.PageProductType;
import com.garbevia.bestring.models.Category;
import com.garbevia.bestring.models.DisplayProduct;
import com.garbevia.bestring.models.Page;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Maps {@link Category}s to the CATEGORY table, with their pages in PAGE and the cells of each
 * page in PAGE_PRODUCT. Categories, pages and cells keep the order they were saved in. A cell
 * stores the id of its product or product group; loading resolves it from the display product
 * maps set on this DAO, so the pages share the menu's DisplayProduct objects (and their
 * counters). A cell whose product is not in the maps, or an empty cell, loads as null.
 */
public class CategoryDao extends BaseDao<Category> {

    private static final String MENU_ID_COLUMN = "menu_id";

    private static final String NAME_COLUMN = "name";

    /**
     * Position is written only by the insert subquery, and read only as the sort key in
     * findByExample.
     */
    private static final String POSITION_COLUMN = "position";

    /**
     * Both maps stay null until their setters run, and loadChildren looks cells up in them without
     * a null check.
     */
    private Map<Long, DisplayProduct> displayProductGroups;

    private Map<Long, DisplayProduct> displayProducts;

    public CategoryDao(Context context) {
        super(context);
    }

    public CategoryDao(Context context, FetchType fetchType) {
        super(context, fetchType);
    }

    /**
     * Sets the menu's product groups as display cells, keyed by group id.
     */
    public void setDisplayProductGroups(Map<Long, DisplayProduct> displayProductGroups) {
        this.displayProductGroups = displayProductGroups;
    }

    /**
     * Sets the menu's products as display cells, keyed by product id.
     */
    public void setDisplayProducts(Map<Long, DisplayProduct> displayProducts) {
        this.displayProducts = displayProducts;
    }

    @Override
    protected String getTableName() {
        return "CATEGORY";
    }

    @Override
    protected String getInsertStatementString() {
        // The position is the number of categories the menu already has, so categories saved one
        // after another (after deleteByMenuId) are numbered 0, 1, 2...
        return "INSERT OR REPLACE INTO " + getTableName() + " (id," + MENU_ID_COLUMN + "," + NAME_COLUMN + ","
                + POSITION_COLUMN + ") VALUES (?,?,?,(SELECT COUNT(*) FROM " + getTableName() + " WHERE "
                + MENU_ID_COLUMN + " = ?))";
    }

    @Override
    protected void fillInInsertStatement(Category instance, SQLiteStatement statement) {
        // A category without an id gets a generated one, which save then puts into the instance
        // before its pages are saved.
        if (instance.getId() > 0) {
            statement.bindLong(1, instance.getId());
        } else {
            statement.bindNull(1);
        }
        statement.bindLong(2, instance.getMenuId());
        // bindString rejects null, so a missing name is stored as an empty string.
        statement.bindString(3, instance.getName() != null ? instance.getName() : "");
        // The fourth parameter feeds the COUNT subquery, not a column. For example, menu 5 already
        // holding 3 categories gives the new one position 3.
        statement.bindLong(4, instance.getMenuId());
    }

    @Override
    protected String getUpdateStatementString() {
        // An update changes only the name, so the menu and the position a category got at insert
        // stay fixed.
        return "UPDATE " + getTableName() + " SET " + NAME_COLUMN + " = ? WHERE id = ?";
    }

    @Override
    protected void fillInUpdateStatement(Category instance, SQLiteStatement statement) {
        statement.bindString(1, instance.getName() != null ? instance.getName() : "");
        statement.bindLong(2, instance.getId());
    }

    @Override
    protected Category getObject(Cursor cursor) {
        Category category = new Category();
        category.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        category.setMenuId(cursor.getLong(cursor.getColumnIndexOrThrow(MENU_ID_COLUMN)));
        category.setName(cursor.getString(cursor.getColumnIndexOrThrow(NAME_COLUMN)));
        return category;
    }

    /**
     * Loads the category's pages in order, each with its cells in grid order. The display product
     * maps must be set first.
     */
    @Override
    protected void loadChildren(Category instance) {
        List<Page> pages = new ArrayList<>();
        SQLiteDatabase database = getReadableDatabase();
        try {
            // Pages are read in position order, which is their index in the list at save time.
            Cursor pageCursor = database.rawQuery("select id, name from PAGE where category_id = ? order by position",
                    new String[]{String.valueOf(instance.getId())});
            while (pageCursor.moveToNext()) {
                Page page = new Page();
                page.setName(pageCursor.getString(pageCursor.getColumnIndexOrThrow("name")));
                List<DisplayProduct> cells = new ArrayList<>();
                // One cell query runs per page, with the page cursor still open, so both cursors
                // are live together.
                Cursor cellCursor = database.rawQuery(
                        "select page_product_type, product_id from PAGE_PRODUCT where page_id = ? order by position",
                        new String[]{String.valueOf(pageCursor.getLong(pageCursor.getColumnIndexOrThrow("id")))});
                while (cellCursor.moveToNext()) {
                    int type = cellCursor.getInt(cellCursor.getColumnIndexOrThrow("page_product_type"));
                    long productId = cellCursor.getLong(cellCursor.getColumnIndexOrThrow("product_id"));
                    // Type -1 matches neither branch and stays null. An id missing from the map
                    // also gives null, because Map.get returns null.
                    DisplayProduct cell = null;
                    if (type == PageProductType.PRODUCT.ordinal()) {
                        cell = displayProducts.get(productId);
                    } else if (type == PageProductType.PRODUCT_GROUP.ordinal()) {
                        cell = displayProductGroups.get(productId);
                    }
                    // Null cells are still added, so each cell's list index matches its stored
                    // position.
                    cells.add(cell);
                }
                cellCursor.close();
                page.setDisplayProducts(cells);
                pages.add(page);
            }
            pageCursor.close();
        } finally {
            database.close();
        }
        instance.setPages(pages);
    }

    /**
     * Replaces the category's pages and cells. A cell is stored with its type ordinal and the id
     * of its product or product group; a null cell, or one without a type, is stored as an empty
     * cell (type -1) so the grid keeps its layout.
     */
    @Override
    protected void saveChildren(Category instance, SQLiteDatabase db) throws SQLiteException {
        // execSQL takes its bind arguments as Object[], so the id is boxed here.
        Object[] categoryId = {instance.getId()};
        // Cells are deleted before pages, because the subquery finds them through the PAGE rows
        // that the next statement removes.
        db.execSQL("DELETE FROM PAGE_PRODUCT WHERE page_id IN (SELECT id FROM PAGE WHERE category_id = ?)", categoryId);
        db.execSQL("DELETE FROM PAGE WHERE category_id = ?", categoryId);

        // With no pages, the old pages and cells are already gone, so the category is left with
        // none.
        if (instance.getPages() == null) {
            return;
        }

        SQLiteStatement pageStatement =
                db.compileStatement("INSERT INTO PAGE (category_id, position, name) VALUES (?,?,?)");
        SQLiteStatement cellStatement = db.compileStatement(
                "INSERT INTO PAGE_PRODUCT (page_id, position, page_product_type, product_id) VALUES (?,?,?,?)");
        for (int i = 0; i < instance.getPages().size(); i++) {
            Page page = instance.getPages().get(i);
            // Both statements are reused for every row, so bindings are cleared before each one.
            pageStatement.clearBindings();
            pageStatement.bindLong(1, instance.getId());
            pageStatement.bindLong(2, i);
            pageStatement.bindString(3, page.getName() != null ? page.getName() : "");
            // executeInsert returns the new page's row id, which becomes the page_id of its cells.
            long pageId = pageStatement.executeInsert();

            if (page.getDisplayProducts() == null) {
                continue;
            }
            for (int j = 0; j < page.getDisplayProducts().size(); j++) {
                DisplayProduct cell = page.getDisplayProducts().get(j);
                // These defaults mark an empty cell. For example, a PRODUCT cell whose product is
                // null is stored as type -1 with product id 0.
                int type = -1;
                long productId = 0;
                if (cell != null && cell.getPageProductType() == PageProductType.PRODUCT && cell.getProduct() != null) {
                    type = PageProductType.PRODUCT.ordinal();
                    productId = cell.getProduct().getId();
                } else if (cell != null && cell.getPageProductType() == PageProductType.PRODUCT_GROUP
                        && cell.getProductGroup() != null) {
                    type = PageProductType.PRODUCT_GROUP.ordinal();
                    productId = cell.getProductGroup().getId();
                }
                cellStatement.clearBindings();
                cellStatement.bindLong(1, pageId);
                cellStatement.bindLong(2, j);
                cellStatement.bindLong(3, type);
                cellStatement.bindLong(4, productId);
                cellStatement.executeInsert();
            }
        }
    }

    /**
     * Restricts by id and by menu id, each only when it is positive.
     */
    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(Category example) {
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

    /**
     * Same as BaseDao#findByExample, but in the order the categories were saved.
     */
    @Override
    public List<Category> findByExample(Category example) {
        SqlRestrictionsWrapper restrictions = getQueryRestrictions(example);
        SQLiteDatabase database = getReadableDatabase();
        try {
            Cursor cursor = database.query(getTableName(), null, restrictions.getWhereClause(),
                    restrictions.getRestrictionValues(), null, null, POSITION_COLUMN);
            cursor.moveToFirst();
            List<Category> list = getList(cursor);
            cursor.close();
            return list;
        } finally {
            database.close();
        }
    }

    /**
     * Deletes the menu's categories with their pages and cells, inside the caller's transaction.
     */
    public void deleteByMenuId(SQLiteDatabase db, long menuId) {
        // The order is cells, then pages, then categories, because each subquery reaches its rows
        // through the table the next statement clears.
        Object[] args = {menuId};
        db.execSQL("DELETE FROM PAGE_PRODUCT WHERE page_id IN (SELECT id FROM PAGE WHERE category_id IN "
                + "(SELECT id FROM " + getTableName() + " WHERE " + MENU_ID_COLUMN + " = ?))", args);
        db.execSQL("DELETE FROM PAGE WHERE category_id IN (SELECT id FROM " + getTableName() + " WHERE "
                + MENU_ID_COLUMN + " = ?)", args);
        db.execSQL("DELETE FROM " + getTableName() + " WHERE " + MENU_ID_COLUMN + " = ?", args);
    }
}
