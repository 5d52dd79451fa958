package tv.authenticator.app;

/**
 * Forwards each run to the activity's tick method.
 */
public class Ticker implements Runnable {
    private final MainActivity activity;

    public Ticker(MainActivity activity) { this.activity = activity; }

    @Override
    public void run() { activity.tick(); }
}
