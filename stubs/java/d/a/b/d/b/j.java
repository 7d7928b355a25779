// Stand-in for an obfuscated class of Apache POI (HSSF/POIFS, the .xls writer); hands on to org.apache.poi:poi.
// Here: EntryUtils, copying the entries of one directory into another.
package d.a.b.d.b;

import org.apache.poi.poifs.filesystem.EntryUtils;

import java.io.IOException;

public final class j {
    private j() {}

    public static void a(k source, k target) throws IOException {
        EntryUtils.copyNodes(source.node, target.node);
    }
}
