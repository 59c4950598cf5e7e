/*
 * Single-method callback that takes an Intent to report.
 */
package net.fenrirel.android.analytics;

import android.content.Intent;

public interface IFileReport {
    public void report(Intent p);
}
