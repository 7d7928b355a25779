// Stand-in for an obfuscated class of Apache POI (HSSF/POIFS, the .xls writer); hands on to org.apache.poi:poi.
// Here: a DirectoryNode.
package d.a.b.d.b;

import org.apache.poi.hpsf.ClassID;
import org.apache.poi.poifs.filesystem.DirectoryEntry;

public class c {
    final DirectoryEntry node;
    public final g dch;

    public c(DirectoryEntry node) {
        this.node = node;
        this.dch = new g(node.getStorageClsid());
    }

    /** Sets the storage class id. */
    public void b(ClassID id) {
        node.setStorageClsid(id);
    }
}
