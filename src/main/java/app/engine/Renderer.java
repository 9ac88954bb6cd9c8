/*
 * Keeps one set of rendering dependencies, fixed at construction, alongside a mutable enabled
 * flag. No method here uses the dependencies; other code reads them through the package-private
 * fields.
 */
package app.engine;

import android.content.res.Resources;

import fetching.NetworkFetcher;
import pooling.PoolConfig;
import sources.ImageSource;
import common.EventListener;

import java.util.concurrent.Executor;

/**
 * Holds what an Engine renders images with: resources, pool, decoder, executor and transport.
 */
public class Renderer {

	/**
	 * These fields are package-private, so other app.engine classes read them directly; the
	 * constructor stores each argument as given and does no null checks.
	 */
	final Resources resources;
	final PoolConfig cacheConfig;
	final ImageSource decoder;
	final Executor executor;
	final NetworkFetcher transport;
	final EventListener listener;
	/**
	 * Starts true, so a new renderer counts as enabled until setEnabled(false) is called.
	 */
	private boolean enabled = true;

	public Renderer(Resources resources, PoolConfig cacheConfig, ImageSource decoder, Executor executor, NetworkFetcher transport, EventListener listener) {
		this.resources = resources;
		this.cacheConfig = cacheConfig;
		this.decoder = decoder;
		this.executor = executor;
		this.transport = transport;
		this.listener = listener;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
