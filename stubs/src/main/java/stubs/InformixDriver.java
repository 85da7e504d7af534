/*
 * ZAMJENA (stand-in) za Informix JDBC upravljački program, kojeg nijedan registar ne poslužuje.
 * Prima URL-ove jdbc:informix-sqli://host:port/baza:INFORMIXSERVER=..., otvara MariaDB
 * Connector/J na istom hostu, portu i bazi, a naredbu "EXECUTE PROCEDURE" svake naredbe
 * pretvara u MariaDB-ov "CALL".
 */
package stubs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InformixDriver implements Driver {

	private static final Pattern URL = Pattern.compile("jdbc:informix-sqli://([^:/]+):(\\d+)/([^:;]+).*");

	static {
		try {
			DriverManager.registerDriver(new InformixDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		final Matcher m = URL.matcher(url);
		if (!m.matches()) return null;
		// Unlike the Informix driver, this connects to MariaDB, and anything after the database
		// name, including INFORMIXSERVER, is ignored.
		final Connection veza = DriverManager.getConnection(
				"jdbc:mariadb://" + m.group(1) + ":" + m.group(2) + "/" + m.group(3), info);
		return (Connection) omotaj(veza, Connection.class);
	}

	/** Proxy koji SQL tekst (prvi argument tipa String) prevodi, a vraćene naredbe također omata. */
	private static Object omotaj(Object cilj, Class<?> sucelje) {
		return Proxy.newProxyInstance(InformixDriver.class.getClassLoader(), new Class<?>[] { sucelje },
				(proxy, metoda, args) -> {
					if (args != null && args.length > 0 && args[0] instanceof String) {
						args[0] = ((String) args[0]).replaceFirst("(?is)^\\s*EXECUTE\\s+PROCEDURE\\b", "CALL");
					}
					final Object rezultat;
					try {
						rezultat = metoda.invoke(cilj, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
					final Class<?> tip = metoda.getReturnType();
					return rezultat != null && Statement.class.isAssignableFrom(tip) ? omotaj(rezultat, tip) : rezultat;
				});
	}

	@Override
	public boolean acceptsURL(String url) {
		return URL.matcher(url).matches();
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() {
		return Logger.getLogger("stubs");
	}
}
