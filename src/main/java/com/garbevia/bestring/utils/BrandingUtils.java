package com.garbevia.bestring.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.garbevia.bestring.R;
import com.garbevia.bestring.daos.LocationGroupDao;
import com.garbevia.bestring.models.LocationGroup;

/**
 * Picks per-location-group branding from the group id saved in shared preferences. Each method
 * reads the preference anew, so a newly chosen group takes effect on the next call.
 */
public class BrandingUtils {

    /**
     * The left, right and banner images are all keyed to this one group id.
     */
    private static final long INNING_EVENT_ID = 16986;

    /**
     * The four ids below share one welcome background and one welcome message. Keep the checks in
     * getStandaloneWelcomeBackground and getStandaloneWelcomeMessage listing the same set.
     */
    private static final long METCALF_BBQ_FARMERS_MARKET_ID = 17388;
    private static final long METCALF_BBQ_GRACELAND_ID = 16915;
    private static final long METCALF_BBQ_MEAN_EYED_CAT_ID = 16916;
    private static final long METCALF_BBQ_STAGGER_LEE_ID = 17206;

    /**
     * Gets the resource id of the left branding image.
     *
     * @param context A context to use.
     * @return The resource id for the left branding image.
     */
    public static int getLeftBrandingImage(Context context) {
        // -1 means this group has no left image, so callers must check for it before using the
        // value as a drawable id.
        int imageId = -1;

        SharedPreferences sharedPreferences =
                context.getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);

        // With no group saved, the default 0 matches no branded id and the unbranded result comes
        // back.
        long locationGroupId =
                sharedPreferences.getLong(Constants.SHARED_PREF_LOCATION_GROUP_ID, 0);

        if (locationGroupId == INNING_EVENT_ID) {
            imageId = R.drawable.img_left_innings;
        }

        return imageId;
    }

    /**
     * Gets the resource id of the right branding image.
     *
     * @param context A context to use.
     * @return The resource id for the right branding image.
     */
    public static int getRightBrandingImage(Context context) {
        int imageId = -1;

        SharedPreferences sharedPreferences =
                context.getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);

        long locationGroupId =
                sharedPreferences.getLong(Constants.SHARED_PREF_LOCATION_GROUP_ID, 0);

        if (locationGroupId == INNING_EVENT_ID) {
            imageId = R.drawable.img_right_innings;
        }

        return imageId;
    }

    /**
     * Gets the resource id of the banner image.
     *
     * @param context A context to use.
     * @return The resource id for the banner image.
     */
    public static int getBannerBrandingImage(Context context) {
        int imageId = -1;

        SharedPreferences sharedPreferences =
                context.getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);

        long locationGroupId =
                sharedPreferences.getLong(Constants.SHARED_PREF_LOCATION_GROUP_ID, 0);

        if (locationGroupId == INNING_EVENT_ID) {
            imageId = R.drawable.img_banner_innings;
        }

        return imageId;
    }

    /**
     * Gets the resource id of the standalone welcome background image.
     *
     * @param context A context to use.
     * @return The resource id for the standalone welcome background image.
     */
    public static int getStandaloneWelcomeBackground(Context context) {
        // Unlike the side and banner images, this always yields a usable drawable and falls back
        // to the default.
        int imageId = R.drawable.standalone_welcome_default;

        SharedPreferences sharedPreferences =
                context.getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);

        long locationGroupId =
                sharedPreferences.getLong(Constants.SHARED_PREF_LOCATION_GROUP_ID, 0);

        if (locationGroupId == METCALF_BBQ_GRACELAND_ID
                || locationGroupId == METCALF_BBQ_MEAN_EYED_CAT_ID
                || locationGroupId == METCALF_BBQ_STAGGER_LEE_ID
                || locationGroupId == METCALF_BBQ_FARMERS_MARKET_ID) {
            imageId = R.drawable.welcome_metcalf;
        }

        return imageId;
    }

    /**
     * Gets the resource id of the standalone welcome message.
     *
     * @param context A context to use.
     * @return The resource id for the standalone welcome message.
     */
    public static int getStandaloneWelcomeMessage(Context context) {
        int textId = R.string.standalone_welcome_message_default;

        SharedPreferences sharedPreferences =
                context.getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);

        long locationGroupId =
                sharedPreferences.getLong(Constants.SHARED_PREF_LOCATION_GROUP_ID, 0);

        if (locationGroupId == METCALF_BBQ_GRACELAND_ID
                || locationGroupId == METCALF_BBQ_MEAN_EYED_CAT_ID
                || locationGroupId == METCALF_BBQ_STAGGER_LEE_ID
                || locationGroupId == METCALF_BBQ_FARMERS_MARKET_ID) {
            textId = R.string.standalone_welcome_message_metcalf;
        }

        return textId;
    }

    /**
     * Gets the surcharge label. May require querying the database to get the custom surcharge name
     * if applicable.
     *
     * @param context A context to use.
     * @return The surcharge label.
     */
    public static String getSurchargeLabel(Context context) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);

        long locationGroupId =
                sharedPreferences.getLong(Constants.SHARED_PREF_LOCATION_GROUP_ID, 0);

        // Only the id is set, so the lookup matches on id alone.
        LocationGroup locationGroup = new LocationGroup();
        locationGroup.setId(locationGroupId);

        LocationGroupDao locationGroupDao = new LocationGroupDao(context);
        locationGroup = locationGroupDao.findOneByExample(locationGroup);

        String surchargeLabel;

        // The result is used without a null check, so a group with the saved id must exist in the
        // database.
        if (locationGroup.isSurchargeDisplayNameEnabled()) {
            // The custom label is a format string filled with the group's display name.
            surchargeLabel = context.getString(R.string.label_surcharge_custom,
                    locationGroup.getSurchargeDisplayName());
        } else {
            surchargeLabel = context.getString(R.string.label_surcharge);
        }

        return surchargeLabel;
    }

}
