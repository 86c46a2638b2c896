/*
 * Keeps the current test's services in one static map. bindRealServices clears the map and fills
 * it with AudioService and AudioCacheService, and runStartedServices adds any other service the
 * app starts. Tests call startServer and bindRealServices in setUp, then runStartedServices after
 * each action that starts a service; idle and idleUntil move the main looper forward.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Joins the app's parts in Robolectric as the system would: a bind hands out the real service's
 * binder, and the services the app starts run their intents.
 */
final class TestSupport {
	/**
	 * Static and shared by every test in the JVM, so bindRealServices must run before each test
	 * that relies on it.
	 */
	static final Map<Class<?>, Service> services = new HashMap<>();

	private TestSupport() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Creates AudioService and AudioCacheService; binds to them return their binders. */
	static void bindRealServices() throws Exception {
		// The support library's LocalBroadcastManager outlives Robolectric's reset: receivers of
		// earlier tests' screens would hear this test's broadcasts.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// Setting the singleton to null makes the next getInstance create a new manager with no
		// receivers.
		instance.set(null, null);
		services.clear();
		register(AudioService.class, "com.sampledev.BLACKPINKKILLTHISLOVE.audio.action.START");
		register(AudioCacheService.class, "com.example.BLACKPINKKILLTHISLOVE.AudioCache.action.START");
	}

	private static void register(Class<? extends Service> type, String action) {
		Service service = Robolectric.buildService(type).create().get();
		services.put(type, service);
		Intent intent = new Intent(action, null, app(), type);
		// onBind gets an intent with the given action and component; the shadow application then
		// hands this binder to bindService for a matching intent.
		IBinder binder = service.onBind(intent);
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), type), binder);
	}

	@SuppressWarnings("unchecked")
	static <T extends Service> T service(Class<T> type) {
		return (T) services.get(type);
	}

	/**
	 * Runs every started service intent, including those that the runs start, in order: an
	 * IntentService handles it as its worker thread would, other services get onStartCommand.
	 * Returns how many ran.
	 */
	static int runStartedServices() throws Exception {
		int count = 0;
		// Idles first so that work already posted to the main looper can start its services before
		// the queue is read.
		idle();
		for (Intent intent = shadowOf(app()).getNextStartedService(); intent != null; intent = shadowOf(app()).getNextStartedService()) {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			Service service = services.get(type);
			// A service that was not bound in setUp is created on first use and kept for its later
			// intents.
			if (service == null) {
				service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
				services.put(type, service);
			}
			if (service instanceof IntentService) {
				// onHandleIntent is protected, so it is called by reflection; getDeclaredMethod
				// finds it only when the service's own class declares it.
				Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			} else {
				// Start ids count from 1 in the order the intents run.
				service.onStartCommand(intent, 0, count + 1);
			}
			count++;
			// Idles after each intent so that main-thread results are delivered, and services they
			// start join the queue, before the next intent is taken.
			idle();
		}
		return count;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for work on background threads. */
	static void idleUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
		// Checks the condition after each idle, polling every 10 ms, and throws an AssertionError
		// once timeoutMillis have passed.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			idle();
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + timeoutMillis + " ms");
			Thread.sleep(10);
		}
	}

	/** The stand-in file host and radio station on localhost:8765, serving stubs/www. */
	static StandInServer startServer() throws Exception {
		// Waits while another test run on this machine holds the port.
		for (long end = System.currentTimeMillis() + 300000; ; Thread.sleep(200)) {
			// Only a BindException is retried, every 200 ms for up to 300000 ms, or five minutes;
			// any other failure is thrown at once.
			StandInServer server = new StandInServer(8765, new File("stubs/www"));
			try {
				server.start();
				return server;
			} catch (java.net.BindException e) {
				if (System.currentTimeMillis() > end) throw e;
			}
		}
	}
}
