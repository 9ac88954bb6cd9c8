/*
 * Supplies a new Engine on each get call. Every constructor ends in the five-argument one, which
 * reads the config from the factory. It also prepares a single EngineBuilder that every engine
 * from this provider shares. The shorter constructors pass null listener and callback sets.
 */
package app.engine;

import android.content.Context;

import imaging.ConfigFactory;
import imaging.ImageConfig;

import java.util.Set;

import pooling.PoolConfig;
import executors.ExecutorFactory;
import common.Provider;

public class EngineProvider implements Provider {

	private final Context context;
	private final ImageConfig config;
	private final Set listeners;
	private final Set callbacks;
	private final EngineBuilder engine;

	public EngineProvider(Context context, EngineOptions options) {
		this(context, ConfigFactory.create(), options);
	}

	public EngineProvider(Context context, ConfigFactory factory, EngineOptions options) {
		this(context, factory, null, null, options);
	}

	public EngineProvider(Context context, ConfigFactory factory, Set listeners, Set callbacks, EngineOptions options) {
		this.context = context;
		config = factory.config();
		engine = new EngineBuilder();
		// The listener and enabled provider are passed as null, so EngineBuilder.build skips its
		// setEnabled step.
		engine.configure(context.getResources(), PoolConfig.defaults(), factory.imageSource(context), ExecutorFactory.create(), config.networkFetcher(), null, null);
		this.listeners = listeners;
		this.callbacks = callbacks;
	}

	@Override
	public Engine get() {
		return new Engine(context, engine, config, listeners, callbacks).start(null);
	}
}
