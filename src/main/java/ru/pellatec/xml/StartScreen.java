/*
 * Converts a StartScreen with its TagGroup list to and from XML via XStream. Each direction builds
 * its own XStream with the same aliases, so element names match, and reading also limits which
 * types may be instantiated.
 */
package ru.pellatec.xml;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StartScreen implements Serializable {
    private static final long serialVersionUID = 7837736107308745633L;

    /**
     * getGroups returns this list itself, so callers edit the groups in place.
     */
    private List<TagGroup> groups = new ArrayList<TagGroup>();

    /**
     * @return the groups
     */
    public List<TagGroup> getGroups() {
        return groups;
    }


    public static class TagGroup {
        public String name;
        public String file;
        public long tagId;

        public TagGroup() {
        }

        public TagGroup(String name, String file, long tagId)
        {
            this.name = name;
            this.file = file;
            this.tagId = tagId;
        }
    }

    private static void applyAliases(XStream xs)
    {
        xs.alias("StartScreen", StartScreen.class);
        xs.alias("TagGroup", TagGroup.class);
    }

    public static String toXML(StartScreen startScreen)
    {
        XStream xStream = new XStream();
        applyAliases(xStream);
        return xStream.toXML(startScreen);
    }

    public static StartScreen fromXML(String xml)
    {
        XStream xStream = new XStream();
        applyAliases(xStream);
        // Permissions start from none, then admit nulls, primitives and the four listed classes,
        // so any other type in the XML fails to load.
        xStream.addPermission(NoTypePermission.NONE);
        xStream.addPermission(NullPermission.NULL);
        xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xStream.allowTypes(new Class[] {
                StartScreen.class, TagGroup.class, ArrayList.class, String.class
        });
        // A root of another permitted type, such as a bare list, passes the checks but fails this
        // cast.
        return (StartScreen)xStream.fromXML(xml);
    }
}
