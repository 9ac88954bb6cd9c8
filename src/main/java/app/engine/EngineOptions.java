package app.engine;

/**
 * Options an EngineProvider is made with. None are read yet.
 */
public class EngineOptions {
}
