// Stand-in for an obfuscated class of Apache POI (HSSF/POIFS, the .xls writer); hands on to org.apache.poi:poi.
// Here: HSSFWorkbook with the POIDocument state that its write() reads.
package d.a.b.c.c;

import d.a.b.b.ab;
import d.a.b.b.i;
import d.a.b.d.b.c;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class m {
    public final HSSFWorkbook book;
    /** Property sets read. */
    public boolean awi;
    public ab cJf;
    public i cJg;
    /** Keep the other entries of the file the workbook was read from. */
    public boolean dbJ;
    /** Directory the workbook was read from; null for a new one. */
    public c cJh;

    public m(HSSFWorkbook book) {
        this.book = book;
        if (book.getDirectory() != null) {
            cJh = new c(book.getDirectory());
        }
    }

    /** The workbook stream. */
    public byte[] getBytes() {
        return book.getBytes();
    }

    /** Reads the property sets. */
    public void Jt() {
        cJf = book.getSummaryInformation() == null ? null : new ab(book.getSummaryInformation());
        cJg = book.getDocumentSummaryInformation() == null ? null : new i(book.getDocumentSummaryInformation());
        awi = true;
    }
}
