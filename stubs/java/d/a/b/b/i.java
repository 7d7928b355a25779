// Stand-in for an obfuscated class of Apache POI (HSSF/POIFS, the .xls writer); hands on to org.apache.poi:poi.
// Here: the workbook's DocumentSummaryInformation property set.
package d.a.b.b;

import org.apache.poi.hpsf.DocumentSummaryInformation;

public class i {
    public final DocumentSummaryInformation set;

    public i(DocumentSummaryInformation set) {
        this.set = set;
    }
}
