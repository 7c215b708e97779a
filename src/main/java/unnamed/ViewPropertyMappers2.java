package unnamed;

import android.app.Notification;
import android.app.Person;
import android.content.LocusId;
import android.content.pm.ShortcutInfo;
import android.view.inspector.PropertyMapper;

import com.velrino.VPN.Service;

import java.util.function.IntFunction;

/**
 * Each map call registers one inspectable property under a fixed name and returns the id the
 * mapper assigns; later reads must use that id.
 */
public abstract class ViewPropertyMappers2 {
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

    public static int mapGravity(PropertyMapper mapper) {
        // This uses a fixed platform attribute, unlike the helpers that take attributeId from the
        // caller.
        return mapper.mapGravity("gravity", android.R.attr.gravity);
    }

    public static int mapDivider(PropertyMapper mapper, int attributeId) {
        return mapper.mapObject("divider", attributeId);
    }

    public static int mapShowDividers(PropertyMapper mapper, int attributeId, IntFunction mapping) {
        // mapIntFlag treats the value as a bit set, so the mapping must name each flag; mapIntEnum
        // below expects one value per name.
        return mapper.mapIntFlag("showDividers", attributeId, mapping);
    }

    public static int mapOrientation(PropertyMapper mapper, IntFunction mapping) {
        return mapper.mapIntEnum("orientation", android.R.attr.orientation, mapping);
    }

    public static void setShortcutLocusId(ShortcutInfo.Builder builder, LocusId locusId) {
        // The builder is changed in place, so the returned builder is not needed.
        builder.setLocusId(locusId);
    }

    public static void setShortcutLongLived(ShortcutInfo.Builder builder, boolean longLived) {
        builder.setLongLived(longLived);
    }

    public static void setShortcutPersons(ShortcutInfo.Builder builder, Person[] persons) {
        builder.setPersons(persons);
    }

    public static void startForegroundWithNotification(Service svc, Notification notification) {
        // Notification id 999 must stay non-zero, and the service type passed must be one declared
        // for this service in the manifest, or startForeground throws.
        svc.startForeground(999, notification, 1073741824);
    }

    public static int mapWeightSum(PropertyMapper mapper) {
        return mapper.mapFloat("weightSum", android.R.attr.weightSum);
    }
    public static int mapDividerPadding(PropertyMapper mapper, int attributeId) {
        return mapper.mapInt("dividerPadding", attributeId);
    }
    public static int mapImeOptions(PropertyMapper mapper) {
        return mapper.mapInt("imeOptions", android.R.attr.imeOptions);
    }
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
