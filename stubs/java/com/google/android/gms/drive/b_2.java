// Stand-in for Google Drive's entry point Drive (obfuscated as drive.b_2): the API and scope tokens
// for the client builder, and DriveApi.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;

public final class b_2 {
    private b_2() {
    }

    /** Drive.API */
    public static final Api bcT = new Api("Drive.API");
    /** Drive.SCOPE_FILE */
    public static final Api bcP = new Api("Drive.SCOPE_FILE");
    /** Drive.SCOPE_APPFOLDER */
    public static final Api bcQ = new Api("Drive.SCOPE_APPFOLDER");
    /** Drive.DriveApi */
    public static final c_2 bcV = new c_2();
}
