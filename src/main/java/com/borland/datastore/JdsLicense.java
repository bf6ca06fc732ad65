/*
 * Loads license keys lazily and merges them into one chosen key, a combined feature type and a
 * user limit, and prints the license status. The first instance query calls ensureLoaded. It
 * configures a LicenseManager search path (class path plus a folder under the user's home) and
 * passes the found keys to loadKeys. loadKeys folds them through pickKey and addKey. A limit of -1
 * means unlimited. The static accessors go through DataStore.getLicense().
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.jb.io.FileUtil;
import com.borland.product.LicenseKey;
import com.borland.product.LicenseManager;
import com.borland.product.LicenseStore;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;

/*
This class encapsulates information about the JDataStore license.
It uses LicenseManager to load license keys.
The low four feature bits of a key give its type.
*/

public class JdsLicense {
  // Key types from highest to lowest preference
  private final int[] featureOrder = {
      5, 1, 0, 2, 4
  };
  /**
   * Set only when no key is accepted: a resource text followed by each error string the manager
   * reported, one per line.
   */
  String unlicensedMessage;
  /**
   * Prevents the license info from being printed more than once by ensureLoaded.
   */
  private boolean warned;
  /**
   * 0 means no users, -1 means unlimited, and any other value is a user count.
   */
  private int licenseLimit;
  /**
   * OR of the low four feature bits of every accepted key, or -1 when no key was accepted.
   */
  private int featureFlags;
  private LicenseKey licenseKey;
  /**
   * Assigned at the start of ensureLoaded; once it is non-null, ensureLoaded does nothing more.
   */
  private LicenseManager manager;
  private static String logPrefix = "JDataStore:  ";

  public static final LicenseKey getLicenseKey() {
    return DataStore.getLicense().getKey();
  }

  public static final LicenseKey[] getLicenseKeys(LicenseStore store) {
    return DataStore.getLicense().manager.findKeys(store);
  }

  public static final LicenseStore getLicenseStore() {
    return DataStore.getLicense().getWritableLicenseStore();
  }

  boolean isTrialLicense() {
    ensureLoaded();
    return licenseKey.isTrial();
  }

  String getLicenseText() {
    ensureLoaded();
    return (manager.getLicenseText("jdatastore_license.txt"));
  }

  LicenseStore getWritableLicenseStore() {
    ensureLoaded();
    return manager.findWritableLicenseStore();
  }

  LicenseKey getKey() {
    ensureLoaded();
    return licenseKey;
  }

  /**
   * Given a licensekey it will compute and return the max user
   * count this key allows
   * @param key LicenseKey
   */
  final int getLicenseLimit(LicenseKey key) {
    int max = 0;
    if (key != null) {
      // Example: features 0x35 give type 5, and (0x35 & 0xff0) >> 4 = 3 users. If bit 0x20000000
      // is set the limit is -1 (unlimited) instead.
      int type = key.getFeatures() & 0xf;
  
      if ((key.getFeatures() & 0x20000000) > 0) {
        max = -1;
      }
      else {
        max = ( (key.getFeatures() & 0xff0) >> 4);
      }
  
      // A zero count falls back to a default for the type: 8 for types 0, 2 and 4, unlimited for
      // types 1 and 5, and 0 for any other type. A null key also yields 0.
      if (max == 0) {
        switch (type) {
          case 0:
          case 4:
            max = 8;
            break;
          case 1:
          case 5:
            max = -1;
            break;
          case 2:
            max = 8;
            break;
          default:
            break;
        }
      }
    }
    return max;
  }

  /**
   * Return the number of days left in this trial license.
   * @return 0 if there is no license key
   */
  final int getDaysLeft() {
    ensureLoaded();
    if (licenseKey == null) {
      return 0;
    }
    else {
      return licenseKey.getDaysLeft();
    }
  }

