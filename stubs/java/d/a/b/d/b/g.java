// Stand-in for an obfuscated class of Apache POI (HSSF/POIFS, the .xls writer); hands on to org.apache.poi:poi.
// Here: a directory's property entry, holding its storage class id.
package d.a.b.d.b;

import org.apache.poi.hpsf.ClassID;

public class g {
    public final ClassID ddv;

    g(ClassID ddv) {
        this.ddv = ddv;
    }
}
