/*
 * Thin static wrappers over platform calls. Two set or clear the NotificationManager notification
 * delegate. A group registers named view properties with a PropertyMapper for layout inspection.
 * Three set fields on a ShortcutInfo.Builder. Each wrapper makes exactly one call and adds no
 * checks.
 */
package unnamed;

import android.app.NotificationManager;
import android.app.Person;
import android.content.LocusId;
import android.content.pm.ShortcutInfo;
import android.view.inspector.PropertyMapper;

import java.util.function.IntFunction;

public abstract class PropertyMappings {
    public static void clearNotificationDelegate(NotificationManager notificationManager) {
        // Passing null removes any delegate set earlier, undoing enableGmsDelegate.
        notificationManager.setNotificationDelegate(null);
    }

    public static void enableGmsDelegate(NotificationManager notificationManager) {
        // Names the Google Play services package as the app allowed to post notifications on
        // behalf of this app.
        notificationManager.setNotificationDelegate("com.google.android.gms");
    }

    /**
     * Each map call returns the int id the PropertyMapper assigns to that property name and
     * attribute, for later use when the property's value is recorded.
     */
    public static int mapBaselineAlignedChildIndex(PropertyMapper propertyMapper) {
        return propertyMapper.mapInt("baselineAlignedChildIndex", android.R.attr.baselineAlignedChildIndex);
    }

    /**
     * Unlike the wrappers that use fixed android.R.attr constants, this one and several others
     * take the attribute id from the caller.
     */
    public static int mapDivider(PropertyMapper propertyMapper, int attributeId) {
        return propertyMapper.mapObject("divider", attributeId);
    }

    public static int mapDividerPadding(PropertyMapper propertyMapper, int attributeId) {
        return propertyMapper.mapInt("dividerPadding", attributeId);
    }

    public static int mapGravity(PropertyMapper propertyMapper) {
        return propertyMapper.mapGravity("gravity", android.R.attr.gravity);
    }

    public static int mapIconPadding(PropertyMapper propertyMapper, int attributeId) {
        return propertyMapper.mapInt("iconPadding", attributeId);
    }

    public static int mapIconifiedByDefault(PropertyMapper propertyMapper, int attributeId) {
        return propertyMapper.mapBoolean("iconifiedByDefault", attributeId);
    }

    public static int mapImeOptions(PropertyMapper propertyMapper) {
        return propertyMapper.mapInt("imeOptions", android.R.attr.imeOptions);
    }

    public static int mapMaxWidth(PropertyMapper propertyMapper) {
        return propertyMapper.mapInt("maxWidth", android.R.attr.maxWidth);
    }

    public static int mapMeasureWithLargestChild(PropertyMapper propertyMapper, int attributeId) {
        return propertyMapper.mapBoolean("measureWithLargestChild", attributeId);
    }

    /**
     * intMapping turns a stored int value into its enum name. mapShowDividers below uses
     * mapIntFlag instead, where the value is a set of bit flags.
     */
    public static int mapOrientation(PropertyMapper propertyMapper, IntFunction intMapping) {
        return propertyMapper.mapIntEnum("orientation", android.R.attr.orientation, intMapping);
    }

    public static int mapQueryHint(PropertyMapper propertyMapper, int attributeId) {
        return propertyMapper.mapObject("queryHint", attributeId);
    }

    public static int mapShowDividers(PropertyMapper propertyMapper, int attributeId, IntFunction intMapping) {
        return propertyMapper.mapIntFlag("showDividers", attributeId, intMapping);
    }

    public static int mapWeightSum(PropertyMapper propertyMapper) {
        return propertyMapper.mapFloat("weightSum", android.R.attr.weightSum);
    }

    /**
     * These setters change the builder in place, so their return values are not kept.
     */
    public static void setLocusId(ShortcutInfo.Builder builder, LocusId locusId) {
        builder.setLocusId(locusId);
    }

    public static void setLongLived(ShortcutInfo.Builder builder, boolean longLived) {
        builder.setLongLived(longLived);
    }

    public static void setPersons(ShortcutInfo.Builder builder, Person[] persons) {
        builder.setPersons(persons);
    }
}
