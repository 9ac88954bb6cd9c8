package app.engine;

import android.content.Context;

import imaging.ImageConfig;

import java.util.Set;

/**
 * One image engine: started, it renders with a Renderer its builder makes.
 */
public class Engine {

	private final Context context;
	private final EngineBuilder builder;
	private final ImageConfig config;
	private final Set listeners;
	private final Set callbacks;
	private Renderer renderer;

	public Engine(Context context, EngineBuilder builder, ImageConfig config, Set listeners, Set callbacks) {
		this.context = context;
		this.builder = builder;
		this.config = config;
		this.listeners = listeners;
		this.callbacks = callbacks;
	}

	/**
	 * Starts with the given renderer, or with a new one from the builder when it is null.
	 */
	public Engine start(Renderer given) {
		renderer = given != null ? given : builder.build();
		return this;
	}

	public boolean isStarted() {
		return renderer != null;
	}

	public Renderer getRenderer() {
		return renderer;
	}
}
