/*
 * Writes telephony changes into CellMonitor's fields: a new cell location clears its loaded flag,
 * and a signal change stores the asu value in neighbourPad.
 */
package cn.jpush.android.cell;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;

// Passes cell location and signal changes into CellMonitor.
final class CellStateListener extends PhoneStateListener {
    private final CellMonitor monitor;

    CellStateListener(CellMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onCellLocationChanged(CellLocation location) {
        monitor.loaded = false;
    }

    @Override
    public void onSignalStrengthChanged(int asu) {
        monitor.neighbourPad = asu;
    }
}
