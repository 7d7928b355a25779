// Stand-in for an obfuscated class of Apache POI (HSSF/POIFS, the .xls writer); hands on to org.apache.poi:poi.
// Here: InternalWorkbook's names of the workbook stream.
package d.a.b.c.a;

import org.apache.poi.hssf.model.InternalWorkbook;

public final class b_2 {
    private b_2() {}

    public static String[] cKS = InternalWorkbook.WORKBOOK_DIR_ENTRY_NAMES.toArray(new String[0]);
}
