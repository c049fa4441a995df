/*
 * Declares a single ApiFeature named app_set_id and a one-element array that holds it.
 */
package app.parcel;

import features.ApiFeature;

public abstract class AppSetIdConstants {
    public static final ApiFeature APP_SET_ID = new ApiFeature("app_set_id", 1L);
    public static final ApiFeature[] APP_SET_IDS = new ApiFeature[]{APP_SET_ID};
}
