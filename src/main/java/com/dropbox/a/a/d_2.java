/*
 * Groups int constants into three nested holder classes, each field final and set once in its
 * class's static initializer.
 */
package com.dropbox.a.a;

/**
 * Resource ids used by this library.
 */
public final class d_2 {

  // View ids.
  public static final class c_2 {
    public static final int amB;
    public static final int amC;
    public static final int amF;
    public static final int amG;
    public static final int amH;
    public static final int amI;
    public static final int amJ;
    public static final int amK;
    public static final int amL;

    static {
      // Assigning in a static block keeps these from being compile-time constants, so other
      // classes read them at run time and cannot use them as switch case labels.
      amB = 2131231024;
      amC = 2131231025;
      amF = 2131231021;
      amG = 2131231022;
      amH = 2131231023;
      amI = 2131231026;
      amJ = 2131231027;
      amK = 2131231028;
      amL = 2131231029;
    }
  }

  // Attribute ids.
  public static final class b_2 {
    public static final int amE;

    static {
      amE = 2130968604;
    }
  }

  // String ids.
  public static final class a_2 {
    public static final int amA;
    /**
     * The names amB and amC also exist in c_2 with different values, so always qualify them by
     * their nested class.
     */
    public static final int amB;
    public static final int amC;
    public static final int amD;
    public static final int amz;

    static {
      amA = 2131755150;
      amB = 2131755145;
      amC = 2131755146;
      amD = 2131755141;
      amz = 2131755149;
    }
  }
}
