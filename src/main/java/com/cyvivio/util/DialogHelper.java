/*
 * Builds AlertDialog.Builder instances for the app's numbered dialog types and plain progress
 * dialogs. Each static factory creates a fresh helper, and buildDialog fills in that helper's
 * single builder: first a custom title view from the dialog_title layout and a Cancel button, then
 * type-specific text, buttons, list items or a range editor. Button handlers read and write
 * default shared preferences ("statDays", "reportDays", "firstRun"), open the licence URL or the
 * preferences screen, load a user, or start a ReportExporter using the public reportConfig and
 * reportFilter fields. The caller gets the builder back and finishes configuring and showing it.
 */
package com.cyvivio.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvivio.bplog.AppPaths;
import com.cyvivio.bplog.BPLApp;
import com.cyvivio.bplog.R;
import com.cyvivio.callback.StateListener;
import com.cyvivio.preferences.AppPreferences;
import com.cyvivio.providers.LogProvider;
import com.cyvivio.report.ReportExporter;
import com.cyvivio.widgets.ProgressDialog2;
import com.cyvivio.widgets.Toaster;

/**
 * Helper class for configuring & launching simple modal alert dialogs
 */
public final class DialogHelper {
    // Dialog types understood by buildDialog
    public static final int MSG_DATA_CONN_ISSUE = 2;
    /**
     * Type codes compared in buildDialog; an int matching no branch still yields a dialog with
     * just the title view and a Cancel button.
     */
    public static final int MSG_DB_CORRUPT = 3;
    public static final int MSG_EXPORT = 4;
    public static final int MSG_DEL_DATA = 6;
    public static final int MSG_DATAIMPORT = 8;
    public static final int MSG_PICK_USR_LDR = 9;
    public static final int MSG_DEL_EXPORTS = 10;
    public static final int MSG_DEL_BACKUPS = 11;
    public static final int MSG_PROONLY = 12;
    public static final int MSG_FILE_PICKER = 13;
    public static final int MSG_PREF_CONFIGACCT = 14;
    public static final int MSG_PREF_STATS_IGNORE = 15;
    public static final int MSG_SELECT_REPORTRANGE = 16;
    public static final int MSG_USE_CONSENT = 18;
    public static final int MSG_STORAGE_PERMISSION_INFO = 19;
    public static final int MSG_SERVICE_AUTHENTICATE = 20;

    /**
     * Default constructor.
     *
     * @param context application or UI component context
     */
    public DialogHelper(final Context context) {
        // Each helper wraps one builder that buildDialog configures in place, so a second
        // buildDialog call on the same helper layers more settings onto the same builder.
        this.dialogBuilder = new AlertDialog.Builder(context);
    }

    /**
     * Constructs a simple dialog of a certain type
     *
     * @param context application or UI component context
     * @param type dialog type
     *
     * @return builder for fluent configuration of the dialog
     */
    public static AlertDialog.Builder createDialog(final Context context, final int type) {
        // With a null message the title view starts hidden, and branches below that set title text
        // do not change its visibility.
        return new DialogHelper(context).buildDialog(type, null);
    }

    /**
     * @param context application or UI component context
     * @param type dialog type
     * @param messageId title text resource identifier
     *
     * @return builder for fluent configuration of the dialog
     */
    public static AlertDialog.Builder createDialogWithMessage(final Context context, final int type, final int messageId) {
        final DialogHelper helper = new DialogHelper(context);
        // The resource is resolved to text and used as the title; a type branch that sets its own
        // title, such as MSG_EXPORT, replaces it, while types such as MSG_USE_CONSENT keep it.
        return helper.buildDialog(type, helper.dialogBuilder.getContext().getString(messageId));
    }

    /**
     * Prepares a titled dialog
     *
     * @param context application or UI component context
     * @param titleId title resource identifier
     *
     * @return the titled dialog
     */
    public static ProgressDialog2 createTitledDialog(final Context context, final int titleId) {
        return new DialogHelper(context).makeTitledDialog(titleId);
    }

