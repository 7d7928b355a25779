package com.cyvivio.export;

import android.content.Context;
import android.database.Cursor;

import com.cyvivio.bplog.BPLApp;
import com.cyvivio.bplog.R;
import com.cyvivio.callback.UserIdListener;

import d.a.b.c.c.m;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.WorkbookUtil;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a one-sheet .xls workbook from an entries cursor: the date column first, then the given
 * columns in their order, each headed by its label. Sites and positions are written by name and
 * the weight in the current unit, as the other export formats do.
 */
public final class SpreadsheetExporter {
    /** Told the number of rows written so far, after each row. */
    public UserIdListener rowListener;
    /** Cursor column holding the entry time in milliseconds. */
    public String dateColumnName;
    /** The built workbook; null until buildWorkbook. */
    public m workbook;

    private final Context mContext;
    private final Cursor cursor;
    private final LinkedHashMap<String, String> columns;

    public SpreadsheetExporter(final Context context, final Cursor cursor, final LinkedHashMap<String, String> columns) {
        mContext = context;
        this.cursor = cursor;
        this.columns = columns;
    }

    public SpreadsheetExporter buildWorkbook() {
        final HSSFWorkbook book = new HSSFWorkbook();
        book.createInformationProperties();
        final HSSFSheet sheet = book.createSheet(WorkbookUtil.createSafeSheetName(BPLApp.getCurrentUser().name));
        final HSSFCellStyle dateStyle = book.createCellStyle();
        dateStyle.setDataFormat(book.createDataFormat().getFormat("dd-mm-yyyy hh:mm"));
        final String[] siteNames = mContext.getResources().getStringArray(R.array.SitesList);
        final String[] positionNames = mContext.getResources().getStringArray(R.array.PositionList);
        final double weightFactor = BPLApp.getWeightFactor();

        HSSFRow row = sheet.createRow(0);
        row.createCell(0).setCellValue(mContext.getString(R.string.RepDateL));
        int c = 1;
        for (final String label : columns.values()) {
            row.createCell(c++).setCellValue(label);
        }

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                row = sheet.createRow(cursor.getPosition() + 1);
                row.createCell(0).setCellValue(new Date(cursor.getLong(cursor.getColumnIndex(dateColumnName))));
                row.getCell(0).setCellStyle(dateStyle);
                c = 1;
                for (final Map.Entry<String, String> column : columns.entrySet()) {
                    final int index = cursor.getColumnIndex(column.getKey());
                    if (!cursor.isNull(index)) {
                        switch (column.getKey()) {
                            case "site":
                                row.createCell(c).setCellValue(siteNames[cursor.getInt(index)]);
                                break;
                            case "position":
                                row.createCell(c).setCellValue(positionNames[cursor.getInt(index)]);
                                break;
                            case "weight":
                                row.createCell(c).setCellValue(cursor.getDouble(index) * weightFactor);
                                break;
                            case "comment":
                                row.createCell(c).setCellValue(cursor.getString(index));
                                break;
                            default:
                                row.createCell(c).setCellValue(cursor.getDouble(index));
                        }
                    }
                    c++;
                }
                if (rowListener != null) {
                    rowListener.onProgress(cursor.getPosition() + 1);
                }
                cursor.moveToNext();
            }
        }

        workbook = new m(book);
        return this;
    }
}
