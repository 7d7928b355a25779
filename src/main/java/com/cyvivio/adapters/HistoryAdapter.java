/*
 * Binds blood pressure log rows from a cursor to list items and, when a row is tapped, builds a
 * details dialog for that reading. bindView fills the row views and records the row's cursor
 * position in the view's holder. The tap handler set up in newView reads that stored position,
 * moves the shared cursor there to gather values, then restores the cursor before building the
 * dialog. The dialog's Edit, Share and Delete buttons go to the listener classes in this package,
 * which reach the context through mContext.
 */
package com.cyvivio.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.cyvivio.view.holder.ReadingHolder;
import com.cyvivio.bplog.BPLApp;
import com.cyvivio.bplog.AppPaths;
import com.cyvivio.bplog.R;
import com.cyvivio.providers.LogProvider;
import com.cyvivio.util.BloodPressureClassifier;
import com.cyvivio.util.BmiClassifier;
import com.cyvivio.util.DialogHelper;
import com.cyvivio.util.TagUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;

/**
 * Blood pressure history adapter.
 */
public final class HistoryAdapter extends SimpleCursorAdapter {
    /**
     * Package-visible so the click listeners in this package can use it for content resolver
     * calls, toasts and starting activities.
     */
    final Context mContext;
    /**
     * Built from the app's date and time patterns joined by a space. It is read on every bind, so
     * assigning a new format affects only rows bound afterwards.
     */
    public  SimpleDateFormat dateFormat;
    /**
     * Used both to choose the row status icon and to label the classification line in the dialog.
     */
    public  BloodPressureClassifier.ClassificationStandard classification;
    /**
     * Shown in place of a missing reading, a pulse of zero or less, or a weight that rounds to
     * 0.00.
     */
    private final String noValueText;
    /**
     * Indexed by the value in cursor column 8; a value outside the array throws
     * ArrayIndexOutOfBoundsException in bindView.
     */
    private final String[] sitesList;
    /**
     * Indexed by the value in cursor column 9, with the same bounds rule as sitesList.
     */
    private final String[] positionsList;
    private final LayoutInflater inflater;

    public HistoryAdapter(final Context context) {
        // Starts with no cursor and maps no columns, because bindView fills every view itself.
        // Flag 0 means the adapter neither auto-requeries nor registers a content observer.
        super(context, R.layout.listview, null, new String[0], null, 0);
        mContext = context;
        noValueText = context.getString(R.string.NA);
        sitesList = context.getResources().getStringArray(R.array.SitesList);
        positionsList = context.getResources().getStringArray(R.array.PositionList);
        inflater = LayoutInflater.from(context);
        dateFormat = new SimpleDateFormat(BPLApp.getDateFormat() + " " + BPLApp.getTimeFormat());
        // Enum.valueOf throws IllegalArgumentException if the stored "bpClassification" preference
        // is not a constant name, so the adapter cannot be built with such a value.
        classification = BloodPressureClassifier.ClassificationStandard.valueOf(
            PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString("bpClassification", AppPaths.SettingKeys.defaultClassification)
        );
    }

    /**
     * Each new row gets a ReadingHolder, stored as the view's tag, and one click listener. The
     * listener captures the holder rather than a position: recycled views are rebound to other
     * rows, and bindView refreshes holder.rowIndex each time.
     */
    @Override public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        final View view = inflater.inflate(R.layout.history_item, parent, false);
        final ReadingHolder holder = new ReadingHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Cursor cursor = getCursor();
                final Resources resources = mContext.getResources();
                // Saves the cursor's current position so it can be restored after reading this
                // row, leaving the list's shared cursor where it was.
                final int position = cursor.getPosition();
                final int positionKey = holder.rowIndex;

                // Uses the row index that bindView stored last, so the values read belong to the
                // row the tapped view currently shows.
                cursor.moveToPosition(positionKey);

                // Column layout relied on here: 0 entry id, 3 systolic, 4 diastolic, 5 pulse, 7
                // weight, 10 comment flag.
                final long eid = cursor.getLong(0);
                final short hasComment = cursor.getShort(10);
                String entryComment = resources.getString(R.string.NA);
                // Reused for the comment query below and handed to DeleteClickListener, so both
                // match the same entry and user.
                final String[] queryParams = {String.valueOf(eid), String.valueOf(BPLApp.getCurrentUser().id)};

