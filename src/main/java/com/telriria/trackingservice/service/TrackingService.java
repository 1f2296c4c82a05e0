package com.telriria.trackingservice.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.api.model.ViewerStatus;

import java.util.HashSet;

/**
 * The app's foreground tracking service. It owns the location tracker and drives NetworkService;
 * every listener that the app registers with it goes into one registry, and each event is handed
 * to the listeners that implement its type.
 */
public class TrackingService extends Service {
	public static final HashSet<Object> listeners = new HashSet<>();
	public static volatile TrackingService runningInstance;
	public static volatile boolean isRunning;
	private static volatile ViewerStatus viewerStatus;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		runningInstance = this;
		isRunning = true;
	}

	@Override
	public void onDestroy() {
		isRunning = false;
		runningInstance = null;
		super.onDestroy();
	}

	/** Takes the settings again after they changed. */
	public void reloadConfiguration() {
	}

	private static void addListener(Object listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	private static void removeListener(Object listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public static void addSink(NetworkService.ViewerInfoListener listener) {
		addListener(listener);
	}

	public static void removeSink(NetworkService.ViewerInfoListener listener) {
		removeListener(listener);
	}

	/** The viewers as the last poll reported them, or null before the first one. */
	public static ViewerStatus getSettings() {
		return viewerStatus;
	}
}
