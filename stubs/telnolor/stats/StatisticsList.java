// Stand-in for the server's statistics list: one line per statistic, read by the host.
package telnolor.stats;

import java.util.ArrayList;
import java.util.logging.Level;

public class StatisticsList extends ArrayList<String> {

	public void add(String component, String description, long value, Level level) {
		add(component + "/" + description + " = " + value);
	}
}