                // The row cursor carries only a flag; the comment text is fetched with a separate
                // query, and only when the flag is 1.
                if (hasComment == 1) {
                    final Cursor commentCursor = mContext.getContentResolver().query(LogProvider.entryUri, new String[]{"comment"}, "_id=? AND user=?", queryParams, null);

                    if (commentCursor != null) {
                        if (commentCursor.moveToFirst()) {
                            final int commentColumn = commentCursor.getColumnIndex("comment");
                            final String userComment = commentCursor.getString(commentColumn);
                            // A null or whitespace-only comment keeps the NA text; otherwise the
                            // trimmed comment is shown.
                            entryComment = userComment != null && userComment.trim().length() > 0 ? userComment.trim() : entryComment;
                        }
                        commentCursor.close();
                    }
                }

                // An empty tag set joins to an empty string, so the Tags line then shows only its
                // label.
                final HashSet<String> tags = TagUtils.getTags(mContext, eid);
                final CharSequence entryTags = Joiner.on(", ").join(tags);
                final int sysVal = cursor.getInt(3);
                final int diaVal = cursor.getInt(4);
                final int plsVal = cursor.getInt(5);
                final double wghVal = cursor.getDouble(7);
                //restore cursor position
                cursor.moveToPosition(position);
                //inflate custom layout
                final LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with no parent because the layout becomes the dialog's content view.
                final RelativeLayout layout = (RelativeLayout) li.inflate(R.layout.history_item_actions, null);
                //create dialog
                final AlertDialog dialog = DialogHelper.createDialogWithMessage(mContext, Gravity.CENTER, R.string.Details)
                        .setView(layout).setNegativeButton(R.string.Close, new DismissClickListener(HistoryAdapter.this))
                        .create();
                //setup actions
                final Button edit = (Button) layout.findViewById(R.id.EditButton);
                // The layout must contain all three buttons; a missing id gives null and the
                // setOnClickListener call below throws.
                final Button share = (Button) layout.findViewById(R.id.ShareButton);
                final Button delete = (Button) layout.findViewById(R.id.DeleteButton);
                edit.setOnClickListener(new EditClickListener(HistoryAdapter.this, dialog, eid));
                // Receives the row index rather than an entry id; ShareClickListener re-reads the
                // cursor itself when pressed.
                share.setOnClickListener(new ShareClickListener(HistoryAdapter.this, holder.rowIndex));
                delete.setOnClickListener(new DeleteClickListener(HistoryAdapter.this, dialog, queryParams, eid));

                //calculate blood pressure classification
                final String[] bpTypes = resources.getStringArray(R.array.BPDist);
                // Results 0 to 9 index the BPDist array; any other value shows NA.
                int type = BloodPressureClassifier.classifySeries(sysVal, diaVal, classification);
                String entryType = (type >= 0 && type <= 9) ? bpTypes[type] : resources.getString(R.string.NA);
                //calculate BMI classification
                final String[] weightTypes = resources.getStringArray(R.array.WGHDist);
                // BPLApp.loadUser keeps the user's height (cm) in NamedItem.height.
                final double height = BPLApp.getCurrentUser().height;
                // Height is in centimetres, so multiplying by 0.0001 gives square metres. For
                // example, height 180 and weight 81 gives 180 × 180 × 0.0001 = 3.24, and 81 / 3.24
                // = 25.0. A height of 0 yields Infinity or NaN rather than an exception.
                final double bmi = (1 / (height * height * 0.0001)) * wghVal;
                type = BmiClassifier.classifyBmi(bmi);
                // Results 0 to 6 index the WGHDist array; anything else, including results from an
                // infinite or NaN BMI, shows NA.
                String wghType = (type >= 0 && type <= 6) ? weightTypes[type] : resources.getString(R.string.NA);
                //calculate other values
                final int pp = BloodPressureClassifier.pressureDifference(sysVal,diaVal);
                // Rounded to two decimals half-even, then turned back into a double.
                // String.valueOf therefore drops trailing zeros, so 93.30 is shown as 93.3.
                final BigDecimal map = new BigDecimal(BloodPressureClassifier.oneThirdAboveInt(sysVal, diaVal))
                        .setScale(2, BigDecimal.ROUND_HALF_EVEN);
                final double doubleMap = map.doubleValue();

