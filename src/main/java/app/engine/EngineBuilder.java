/*
 * Stores a Renderer's dependencies through configure and turns them into a renderer on build.
 * build passes the stored fields to the createRenderer hook. When an enabled provider was
 * supplied, build then applies that provider's value through setEnabled.
 */
package app.engine;

import android.content.res.Resources;

import fetching.NetworkFetcher;
import pooling.PoolConfig;
import sources.ImageSource;
import common.EventListener;
import common.Provider;

import java.util.concurrent.Executor;

public class EngineBuilder {

	private Resources resources;
	private PoolConfig cacheConfig;
	private ImageSource decoder;
	private Executor executor;
	private NetworkFetcher transport;
	private EventListener listener;
	private Provider enabledProvider;

	public void configure(Resources resources, PoolConfig cacheConfig, ImageSource decoder, Executor executor, NetworkFetcher transport, EventListener listener, Provider enabledProvider) {
		this.resources = resources;
		this.cacheConfig = cacheConfig;
		this.decoder = decoder;
		this.executor = executor;
		this.transport = transport;
		this.listener = listener;
		this.enabledProvider = enabledProvider;
	}

	/**
	 * Protected hook so a subclass can return its own Renderer. Here only build calls it, with the
	 * fields stored by configure.
	 */
	protected Renderer createRenderer(Resources resources, PoolConfig cacheConfig, ImageSource decoder, Executor executor, NetworkFetcher transport, EventListener listener) {
		return new Renderer(resources, cacheConfig, decoder, executor, transport, listener);
	}

	/**
	 * configure must run first; otherwise every argument passed on is still null.
	 */
	public Renderer build() {
		Renderer renderer = createRenderer(resources, cacheConfig, decoder, executor, transport, listener);
		if(enabledProvider != null) renderer.setEnabled((Boolean)enabledProvider.get());
		return renderer;
	}
}
