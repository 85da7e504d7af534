/*
 * Compares component versions stored in the database table komponenta for the current application
 * with the local components.properties. Changed or forced components are written to temp/,
 * components no longer listed are named in to_be_deleted.txt, and the new version list goes to
 * temp/components.properties. init must run first to load local versions. The application name and
 * the default DbManager connection must already be set. restart then starts a separate process.
 * Progress messages go to the optional handler.
 */
package hr.fer.zpm.app.standalone.update;

import hr.fer.zpm.app.standalone.AppPropertyManager;
import hr.fer.zpm.app.standalone.ApplicationContext;
import hr.fer.zpm.app.standalone.update.console.ConsoleMessageHandler;
import hr.fer.zpm.common.CustomException;
import hr.fer.zpm.db.util.DbManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Ažuriranje komponenti aplikacije iz ISVU baze (tablica komponenta). Nove verzije
 * se pišu u temp/ s novim components.properties, a komponente kojih u bazi više nema
 * u to_be_deleted.txt; Restarter ih zatim primjenjuje.
 */
public class UpdateComponentManager {

	public static final String COMPONENTS_FILENAME = "components.properties";
	public static final String TEMP_DIR = "temp";
	public static final String TO_BE_DELETED_FILENAME = "to_be_deleted.txt";

	private static ConsoleMessageHandler messageHandler;
	/**
	 * Empty when the file is missing, so every component then counts as new.
	 */
	private static Properties lokalneVerzije = new Properties();

	public static void setMessageHandler(ConsoleMessageHandler handler) {
		messageHandler = handler;
	}

	/** Lokalne verzije komponenti iz components.properties; bez datoteke nema ih. */
	public static void init() {
		lokalneVerzije = new Properties();
		try {
			AppPropertyManager.loadProperties(COMPONENTS_FILENAME, lokalneVerzije, false);
		} catch (IOException e) {
			poruka("Lokalne verzije komponenti nisu evidentirane");
		}
	}

	/** true kad je u temp/ zapisano nešto što traži ponovno pokretanje. */
	public static boolean updateApplicationComponents(boolean force) throws CustomException {
		// Used as the query parameter. If it was never set, the query runs with a null parameter.
		final String aplikacija = ApplicationContext.getApplicationName();
		poruka("Provjera komponenti aplikacije " + aplikacija + "...");
		final File temp = new File(AppPropertyManager.getApplicationPath(TEMP_DIR));
		final Properties noveVerzije = new Properties();
		boolean promjena = false;
		try (PreparedStatement ps = DbManager.getDefaultConnection().prepareStatement(
				"SELECT nazivDatoteke, verzija, sadrzaj FROM komponenta WHERE aplikacija = ?")) {
			ps.setString(1, aplikacija);
			final ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				final String naziv = rs.getString(1);
				final String verzija = rs.getString(2);
				noveVerzije.setProperty(naziv, verzija);
				// A component absent locally has a null local version, so equals fails and it is
				// written. For example, local 1.2 against database 1.3 writes the file.
				if (force || !verzija.equals(lokalneVerzije.getProperty(naziv))) {
					temp.mkdirs();
					// Overwrites any earlier file of the same name in temp/.
					Files.write(new File(temp, naziv).toPath(), rs.getBytes(3));
					poruka("Nova verzija komponente " + naziv + ": " + verzija);
					promjena = true;
				}
			}
			final StringBuilder zaBrisanje = new StringBuilder();
			for (String naziv : lokalneVerzije.stringPropertyNames()) {
				// Compares names only. A name present in both lists is never queued for removal.
				if (!noveVerzije.containsKey(naziv)) {
					zaBrisanje.append(naziv).append('\n');
					poruka("Komponenta " + naziv + " se uklanja");
				}
			}
			if (zaBrisanje.length() > 0) {
				// Names are separated by newlines.
				Files.writeString(Path.of(AppPropertyManager.getApplicationPath(TO_BE_DELETED_FILENAME)), zaBrisanje);
				promjena = true;
			}
			// With nothing to write, temp/components.properties is left untouched and false is
			// returned.
			if (!promjena) {
				poruka("Komponente su ažurne");
				return false;
			}
			temp.mkdirs();
			// Written only after every component file, with the application name as the header
			// comment.
			try (FileOutputStream out = new FileOutputStream(new File(temp, COMPONENTS_FILENAME))) {
				noveVerzije.store(out, aplikacija);
			}
			return true;
		} catch (SQLException | IOException e) {
			CustomException ce = new CustomException("Ažuriranje komponenti nije uspjelo");
			ce.setNextException(e);
			throw ce;
		}
	}

	/** Pokreće Restarter iz mape aplikacije (bez grafičkog sučelja: servis nema zaslon). */
	public static void restart() throws CustomException {
		// Uses the same Java installation that runs this process.
		final String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		try {
			// The classpath lib/restarter.jar is relative to the new process's working directory,
			// which it inherits. inheritIO sends its output to this process's console, and the
			// call does not wait for it to finish.
			new ProcessBuilder(java, "-cp", "lib/restarter.jar", "Restarter", "-noGui").inheritIO().start();
		} catch (IOException e) {
			CustomException ce = new CustomException("Restarter nije moguće pokrenuti");
			ce.setNextException(e);
			throw ce;
		}
	}

	private static void poruka(String tekst) {
		// Without a handler, messages are dropped.
		if (messageHandler != null) {
			messageHandler.message(tekst);
		}
	}
}
