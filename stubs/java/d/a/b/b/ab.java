// Stand-in for an obfuscated class of Apache POI (HSSF/POIFS, the .xls writer); hands on to org.apache.poi:poi.
// Here: the workbook's SummaryInformation property set.
package d.a.b.b;

import org.apache.poi.hpsf.SummaryInformation;

public class ab {
    public final SummaryInformation set;

    public ab(SummaryInformation set) {
        this.set = set;
    }
}
