/*
 * Contract for overlay panels: show with items and a listener, then dismiss.
 */
package com.telriria.realtimetracker2.ui.activity;

import java.util.List;

import app.map2.RegionSource;

interface Panel {
    void dismiss(boolean restoreLayers);
    void show(List items, PanelListener listener, RegionSource regionSource);
}