  /// Get the maximum number of users this license allows
  final int getMaxUsers() {
    ensureLoaded();
    // Unlimited (-1) is reported as Integer.MAX_VALUE.
    return (licenseLimit == -1) ? Integer.MAX_VALUE : licenseLimit;
  }

  /// Query whether this many users are allowed by this license
  final boolean allowsUsers(int userCount) {
    ensureLoaded();
    // The test is strict: with a limit of 8, a count of 7 passes and 8 fails.
    return (licenseLimit == -1) || (userCount < licenseLimit);
  }

  private final void printMessage(PrintStream out, int id) {
    printStatus(out);

    out.println(logPrefix + Res.bundle.getString(id));
    String company = licenseKey.getLicensedCompany();
    // A missing company becomes an empty string so the format still gets two arguments.
    if (company == null) {
      company = "";
    }
    out.println(logPrefix +
                Res.bundle.format(84, logPrefix + licenseKey.getLicensedName(),
                                        logPrefix + company));
  }

  final void printLicenseInfo(PrintStream out) {
    // Called only so that ensureLoaded runs.
    getDaysLeft(); // loads the license
    if (isTrialLicense()) {
      printStatus(out);
    }
    else if (featureFlags == 2) {
      printMessage(out, 108);
    }
    else if (featureFlags == 4) {
      printMessage(out, 88);
    }
    return;
  }

  final boolean isRestricted() {
    return (featureFlags == 2) ||
        (featureFlags == 5);
  }

  final boolean isExpired() {
    return !this.isTrialLicense() && (featureFlags != 2);
  }

  static String getNoKeyText() {
    return Res.bundle.getString(162);
  }

  public String getDescription(com.borland.product.LicenseKey key) {
    int type = key.getFeatures() & 0xf;
    String text = "";
    int resId = -1;
    // An unknown type leaves resId at -1, so the description is an empty string.
    if (type == 0)
      resId = 62;
    else if (type == 1)
      resId = 172;
    else if (type == 5)
      resId = 115;
    else if (type == 4)
      resId = 127;
    else if (type == 2)
      resId = 63;

    if (resId != -1) {
      text = Res.bundle.getString(resId);
      int max = getLicenseLimit(key);
      if (max == -1) { // unlimited
        text = Res.bundle.format(140, text);
      }
      else {
        text = Res.bundle.format(126,
                                        text, new Integer(max));
      }

      // For trial keys, the text for days left depends on the count: expired when 0 or less, a
      // separate text for 1 day, and otherwise the count itself, e.g. "5".
      if (key.isTrial()) {
        int days = key.getDaysLeft();
        if (days <= 0) {
          text = Res.bundle.format(15, text);
        }
        else if (days < 2) {
          text = Res.bundle.format(141, text);
        }
        else {
          text = Res.bundle.format(171, text,
                                               Integer.toString(days));
        }
      }
    }
    return text;
  }

  private void printStatus(PrintStream out) {
    out.println(logPrefix +
                (licenseKey != null ? getDescription(licenseKey) : getNoKeyText()));

    out.println(logPrefix + Res.bundle.getString(36));
  }

  private void loadKeys(LicenseKey[] keys) {
    int size = keys.length;

    // Limit and key are reset here, but featureFlags is not. Each later key is paired with the
    // currently held key in pickKey, and the winner goes to addKey.
    licenseLimit = 0;
    licenseKey = null;

    if (size > 0) {
      addKey( (keys[0]));
      for (int i = 1; i < size; ++i) {
        addKey( (pickKey(licenseKey, keys[i])));
      }
    }
  }

