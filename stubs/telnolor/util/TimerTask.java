// Stand-in for the server's timer task.
package telnolor.util;

public abstract class TimerTask extends java.util.TimerTask {
}
