// Stand-in for Google Drive's CreateFileActivityBuilder (obfuscated as drive.a_2), with the fields
// the app sets directly.
package com.google.android.gms.drive;

public final class a_2 {
    public final CreateFileIntentBuilder bcL = new CreateFileIntentBuilder(this);
    /** initial contents */
    public d_2 bcM;
    /** whether initial contents were set */
    public boolean bcN;

    a_2() {
    }
}
