// Stand-in for Google Drive's entry point Drive: the API and scope tokens
// for the client builder, and DriveApi.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;

public final class Drive {
    private Drive() {
    }

    public static final Api API = new Api("Drive.API");
    public static final Api SCOPE_FILE = new Api("Drive.SCOPE_FILE");
    public static final Api SCOPE_APPFOLDER = new Api("Drive.SCOPE_APPFOLDER");
    public static final DriveApi DriveApi = new DriveApi();
}
