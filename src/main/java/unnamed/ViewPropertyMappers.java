/*
 * Static wrappers around platform calls, mostly PropertyMapper registrations for view inspection,
 * plus shortcut builder setters, a touch delegate info constructor and a foreground service start.
 * Each map helper registers a property name with an attribute id and returns the int id the mapper
 * assigns. The caller must keep that id and pass it back to PropertyReader when values are read,
 * and reading is only valid after mapping; UninitializedPropertyMapException reports a read made
 * too early. The mapper method used decides which PropertyReader read call fits the id.
 */
package unnamed;

import android.app.Notification;
import android.app.Person;
import android.content.LocusId;
import android.content.pm.ServiceInfo;
import android.content.pm.ShortcutInfo;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inspector.InspectionCompanion;
import android.view.inspector.PropertyMapper;

import com.velrino.VPN.Service;

import java.util.Map;
import java.util.function.IntFunction;

public abstract class ViewPropertyMappers {
    public static int mapAutoSizeStepGranularity(PropertyMapper propertyMapper, int attributeId) {
        // An id from mapInt must be read with PropertyReader.readInt; reading it as another type
        // throws PropertyTypeMismatchException.
        return propertyMapper.mapInt("autoSizeStepGranularity", attributeId);
    }

    public static int mapBackgroundTint(PropertyMapper propertyMapper, int attributeId) {
        // mapObject registers values that the reader reads as objects, such as tint lists, tint
        // modes, drawables and text.
        return propertyMapper.mapObject("backgroundTint", attributeId);
    }

    public static int mapButtonTint(PropertyMapper propertyMapper, int attributeId) {
        return propertyMapper.mapObject("buttonTint", attributeId);
    }

    public static int mapButtonTintMode(PropertyMapper propertyMapper, int attributeId) {
        return propertyMapper.mapObject("buttonTintMode", attributeId);
    }

    public static int mapBackgroundTintValue(PropertyMapper propertyMapper, int attributeId) {
        return propertyMapper.mapObject("backgroundTint", attributeId);
    }

    /**
     * The IntFunction maps each raw int value to the name shown in the inspector, and the value
     * for this id is read with readIntEnum.
     */
    public static int mapAutoSizeTextType(PropertyMapper propertyMapper, int attributeId, IntFunction intFunction) {
        return propertyMapper.mapIntEnum("autoSizeTextType", attributeId, intFunction);
    }

    /**
     * The map pairs each touch region with the view that receives events in that region.
     */
    public static AccessibilityNodeInfo.TouchDelegateInfo newTouchDelegateInfo(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    /**
     * Built for inspection companions that must report a read attempted before the property ids
     * were mapped.
     */
    public static InspectionCompanion.UninitializedPropertyMapException newUninitializedPropertyMapException() {
        return new InspectionCompanion.UninitializedPropertyMapException();
    }

    public static int mapBackgroundTintMode(PropertyMapper propertyMapper, int attributeId) {
        return propertyMapper.mapObject("backgroundTintMode", attributeId);
    }

    public static int mapDrawableTint(PropertyMapper propertyMapper, int attributeId) {
        return propertyMapper.mapObject("drawableTint", attributeId);
    }

    public static int mapDrawableTintMode(PropertyMapper propertyMapper, int attributeId) {
        return propertyMapper.mapObject("drawableTintMode", attributeId);
    }

    public static int mapAutoSizeMaxTextSize(PropertyMapper propertyMapper, int attributeId) {
        return propertyMapper.mapInt("autoSizeMaxTextSize", attributeId);
    }

    public static int mapAutoSizeMinTextSize(PropertyMapper propertyMapper, int attributeId) {
        return propertyMapper.mapInt("autoSizeMinTextSize", attributeId);
    }

    public static int mapThumbTextPadding(PropertyMapper mapper, int attributeId) {
        return mapper.mapInt("thumbTextPadding", attributeId);
    }

    public static int mapThumbTint(PropertyMapper mapper, int attributeId) {
        return mapper.mapObject("thumbTint", attributeId);
    }

    public static int mapThumbTintMode(PropertyMapper mapper, int attributeId) {
        return mapper.mapObject("thumbTintMode", attributeId);
    }

    public static int mapTrack(PropertyMapper mapper, int attributeId) {
        return mapper.mapObject("track", attributeId);
    }

    /**
     * Uses the fixed platform id android.R.attr.gravity instead of a caller-supplied one, as the
     * other helpers here that take no attribute id do for their platform attributes.
     */
    public static int mapGravity(PropertyMapper mapper) {
        return mapper.mapGravity("gravity", android.R.attr.gravity);
    }

    public static int mapDivider(PropertyMapper mapper, int attributeId) {
        return mapper.mapObject("divider", attributeId);
    }

    public static int mapShowDividers(PropertyMapper mapper, int attributeId, IntFunction mapping) {
        // mapIntFlag takes an IntFunction that returns the set of flag names present in a bit
        // field, because several divider positions can be on at once.
        return mapper.mapIntFlag("showDividers", attributeId, mapping);
    }

    public static int mapOrientation(PropertyMapper mapper, IntFunction mapping) {
        return mapper.mapIntEnum("orientation", android.R.attr.orientation, mapping);
    }

    /**
     * These shortcut setters change the builder in place and return nothing, so they can be called
     * in any order before build.
     */
    public static void setShortcutLocusId(ShortcutInfo.Builder builder, LocusId locusId) {
        builder.setLocusId(locusId);
    }

    public static void setShortcutLongLived(ShortcutInfo.Builder builder, boolean longLived) {
        builder.setLongLived(longLived);
    }

    public static void setShortcutPersons(ShortcutInfo.Builder builder, Person[] persons) {
        builder.setPersons(persons);
    }

    /**
     * The notification id is fixed at 999, so repeated calls reuse the same notification; the
     * special-use type must also be declared for the service in its manifest, or the platform
     * rejects the start.
     */
    public static void startForegroundWithNotification(Service svc, Notification notification) {
        svc.startForeground(999, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }

    /**
     * An id from mapFloat pairs with PropertyReader.readFloat.
     */
    public static int mapWeightSum(PropertyMapper mapper) {
        return mapper.mapFloat("weightSum", android.R.attr.weightSum);
    }
    public static int mapDividerPadding(PropertyMapper mapper, int attributeId) {
        return mapper.mapInt("dividerPadding", attributeId);
    }
    public static int mapImeOptions(PropertyMapper mapper) {
        return mapper.mapInt("imeOptions", android.R.attr.imeOptions);
    }
    /**
     * An id from mapBoolean pairs with PropertyReader.readBoolean.
     */
    public static int mapMeasureWithLargestChild(PropertyMapper mapper, int attributeId) {
        return mapper.mapBoolean("measureWithLargestChild", attributeId);
    }
    public static int mapMaxWidth(PropertyMapper mapper) {
        return mapper.mapInt("maxWidth", android.R.attr.maxWidth);
    }
    public static int mapIconPadding(PropertyMapper mapper, int attributeId) {
        return mapper.mapInt("iconPadding", attributeId);
    }
    public static int mapTextOff(PropertyMapper mapper) {
        return mapper.mapObject("textOff", android.R.attr.textOff);
    }
    public static int mapIconifiedByDefault(PropertyMapper mapper, int attributeId) {
        return mapper.mapBoolean("iconifiedByDefault", attributeId);
    }
    public static int mapQueryHint(PropertyMapper mapper, int attributeId) {
        return mapper.mapObject("queryHint", attributeId);
    }
}
