/*
 * SAX-style handler for the config XML that keeps the text of known elements and acts on some of
 * them when they close. ClientVersion is passed to LicenseManager as an int. HWID is checked
 * against the stored hardware id, and it sets LicenseManager's config-loaded flag to true on a
 * match. On a mismatch or a missing stored id it shows an error, sets the flag to false and halts
 * parsing.
 */
package com.tortenia.kkbox.togo;

import com.tortenia.kkbox.ui.KKMIDlet;

import unnamed.XmlParser;

final class ConfigParser implements TogoConstants, unnamed.XmlHandler {
    /**
     * Elements whose text is kept; MobileVersion, Version, AlbumCover sizes and Md5 are kept but
     * nothing uses them at close.
     */
    private static final String[] configKeys = new String[]{
            "Config",
            "ClientVersion",
            "MobileVersion",
            "Version",
            "HWID",
            "AlbumCoverWidth",
            "AlbumCoverHeight",
            "Md5"
    };
    private boolean keyMatched;
    private String pendingValue;

    /**
     * Each start clears the text left from the previous element, so text only belongs to the
     * element that most recently opened.
     */
    public final void startElement(String key) {
        this.keyMatched = false;
        this.pendingValue = null;
        boolean known = false;

        for (int i = 0; i < configKeys.length; i++) {
            if (key.equals(configKeys[i])) {
                known = true;
                break;
            }
        }

        if (known) {
            this.keyMatched = true;
        }
    }

    public final void endElement(String name) {
        // Elements that had no kept text, such as unknown ones, are ignored at close.
        if (this.pendingValue == null) {
            return;
        }

        if (name.equals("Config")) {
            XmlParser.stop();
        } else if (name.equals("ClientVersion")) {
            // Integer.parseInt throws NumberFormatException on non-numeric text, and that ends the
            // handler call.
            int version = Integer.parseInt(this.pendingValue);
            LicenseManager.setConfigVersion(version);
        } else if (name.equals("HWID")) {
            String storedHwid = LicenseManager.getHwid();
            if ((storedHwid != null) && storedHwid.equals(this.pendingValue)) {
                LicenseManager.setConfigLoaded(true);
            } else {
                if (storedHwid == null) {
                    KKMIDlet.showError("<error> hwid == null");
                } else {
                    KKMIDlet.showError("<error> hwid in file: " + this.pendingValue + ", in RMS: " + storedHwid);
                }

                LicenseManager.setConfigLoaded(false);
                XmlParser.stop();
            }
        }
    }

    /**
     * Keeps the text only for a known element, and a later call replaces an earlier one.
     */
    public final void characters(String value) {
        if (this.keyMatched) {
            this.pendingValue = value;
        }
    }
}
