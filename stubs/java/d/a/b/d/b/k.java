// Stand-in for an obfuscated class of Apache POI (HSSF/POIFS, the .xls writer); hands on to org.apache.poi:poi.
// Here: FilteringDirectoryNode, a directory view without the given entries.
package d.a.b.d.b;

import org.apache.poi.poifs.filesystem.FilteringDirectoryNode;

import java.util.List;

public class k {
    final FilteringDirectoryNode node;

    public k(c directory, List<String> excludes) {
        node = new FilteringDirectoryNode(directory.node, excludes);
    }
}
