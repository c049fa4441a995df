package util.threads;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Builds {@link ThreadFactory} instances that apply an optional name format, daemon flag,
 * priority and uncaught exception handler to every new thread.
 */
public final  class ThreadFactoryBuilder {

    private String namePattern = null;
    private Boolean daemon = null;
    private Integer priority = null;
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler = null;
    private ThreadFactory threadFactory = null;

    /**
     * Creates a new {@link ThreadFactory} builder.
     */
    public ThreadFactoryBuilder() {
    }

    /**
     * Sets the daemon flag for the thread factory being built.
     *
     * @param daemon whether or not new Threads created with this ThreadFactory will be daemon
     *     threads
     * @return this builder
     */
    public ThreadFactoryBuilder setDaemon(boolean daemon) {
        this.daemon = daemon;
        return this;
    }

    /**
     * Copies the builder's fields into finals when build() is called. Later changes to the builder
     * do not affect factories that were already built.
     */
    private static ThreadFactory buildThreadFactory(ThreadFactoryBuilder builder) {

        final String namePattern = builder.namePattern;
        final Boolean daemon = builder.daemon;
        final Integer priority = builder.priority;
        final Thread.UncaughtExceptionHandler handler = builder.uncaughtExceptionHandler;
        // With no backing factory set, Executors.defaultThreadFactory supplies the thread and its
        // defaults.
        ThreadFactory backingThreadFactory =
                (builder.threadFactory != null) ? builder.threadFactory : Executors.defaultThreadFactory();
        // The counter belongs to each built factory and starts at 0. For example, the pattern
        // "worker-%d" yields worker-0, then worker-1.
        final AtomicLong count = (namePattern != null) ? new AtomicLong(0) : null;

        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = backingThreadFactory.newThread(runnable);
                // A null thread from the backing factory fails here with a NullPointerException
                // instead of later.
                Objects.requireNonNull(thread);
                if (namePattern != null) {
                    Objects.requireNonNull(count);
                    thread.setName(format(namePattern, count.getAndIncrement()));
                }
                // Each null option leaves the backing factory's value unchanged.
                if (daemon != null) {
                    thread.setDaemon(daemon);
                }
                if (priority != null) {
                    // An out-of-range priority throws IllegalArgumentException when a thread is
                    // created, not when the factory is built.
                    thread.setPriority(priority);
                }
                if (handler != null) {
                    thread.setUncaughtExceptionHandler(handler);
                }
                return thread;
            }
        };
    }

    private static String format(String format, Object... args) {
        // Locale.ROOT keeps the numbers in thread names in ASCII digits whatever the device's
        // default locale is.
        return String.format(Locale.ROOT, format, args);
    }

    /**
     * Returns a new thread factory using the options supplied during the building process.
     *
     * @return the fully constructed {@link ThreadFactory}
     */
    public ThreadFactory build() {
        return buildThreadFactory(this);
    }
}
