/*
 * Receives a closed panel, its restore flag and an optional item.
 */
package com.telriria.realtimetracker2.ui.activity;

interface PanelListener {
    void onPanelClosed(Panel panel,boolean wasRestored, Object editItem);
}