    /**
     * Renders a simple dialog of a certain type
     *
     * @return the {@link AlertDialog.Builder} constructed
     */
    public final AlertDialog.Builder buildDialog(final int dialogType, final String customMessage) {
        // The title view is inflated with no parent and its compound drawables are cleared, so
        // only the three delete types, which add the alert icon, show one.
        final TextView titleView = (TextView) LayoutInflater.from(dialogBuilder.getContext()).inflate(R.layout.dialog_title, null);
        titleView.setCompoundDrawables(null, null, null, null);

        if(customMessage != null) {
            titleView.setText(customMessage);
        } else {
            titleView.setVisibility(View.GONE); // Imitate a 'default' title
        }

        dialogBuilder.setCustomTitle(titleView);

        // Every type starts with this Cancel button; MSG_PREF_STATS_IGNORE later replaces it with
        // a Default button, because a builder holds a single negative button.
        dialogBuilder.setNegativeButton(dialogBuilder.getContext().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                dialog.cancel();
            }
        });

        // Each branch of this chain adds only what differs from the title and Cancel defaults set
        // above.
        if(dialogType == MSG_DB_CORRUPT) {
            titleView.setText(R.string.DatabaseCorrupt);
            dialogBuilder.setMessage(R.string.DatabaseCorruptMsg);
        } else if(dialogType == MSG_DATAIMPORT) {
            titleView.setText(R.string.Import);
        } else if(dialogType == MSG_DEL_DATA) {
            titleView.setCompoundDrawablesWithIntrinsicBounds(dialogBuilder.getContext().getResources().getDrawable(android.R.drawable.ic_dialog_alert), null, null, null);
            titleView.setText(R.string.WipeData);
            dialogBuilder.setMessage(R.string.ClearAllDataWarning);
        } else if(dialogType == MSG_DEL_BACKUPS) {
            titleView.setCompoundDrawablesWithIntrinsicBounds(dialogBuilder.getContext().getResources().getDrawable(android.R.drawable.ic_dialog_alert), null, null, null);
            titleView.setText(R.string.WipeBackups);
            dialogBuilder.setMessage(R.string.RemoveBackupsWarning);
        } else if(dialogType == MSG_DEL_EXPORTS) {
            titleView.setCompoundDrawablesWithIntrinsicBounds(dialogBuilder.getContext().getResources().getDrawable(android.R.drawable.ic_dialog_alert), null, null, null);
            titleView.setText(R.string.WipeExports);
            dialogBuilder.setMessage(R.string.RemoveExportsWarning);
        } else if(dialogType == MSG_DATA_CONN_ISSUE) {
            titleView.setText(R.string.DataConnIssueTitle);
            dialogBuilder.setMessage(R.string.DataConnIssueMsg);
        } else if(dialogType == MSG_EXPORT) {
            titleView.setText(R.string.Export);
        } else if(dialogType == MSG_FILE_PICKER) {
            titleView.setText(R.string.SelectFilePrompt);
        } else if(dialogType == MSG_PROONLY) {
            titleView.setText(R.string.OnlyInPro);
            dialogBuilder.setMessage(R.string.OnlyInProMessage);
            dialogBuilder.setPositiveButton(R.string.BuyLicense, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int id) {
                    try {
                        // The licence page address comes from the RegisterURL string, and the
                        // dialog is dismissed only after the activity has started.
                        final Intent openLicence = new Intent(Intent.ACTION_VIEW, Uri.parse(DialogHelper.this.dialogBuilder.getContext().getString(R.string.RegisterURL)));
                        DialogHelper.this.dialogBuilder.getContext().startActivity(openLicence);
                        dialog.dismiss();
                    } catch(final ActivityNotFoundException e) {
                        // When no app can open the address, a toast shows the MarketMissing text
                        // and the dialog stays open.
                        Toaster.makeText(DialogHelper.this.dialogBuilder.getContext(), DialogHelper.this.dialogBuilder.getContext().getString(R.string.MarketMissing), 1).show();
                    }
                }
            });
        } else if(dialogType == MSG_PICK_USR_LDR) {
            // User picker/loader
            final Cursor userCursor = dialogBuilder.getContext().getContentResolver().query(
                LogProvider.userUri,
                new String[] { "_id", "name" },
                null, null, BaseColumns._ID + " ASC"
            );

            // A null cursor means the query gave nothing back; an empty result closes the cursor
            // and shows NoUsersDefined instead of a list.
            if(userCursor == null) {
                dialogBuilder.setMessage(R.string.UnableToLoadUserList);
            } else if(userCursor.moveToFirst()) {
                // Both arrays are sized from the row count and filled by cursor position, so index
                // i holds the i-th user in ascending _id order; with three users, positions 0 to 2
                // fill both arrays.
                final int[] userIDs = new int[userCursor.getCount()];
                final String[] userNames = new String[userCursor.getCount()];

                while(!userCursor.isAfterLast()) {
                    userIDs[userCursor.getPosition()] = userCursor.getInt(0);
                    userNames[userCursor.getPosition()] = userCursor.getString(1);
                    userCursor.moveToNext();
                }

                // The cursor is closed before the list is shown; the click handler uses only the
                // copied arrays.
                userCursor.close();

                dialogBuilder.setItems(userNames, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // which is the tapped list index, so it selects the matching _id from
                        // userIDs to pass to BPLApp.loadUser.
                        BPLApp.loadUser(dialogBuilder.getContext(), userIDs[which]);
                        dialog.dismiss();
                    }
                });

                titleView.setText(R.string.SelectUserPrompt);
            } else {
                userCursor.close();
                dialogBuilder.setMessage(R.string.NoUsersDefined);
            }
        } else if(dialogType == MSG_PREF_CONFIGACCT) {
            titleView.setText(R.string.ConfigureAccount);
            dialogBuilder.setMessage(R.string.ConfigureAccountMsg);
        } else if(dialogType == MSG_PREF_STATS_IGNORE) {
            titleView.setText(R.string.StatisticsDays);

            // The range view edits "statDays", prefilled from its stored value or 30 when none is
            // stored.
            final View rl = createRangeView("statDays");
            dialogBuilder.setView(rl);

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(dialogBuilder.getContext());

            // Restore default value
            dialogBuilder.setNegativeButton(R.string.Default, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int which) {
                    // The Default button ignores whatever was typed and stores 30.
                    prefs.edit().putInt("statDays", 30).apply();
                }
            });

            // Commit value
            dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int which) {
                    final String str = ((EditText) rl.findViewById(R.id.val_num_picker_dialog)).getText().toString();
                    // An empty field leaves the stored value untouched; text that is not an
                    // integer stores 30, and "0", which the use-all-data box writes, stores 0.
                    if(!str.isEmpty()) {
                        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(dialogBuilder.getContext());
                        int days = 30;
                        try {
                            days = Integer.parseInt(str);
                        } catch(final NumberFormatException e) {
                            // Fall back to the default range
                        }
                        p.edit().putInt("statDays", days).apply();
                    }
                }
            });
        } else if(dialogType == MSG_SELECT_REPORTRANGE) {
            titleView.setText(R.string.RepSelPeriod);

            final View rl = createRangeView("reportDays");
            dialogBuilder.setView(rl);

            dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int which) {
                    // Same parsing as the statistics range: empty keeps the old value, and
                    // unparsable text becomes 30.
                    final String str = ((EditText) rl.findViewById(R.id.val_num_picker_dialog)).getText().toString();
                    if(!str.isEmpty()) {
                        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(dialogBuilder.getContext());
                        int days = 30;
                        try {
                            days = Integer.parseInt(str);
                        } catch(final NumberFormatException e) {
                            // Fall back to the default range
                        }
                        // After the range is stored, a ReportExporter starts with reportConfig and
                        // reportFilter as they are when OK is tapped, not when the dialog was
                        // built.
                        p.edit().putInt("reportDays", days).apply();
                        (new ReportExporter(dialogBuilder.getContext())).withCallback(reportConfig, reportFilter).execute();
                    }
                }
            });
        } else if(dialogType == MSG_USE_CONSENT) {
            dialogBuilder.setMessage(R.string.ConsentText);
            dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // commit() writes synchronously, so "firstRun" is already false in storage
                    // before the dialog is dismissed.
                    PreferenceManager.getDefaultSharedPreferences(dialogBuilder.getContext())
                        .edit().putBoolean("firstRun", false).commit();
                    dialog.dismiss();
                }
            });
        } else if(dialogType == MSG_STORAGE_PERMISSION_INFO) {
            dialogBuilder.setMessage(R.string.StorageAccessInfo);
        } else if(dialogType == MSG_SERVICE_AUTHENTICATE) {
            dialogBuilder.setMessage(R.string.ConnectToService)
                    .setPositiveButton(R.string.Settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Opens the AppPreferences activity from the builder's context, then
                            // closes the dialog.
                            final Intent intent = new Intent(dialogBuilder.getContext(), AppPreferences.class);
                            dialogBuilder.getContext().startActivity(intent);
                            dialog.dismiss();
                        }
                    });
        }

        // The builder is returned unshown so callers can add buttons and call show() themselves.
        return dialogBuilder;
    }

    /**
     * Renders a {@link CheckBox}-ified {@link EditText} field
     *
     * @param defaultKey the shared preferences key for default value
     *
     * @return the layout, ready to be {@link AlertDialog.Builder#setView(View)}
     */
    private View createRangeView(final String defaultKey) {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(dialogBuilder.getContext());
        final RelativeLayout rl = (RelativeLayout) LayoutInflater.from(dialogBuilder.getContext()).inflate(R.layout.stats_range_dialog, null);
        // The stored value under the key (30 when absent) prefills the field and is kept for
        // restoring it when the box is unchecked; 0 corresponds to the use-all-data box being
        // checked.
        final int currentDays = p.getInt(defaultKey, 30);
        ((EditText) rl.findViewById(R.id.val_num_picker_dialog)).setText(String.valueOf(currentDays));

        ((CheckBox) rl.findViewById(R.id.use_all_data)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // The listener is attached before the box state is set below, so if that call changes
            // the state, the field is updated and enabled or disabled to match.
            @Override
            public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Checking forces "0" and locks the field; unchecking restores the value loaded
                // when the view was built, e.g. 45, not what was typed before checking.
                if(isChecked) {
                    ((EditText) rl.findViewById(R.id.val_num_picker_dialog)).setText("0");
                    rl.findViewById(R.id.val_num_picker_dialog).setEnabled(false);
                } else {
                    ((EditText) rl.findViewById(R.id.val_num_picker_dialog)).setText(String.valueOf(currentDays));
                    rl.findViewById(R.id.val_num_picker_dialog).setEnabled(true);
                }
            }
        });

        ((CheckBox) rl.findViewById(R.id.use_all_data)).setChecked(currentDays == 0);

        return rl;
    }

    /**
     * Creates a dialog carrying the given title
     *
     * @param titleId title resource identifier
     *
     * @return constructed dialog, ready to be displayed
     */
    public final ProgressDialog2 makeTitledDialog(final int titleId) {
        // Resolves the title from its resource before creating the ProgressDialog2; the dialog is
        // returned without being shown.
        final String loadingTitle = dialogBuilder.getContext().getString(titleId);
        final ProgressDialog2 dialog = new ProgressDialog2(dialogBuilder.getContext());

        if(loadingTitle != null) {
            dialog.setTitle(loadingTitle);
        }

        return dialog;
    }

    /**
     * Handed to ReportExporter.withCallback when the report-range OK button is tapped; this class
     * never assigns it, so callers set it.
     */
    public StateListener reportConfig;
    /**
     * Second argument to withCallback for that same report export.
     */
    public AppPaths.CloudAction reportFilter;
    /**
     * Package-visible builder shared by buildDialog, createRangeView and makeTitledDialog; its
     * context supplies every resource, preference and content query.
     */
    AlertDialog.Builder dialogBuilder;
}
