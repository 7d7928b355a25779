// Stand-in for an obfuscated class of Apache POI (HSSF/POIFS, the .xls writer); hands on to org.apache.poi:poi.
// Here: POIDocument's writing of a property set into a file system.
package d.a.b;

import d.a.b.b.ab;
import d.a.b.b.i;
import d.a.b.d.b.n;

import org.apache.poi.hpsf.PropertySet;
import org.apache.poi.hpsf.WritingNotSupportedException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class b_2 {
    private b_2() {}

    public static void a(String name, ab set, n fileSystem) throws IOException {
        write(name, set.set, fileSystem);
    }

    public static void a(String name, i set, n fileSystem) throws IOException {
        write(name, set.set, fileSystem);
    }

    private static void write(String name, PropertySet set, n fileSystem) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            new PropertySet(set).write(bytes);
        } catch (WritingNotSupportedException e) {
            throw new IOException(e);
        }
        fileSystem.fs.createOrUpdateDocument(new ByteArrayInputStream(bytes.toByteArray()), name);
    }
}