                // The span on each label covers [0, length - 1) and so excludes the trailing
                // space. For "BP: " (length 4) it bolds "BP:" only. One span instance is set on
                // every label.
                final StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
                final SpannableString entryLabel = new SpannableString(resources.getString(R.string.EntryComment) + ": ");
                final SpannableString tagsLabel = new SpannableString(resources.getString(R.string.Tags) + ": ");
                final SpannableString bpLabel = new SpannableString(resources.getString(R.string.BP) + ": ");
                final SpannableString pulseLabel = new SpannableString(resources.getString(R.string.Pulse) + ": ");
                // The label also names the active standard in parentheses, using its toString.
                final SpannableString classificationLabel = new SpannableString(resources.getString(R.string.Classification)
                                                                    + " (" + classification.toString() + "): ");
                final SpannableString ppLabel = new SpannableString(resources.getString(R.string.PulsePressure) + ": ");
                final SpannableString mapLabel = new SpannableString(resources.getString(R.string.MAP) + ": ");
                final SpannableString weightLabel = new SpannableString(resources.getString(R.string.Weight) + ": ");
                // The BMI category line reuses the Classification string as its label.
                final SpannableString bmiLabel = new SpannableString(resources.getString(R.string.Classification) + ": ");
                //set fancier layout
                entryLabel.setSpan(boldSpan, 0, entryLabel.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tagsLabel.setSpan(boldSpan, 0, tagsLabel.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                bpLabel.setSpan(boldSpan, 0, bpLabel.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                pulseLabel.setSpan(boldSpan, 0, pulseLabel.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                classificationLabel.setSpan(boldSpan, 0, classificationLabel.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ppLabel.setSpan(boldSpan, 0, ppLabel.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mapLabel.setSpan(boldSpan, 0, mapLabel.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                weightLabel.setSpan(boldSpan, 0, weightLabel.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                bmiLabel.setSpan(boldSpan, 0, bmiLabel.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                //update text views
                final TextView commentView = (TextView) layout.findViewById(R.id.EntryComment);
                // TextUtils.concat keeps the bold span from the label part.
                commentView.setText(TextUtils.concat(entryLabel, entryComment));
                final TextView tagsView = (TextView) layout.findViewById(R.id.EntryTags);
                tagsView.setText(TextUtils.concat(tagsLabel, entryTags));
                final TextView bpView = (TextView) layout.findViewById(R.id.SysDia);
                // For example, 120 and 80 produce "120/80 mmHg" after the label.
                bpView.setText(TextUtils.concat(bpLabel, String.valueOf(sysVal), "/", String.valueOf(diaVal), " mmHg"));
                final TextView bptypeView = (TextView) layout.findViewById(R.id.BPType);
                bptypeView.setText(TextUtils.concat(classificationLabel, entryType));
                final TextView plsView = (TextView) layout.findViewById(R.id.Pls);
                plsView.setText(TextUtils.concat(pulseLabel, String.valueOf(plsVal), " ", resources.getString(R.string.PulseUnit)));
                final TextView ppView = (TextView) layout.findViewById(R.id.Pp);
                ppView.setText(TextUtils.concat(ppLabel, String.valueOf(pp)));
                final TextView mapView = (TextView) layout.findViewById(R.id.Map);
                mapView.setText(TextUtils.concat(mapLabel, String.valueOf(doubleMap)));
                final TextView wghView = (TextView) layout.findViewById(R.id.Wgh);
                //scale the weight according to user settings
                BigDecimal bigValue = new BigDecimal(BPLApp.getWeightFactor() * wghVal)
                        .setScale(2, BigDecimal.ROUND_HALF_EVEN);
                // Shows the weight scaled by the user's weight factor, in plain notation with two
                // decimals and a space before the unit. A zero weight appears here as 0.00,
                // whereas the row shows NA.
                wghView.setText(TextUtils.concat(weightLabel, bigValue.toPlainString(), " ", BPLApp.getWeightUnit()));
                final TextView bmiView = (TextView) layout.findViewById(R.id.WGHType);
                bmiView.setText(TextUtils.concat(bmiLabel, wghType));
                dialog.show();
            }
        });
        // bindView relies on this tag to find the holder.
        view.setTag(holder);
        return view;
    }

    /**
     * Views are looked up once and cached in the holder.
     */
    @Override public void bindView(final View view, final Context context, final Cursor cursor) {
        // Set in newView, so every view passed here has a ReadingHolder.
        final ReadingHolder holder = (ReadingHolder) view.getTag();
        final Resources resources = mContext.getResources();

        if (holder.weightUnitText == null) {
            holder.weightUnitText = (TextView) holder.itemView.findViewById(R.id.lb_wghunit);
        }

        holder.weightUnitText.setText(BPLApp.getWeightUnit());
        // Refreshed on every bind; the tap handler and the share listener depend on it to reach
        // the row this view currently shows.
        holder.rowIndex = cursor.getPosition();

        // Read by name and as strings; getString returns null for a SQL NULL, and a null in either
        // column shows NA.
        final int sysIdx = cursor.getColumnIndex("systolic");
        final int diaIdx = cursor.getColumnIndex("diastolic");
        final String systolic = cursor.getString(sysIdx);
        final String diastolic = cursor.getString(diaIdx);
        // For example, "120" and "80" give "120/80".
        final String report = (systolic != null && diastolic != null)
                ? systolic + "/" + diastolic
                : noValueText;
        final long pulse = cursor.getLong(5);

        if (holder.bpText == null) {
            holder.bpText = (TextView) holder.itemView.findViewById(R.id.lb_bpvalue);
        }

        holder.bpText.setText(report);

        // Pulses of zero or below show NA. A non-zero column 6 prefixes the value with "~", so 72
        // becomes "~72".
        if (pulse > 0) {
            if (cursor.getInt(6) == 0) {
                holder.getPlsValue().setText(String.format(Locale.getDefault(), "%d", pulse));
            } else {
                holder.getPlsValue().setText(String.format(Locale.getDefault(), "~%d", pulse));
            }
        } else {
            holder.getPlsValue().setText(noValueText);
        }

        //scale the weight according to user settings
        BigDecimal bigValue = new BigDecimal(cursor.getDouble(7) * BPLApp.getWeightFactor())
            .setScale(2, BigDecimal.ROUND_HALF_EVEN);
        // Compared as a string, so any scaled weight that rounds to 0.00, such as 0.004, shows NA.
        final String weight = bigValue.toString();

        if (!weight.equals("0.00")) {
            holder.getWghValue().setText(weight);
        } else {
            holder.getWghValue().setText(noValueText);
        }

        if (holder.dateTimeText == null) {
            holder.dateTimeText = (TextView) holder.itemView.findViewById(R.id.lb_datetimevalue);
        }

        // SimpleDateFormat.format(Object) takes a Number as epoch milliseconds, so the column 2
        // long is formatted directly.
        holder.dateTimeText.setText(dateFormat.format(cursor.getLong(2)));

        if (holder.siteText == null) {
            holder.siteText = (TextView) holder.itemView.findViewById(R.id.lb_sitevalue);
        }

        holder.siteText.setText(sitesList[cursor.getInt(8)]);

        if (holder.positionText == null) {
            holder.positionText = (TextView) holder.itemView.findViewById(R.id.lb_positionvalue);
        }

        holder.positionText.setText(positionsList[cursor.getInt(9)]);

        // Column 10 is the same flag that the tap handler uses to decide whether to fetch a
        // comment.
        if (cursor.getInt(10) == 1) {
            holder.getCommentIndicator().setImageDrawable(resources.getDrawable(R.drawable.sh_comment_on));
        } else {
            holder.getCommentIndicator().setImageDrawable(resources.getDrawable(R.drawable.sh_comment_off));
        }

        int statusDrawable;
        // Uses the string overload with the possibly null values read above. Codes 7 and 9 share
        // one icon, and any code outside 0 to 9 uses the unknown-status icon.
        int bpStatus = BloodPressureClassifier.classifySeries(systolic, diastolic, classification);

        switch (bpStatus) {
            case 0:
                statusDrawable = R.drawable.sh_bpstatus_hypo;
                break;
            case 1:
                statusDrawable = R.drawable.sh_bpstatus_opt;
                break;
            case 2:
                statusDrawable = R.drawable.sh_bpstatus_normal;
                break;
            case 3:
                statusDrawable = R.drawable.sh_bpstatus_normalhigh;
                break;
            case 4:
                statusDrawable = R.drawable.sh_bpstatus_pre;
                break;
            case 5:
                statusDrawable = R.drawable.sh_bpstatus_sone;
                break;
            case 6:
                statusDrawable = R.drawable.sh_bpstatus_stwo;
                break;
            case 7:
            case 9:
                statusDrawable = R.drawable.sh_bpstatus_sthree;
                break;
            case 8:
                statusDrawable = R.drawable.sh_bpstatus_isosys;
                break;
            default:
                statusDrawable = R.drawable.sh_bpstatus_unkn;
        }
        final Drawable icon = resources.getDrawable(statusDrawable);

        if (holder.statusIndicator == null) {
            holder.statusIndicator = (ImageView) holder.itemView.findViewById(R.id.BPStatusIndicator);
        }

        holder.statusIndicator.setImageDrawable(icon);
    }
}
