/*
 * Opens local SSL tunnel ends. createTunnel binds a localhost server socket on a free port,
 * records it under "node/tunnel", and accepts connections on a daemon thread. For each accepted
 * socket it opens an SSL socket to the tunnel's host and port, and two more daemon threads copy
 * bytes each way. init must run first so the socket factory is set.
 */
package hr.fer.zpm.app.standalone.ssl.client;

import hr.fer.zpm.app.standalone.db.NodeConfigManager.Tunnel;
import hr.fer.zpm.common.CustomException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;

/**
 * Lokalni kraj SSL tunela: svaka konekcija primljena na lokalnom portu (localhost) spaja se
 * novom SSL konekcijom na udaljeni kraj tunela.
 */
public class ClientTunnelManager {

	private static Logger logger = Logger.getLogger(ClientTunnelManager.class);

	private static SocketFactory factory;
	/**
	 * Keys are node + "/" + tunnel name, and values are local ports chosen by the system.
	 */
	private static final Map<String, Integer> localPorts = new HashMap<String, Integer>();

	/** Povjerenje dolazi iz javax.net.ssl.trustStore; certifikat mora biti izdan za host tunela. */
	public static void init() throws CustomException {
		// Until this runs, factory is null and each accepted connection fails when it tries to
		// open the SSL socket.
		factory = SSLSocketFactory.getDefault();
	}

	public static void createTunnel(String node, Tunnel tunnel) throws CustomException {
		final ServerSocket server;
		try {
			// Port 0 lets the system pick a free port, the backlog is 50 pending connections, and
			// binding to localhost keeps the port off other interfaces.
			server = new ServerSocket(0, 50, InetAddress.getByName("localhost"));
		} catch (IOException e) {
			CustomException ce = new CustomException("Tunel " + tunnel.getTunnelName() + " nije moguće otvoriti");
			ce.setNextException(e);
			throw ce;
		}
		localPorts.put(node + "/" + tunnel.getTunnelName(), server.getLocalPort());
		pokreni(() -> {
			// The loop never exits. An accept failure is only logged, and the loop tries again.
			while (true) {
				try {
					final Socket lokalni = server.accept();
					try {
						final SSLSocket udaljeni = (SSLSocket) factory.createSocket(tunnel.getHost(), tunnel.getPort());
						final SSLParameters parametri = udaljeni.getSSLParameters();
						// With HTTPS endpoint identification the handshake also checks that the
						// server certificate matches tunnel.getHost().
						parametri.setEndpointIdentificationAlgorithm("HTTPS");
						udaljeni.setSSLParameters(parametri);
						// One thread per direction, so both sides can send at once.
						pokreni(() -> kopiraj(lokalni, udaljeni));
						pokreni(() -> kopiraj(udaljeni, lokalni));
					} catch (IOException e) {
						logger.error("SSL konekcija na " + tunnel.getHost() + ":" + tunnel.getPort() + " nije uspjela: " + e);
						// Closing the accepted socket tells the local client that the tunnel could
						// not be opened.
						lokalni.close();
					}
				} catch (IOException e) {
					logger.error(e);
				}
			}
		});
		logger.info("Tunnel " + tunnel.getTunnelName() + ": localhost:" + server.getLocalPort() + " -> " + tunnel.getHost() + ":" + tunnel.getPort());
	}

	public static String getLocalPort(String node, String tunnelName) {
		// An unknown node/tunnel pair yields the string "null", not an exception.
		return String.valueOf(localPorts.get(node + "/" + tunnelName));
	}

	private static void pokreni(Runnable r) {
		final Thread t = new Thread(r);
		// Daemon threads do not keep the JVM running after the main threads end.
		t.setDaemon(true);
		t.start();
	}

	private static void kopiraj(Socket iz, Socket u) {
		try (InputStream in = iz.getInputStream(); OutputStream out = u.getOutputStream()) {
			in.transferTo(out);
		} catch (IOException e) {
			// konekcija je zatvorena
		}
		// Closing both sockets ends the blocking read in the opposite copy thread, so both threads
		// of a pair finish.
		try {
			iz.close();
			u.close();
		} catch (IOException e) {
			// NOP
		}
	}
}
