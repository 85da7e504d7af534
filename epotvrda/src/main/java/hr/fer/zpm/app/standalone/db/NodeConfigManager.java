/*
 * Reads nodes.properties from the working directory and builds a static, ordered map from node
 * name to DistributionNode. Each node holds database properties and named host:port tunnels. init
 * must run before getNodes returns anything useful, and it fails when the file cannot be read or
 * defines no node.
 */
package hr.fer.zpm.app.standalone.db;

import hr.fer.zpm.app.standalone.AppPropertyManager;
import hr.fer.zpm.common.ArrayMap;
import hr.fer.zpm.common.CustomException;

import java.io.IOException;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Čvorovi distribucije iz nodes.properties:
 * node.IME.database.KLJUC=vrijednost, node.IME.tunnel.TUNEL=host:port
 */
public class NodeConfigManager {

	private static Logger logger = Logger.getLogger(NodeConfigManager.class);

	public static final String NODES_FILENAME = "nodes.properties";

	/**
	 * Replaced as a whole on every init, so callers holding an earlier map keep the old nodes.
	 */
	private static ArrayMap nodes = new ArrayMap();

	public static void init() throws CustomException {
		final Properties props = new Properties();
		try {
			AppPropertyManager.loadProperties(NODES_FILENAME, props, false);
		} catch (IOException e) {
			CustomException ce = new CustomException("Nije moguće pročitati " + NODES_FILENAME);
			ce.setNextException(e);
			throw ce;
		}
		// A fresh map stops a repeated init from mixing in nodes from an earlier load.
		nodes = new ArrayMap();
		// Sorting the keys fixes node insertion order: nodes appear alphabetically by name,
		// whatever order the file uses.
		for (String key : new TreeSet<String>(props.stringPropertyNames())) {
			// A limit of 4 keeps dots inside the last part. For example, node.a.database.x.y gives
			// the database key "x.y".
			final String[] dijelovi = key.split("\\.", 4);
			// Keys that do not start with "node." or have fewer than four parts are ignored, and
			// so are third parts other than database and tunnel below.
			if (dijelovi.length < 4 || !dijelovi[0].equals("node")) continue;
			DistributionNode node = (DistributionNode) nodes.get(dijelovi[1]);
			if (node == null) {
				node = new DistributionNode(dijelovi[1]);
				nodes.put(dijelovi[1], node);
			}
			final String value = props.getProperty(key).trim();
			if (dijelovi[2].equals("database")) {
				node.database.props.setProperty(dijelovi[3], value);
			} else if (dijelovi[2].equals("tunnel")) {
				// The last colon splits host from port, so "h:1:443" gives host "h:1" and port
				// 443. A value without a colon, or with a non-numeric port, makes substring or
				// parseInt throw.
				final int i = value.lastIndexOf(':');
				node.tunnels.put(dijelovi[3], new Tunnel(dijelovi[3], value.substring(0, i), Integer.parseInt(value.substring(i + 1))));
			}
		}
		if (nodes.isEmpty()) {
			throw new CustomException("U " + NODES_FILENAME + " nije definiran nijedan čvor");
		}
		logger.info("Učitani čvorovi: " + nodes.keySet());
	}

	public static ArrayMap getNodes() {
		return nodes;
	}

	public static class DistributionNode {
		private final String name;
		private final Database database = new Database();
		private final ArrayMap tunnels = new ArrayMap();

		DistributionNode(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public Database getDatabase() {
			return database;
		}

		public ArrayMap getTunnels() {
			return tunnels;
		}
	}

	public static class Database {
		private final Properties props = new Properties();

		public Properties getProps() {
			return props;
		}
	}

	public static class Tunnel {
		private final String tunnelName;
		private final String host;
		private final int port;

		Tunnel(String tunnelName, String host, int port) {
			this.tunnelName = tunnelName;
			this.host = host;
			this.port = port;
		}

		public String getTunnelName() {
			return tunnelName;
		}

		public String getHost() {
			return host;
		}

		public int getPort() {
			return port;
		}
	}
}
