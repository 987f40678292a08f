/*
 * Stands in for Android's service lifecycle under Robolectric. It keeps one created instance per
 * service class for the current application and wires the audio and cache services' binders so
 * that binding returns them. It also drains the shadow application's queue of started intents into
 * onStartCommand. Call start first in a test so that the binders and the service map belong to
 * that test's application. run then idles the main looper and hands out queued intents round by
 * round, and runUntil repeats run with short sleeps until a condition holds.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part for tests and the start runner: Robolectric records started services
 * but runs none, so this creates the real services, registers their binders and hands them
 * each started intent.
 */
final class Host {
	/**
	 * The application the cached services belong to; a different one means a new test has begun.
	 */
	private static Application application;
	private static final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * Rises across every delivery and is never reset, so each onStartCommand call gets a new start
	 * id.
	 */
	private static int startId;

	private Host() {
	}

	/**
	 * Registers the binders of the bound services for this test's application: the audio
	 * service for any bind intent, the cache service for the one its screens send.
	 */
	static void start() {
		// LocalBroadcastManager is a static singleton: drop the receivers of earlier tests' screens
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		Service audio = service(AudioService.class);
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, AudioService.class), audio.onBind(new Intent(application, AudioService.class)));
		Intent cacheIntent = new Intent("com.dorvarel.dj_remix_dangdut.offline.AudioCache.action.START", null, application, AudioCacheService.class);
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
				cacheIntent.getComponent(), service(AudioCacheService.class).onBind(cacheIntent));
	}

	/** The one live instance of a service for this test. */
	@SuppressWarnings("unchecked")
	static synchronized <T extends Service> T service(Class<T> serviceClass) {
		// Robolectric gives each test its own application, so services created for an earlier test
		// are dropped here.
		if (application != RuntimeEnvironment.getApplication()) {
			application = RuntimeEnvironment.getApplication();
			services.clear();
		}
		Service service = services.get(serviceClass);
		if (service == null) {
			// create() runs onCreate, so the instance is ready to be bound or started.
			service = Robolectric.buildService(serviceClass).create().get();
			services.put(serviceClass, service);
		}
		return (T) service;
	}

	/** Hands every started intent to its service and idles the loopers until nothing is left. */
	static void run() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// At most 500 rounds, so services that keep starting one another cannot loop forever;
		// reaching the cap returns with intents still queued.
		for (int round = 0; round < 500; round++) {
			// Idles before each check so main-thread work posted by the last delivery can queue
			// further starts.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = app.getNextStartedService();
			if (intent == null) {
				return;
			}
			// An intent with no explicit component names no class to deliver to, so it is skipped.
			if (intent.getComponent() == null) {
				continue;
			}
			try {
				Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
				service.onStartCommand(intent, 0, ++startId);
				if (service instanceof IntentService) {
					// An IntentService does its work on its own looper, so that looper is idled to
					// run the work now rather than never.
					shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
				}
			}
			catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Runs the host until the condition holds; fails after thirty seconds. */
	static void runUntil(BooleanSupplier condition) {
		// Wall-clock deadline; time advanced on Robolectric's main looper does not move it.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			run();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in 30 s");
			}
			try {
				// The pause lets work on real background threads progress between runs.
				Thread.sleep(20);
			}
			catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
