// Stand-in for com.csv.CsvReader, a CSV library under a name no registry serves; hands on to opencsv 2.3 (net.sf.opencsv:opencsv).
package com.csv;

import au.com.bytecode.opencsv.CSVReader;

import java.io.IOException;
import java.io.Reader;

public class CsvReader {
    private final CSVReader reader;

    public CsvReader(Reader in) {
        reader = new CSVReader(in);
    }

    /** The next record's fields, or null at the end of the input. */
    public String[] readNext() throws IOException {
        return reader.readNext();
    }

    public void close() throws IOException {
        reader.close();
    }
}
