/*
 * SAX-style handler for the license XML that copies each known field into LicenseManager2 as its
 * element closes. HWID is compared with LicenseManager's stored id, and a mismatch or missing id
 * marks the license invalid and halts parsing, so the fields after it are not read. ValidFrom and
 * ValidUntil are read as longs. A closing License element also halts parsing.
 */
package com.tortenia.kkbox.togo;

import unnamed.XmlParser;

final class LicenseParser implements unnamed.XmlHandler {
    /**
     * Elements whose text is kept; License is not listed, so it never gets text of its own.
     */
    private static final String[] keys = new String[]{
            "Version",
            "AKey",
            "BKey",
            "HWID",
            "MemoryCardID",
            "VerifyNonce",
            "VerifyMac",
            "ValidFrom",
            "ValidUntil"
    };
    private boolean keyMatched;
    private String pendingText;

    LicenseParser() {
    }

    /**
     * Resets at every start, so text is only kept for an element that is in the list.
     */
    public final void startElement(String key) {
        this.keyMatched = false;
        this.pendingText = null;
        boolean known = false;

        for (int i = 0; i < keys.length; i++) {
            if (key.equals(keys[i])) {
                known = true;
                break;
            }
        }

        if (known) {
            this.keyMatched = true;
        }
    }

    public final void endElement(String key) {
        // Nothing happens at close unless kept text exists.
        if (this.pendingText == null) {
            return;
        }

        String currentHwid;
        if (key.equals("License")) {
            XmlParser.stop();
        } else if (key.equals("Version")) {
            LicenseManager2.setVersion(this.pendingText);
        } else if (key.equals("AKey")) {
            LicenseManager2.setAKey(this.pendingText);
        } else if (key.equals("BKey")) {
            LicenseManager2.setBKey(this.pendingText);
        } else if (key.equals("HWID")) {
            currentHwid = LicenseManager.getHwid();
            if ((currentHwid != null) && currentHwid.equals(this.pendingText)) {
                LicenseManager2.setLicenseValid(true);
            } else {
                LicenseManager2.setLicenseValid(false);
                XmlParser.stop();
            }
        } else if (key.equals("MemoryCardID")) {
        } else if (key.equals("VerifyNonce")) {
            LicenseManager2.setVerifyNonce(this.pendingText);
        } else if (key.equals("VerifyMac")) {
            LicenseManager2.setVerifyMac(this.pendingText);
        } else if (key.equals("ValidFrom")) {
            // Long.parseLong throws NumberFormatException on non-numeric text.
            long value = Long.parseLong(this.pendingText);
            LicenseManager2.setValidFrom(value);
        } else if (key.equals("ValidUntil")) {
            long value = Long.parseLong(this.pendingText);
            LicenseManager2.setValidUntil(value);
        }
    }

    /**
     * Later text for the same element replaces earlier text.
     */
    public final void characters(String value) {
        if (this.keyMatched) {
            this.pendingText = value;
        }
    }
}
