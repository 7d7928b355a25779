// Stand-in for Google Drive's CreateFileActivityBuilder, with the fields (under their obfuscated
// names) that the app sets directly.
package com.google.android.gms.drive;

public final class CreateFileActivityBuilder {
    public final CreateFileIntentBuilder bcL = new CreateFileIntentBuilder(this);
    /** initial contents */
    public DriveContents bcM;
    /** whether initial contents were set */
    public boolean bcN;

    CreateFileActivityBuilder() {
    }
}