  private void addKey(LicenseKey key) {
    // Null keys, the key already held and keys with no days left are ignored. Because pickKey
    // often returns the held key, many calls end here.
    if (key != null && licenseKey != key && key.getDaysLeft() > 0) {
      int featureBitsUsed = key.getFeatures() & 0xf;
      // When a limit already exists and the new key differs in multi-user bit 2, a multi-user key
      // is dropped; a single-user key resets the limit and takes over.
      if (licenseLimit != 0 &&
          isMultiUserFeature(featureFlags) != isMultiUserFeature(featureBitsUsed)) {
        if (isMultiUserFeature(featureBitsUsed)) {
          return;
        }
        licenseLimit = 0;
      }
      featureFlags |= featureBitsUsed;
      // Keys of type 1 add up their user counts
      int shareableFlag = getLicenseLimit(key);
      // Counts add up only while every accepted type is exactly 1 and the limit is finite. For
      // example, type 1 keys with 3 and 4 users give 7. Any other case replaces the limit, and the
      // replacement can be finite even after -1.
      if (licenseLimit != -1 &&
          featureFlags == 1 &&
          featureBitsUsed == 1 && shareableFlag >= 0) {
        licenseLimit += getLicenseLimit(key);
      }
      else {
        licenseLimit = getLicenseLimit(key);
      }
      licenseKey = key;
    }
  }

  private boolean isMultiUserFeature(int typeBits) {
    // True for any type value with bit 2 set, such as 2, or a combined 3.
    return (typeBits & 2) == 2;
  }

  private LicenseKey pickKey(LicenseKey a, LicenseKey b) {
    // Lower indexes in featureOrder win. Example: a of type 2 (index 3) against b of type 1 (index
    // 1) returns b. Equal types return b. If only one type is listed, that key is returned; if
    // neither is listed, a is returned.
    LicenseKey keyB = a; // default is key of A
    
    int aBits = a.getFeatures() & 0xf;
    int bBits = b.getFeatures() & 0xf;
    
     // -1 means the type is not in the feature order
    int aFeatureIndex = -1;
    int bFeatureIndex = -1;

    int length = featureOrder.length;
    for (int i = 0; i < length; ++i) {
      if ( (featureOrder[i]) == aBits) {
        aFeatureIndex = i;
      }
      if ( (featureOrder[i]) == bBits) {
        bFeatureIndex = i;
      }
      if (aFeatureIndex != -1 && bFeatureIndex != -1) {
        break;
      }
    }

    if (aFeatureIndex != -1 && bFeatureIndex != -1) {
      if ( (aFeatureIndex) == (bFeatureIndex)) { 
        // Same feature.
        keyB = b;
      }
      else {
        keyB = (aFeatureIndex) <= (bFeatureIndex) ? a : b; // pick highest feature
      }
    }
    else if (aFeatureIndex != -1) {
      keyB = a;
    }
    else if (bFeatureIndex != -1) {
         keyB = b;
    }

    return keyB;
  }

  private void ensureLoaded() {
    if (manager == null) {
      manager = new LicenseManager();

      // Set these before searching for license keys
      manager.setProductId(104);
      manager.setMaxProductId(300);
      manager.setSeed(-403099198);
      manager.setFileName("jdatastore.license");
      // The search path is the class path, then the path separator, then ".jdatastore7" under the
      // user.home property.
      String path = FileUtil.getClassPath() + File.pathSeparator
                    + System.getProperties().getProperty( "user.home")
                    + File.separator + ".jdatastore7";
      manager.setSearchPath(path);
      Vector errorStrings = new Vector();
      try {
        loadKeys(manager.findKeys(errorStrings));
      }
      catch (IOException ex) {
        // An IOException from the key search is passed to DataSetException.IOException.
        DataSetException.IOException(ex);
      }
      
      if (licenseKey != null) {
        if (!warned) {
          printLicenseInfo(System.out);
          warned = true;
        }
      }
      else { // not licensed yet
        // With no key, featureFlags is -1 and the limit is 0, so allowsUsers fails for any count
        // of 0 or more.
        featureFlags = -1;
        licenseLimit = 0;
        unlicensedMessage = Res.bundle.getString(97);

        for (int i = 0; i < errorStrings.size(); ++i) {
          unlicensedMessage += errorStrings.elementAt(i);
          unlicensedMessage += '\n';
        }
        System.err.println(unlicensedMessage);
      }
    }
  }
}
