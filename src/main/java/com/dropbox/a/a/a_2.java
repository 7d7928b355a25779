package com.dropbox.a.a;

import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * An interface used to get the resources available to an activity.
 */
public interface a_2 {

  // Launches the given intent.
  void b(Intent intent);

  // getFragmentManager: Get the fragment manager from the activity.
  FragmentManager getFragmentManager();

  // getPackageManager: Get the package manager from the activity.
  PackageManager getPackageManager();
}
