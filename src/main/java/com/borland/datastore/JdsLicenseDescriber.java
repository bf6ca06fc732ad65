package com.borland.datastore;

import com.borland.product.LicenseDescriber;
import com.borland.product.LicenseDescriberRegistry;
import com.borland.product.LicenseKey;

/**
 * Adapts JdsLicense to LicenseDescriber. Each describer has its own JdsLicense, which loads keys
 * on the first call that needs them.
 */
public class JdsLicenseDescriber implements LicenseDescriber {
  private JdsLicense license;

  /**
   * Returns the localized text of the default message to use when there is
   * no valid license.
   */
  public static final String getUnlicensedText() {
    return Res.bundle.getString(97);
  }

  /**
   * Specifies whether this product allows multiple license keys.
   * Always returns true.
   * @see com.borland.product.LicenseDescriber#getAllowsMultipleKeys()
   */
  public boolean getAllowsMultipleKeys() {
    return true;
  }
  
  public String getTerms(LicenseKey key) {
    // The key is ignored; every key gets the same terms text.
    return license.getLicenseText();
  }
  
  public String getDescription(LicenseKey key) {
  	return license.getDescription(key);
  }

  /**
   * Returns the localized description of the default message to use when there is
   * no valid license.
   * @see com.borland.product.LicenseDescriber#getDescription()
   */
  public String getDescription() {
  	// A static method reached through the instance.
  	return license.getNoKeyText();
  }

  /**
   * This will register this product's LicenseDescriber.
   */
  public void register() {
    // Registered under product id 104, the same id JdsLicense sets on its LicenseManager.
    LicenseDescriberRegistry.register(104, this);
  }

  public JdsLicenseDescriber() {
    this.license = new JdsLicense();
  }
}
