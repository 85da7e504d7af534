/*
 * Starts one e-Potvrda service in this JVM before all tests and keeps the Quartz scheduler in
 * standby, so each test calls the job methods itself instead of waiting for scheduled runs. Tests
 * share the static service, its live config Properties and its database. Every database read or
 * write sits between fetchConnection() and closeConnection() on the service's connection
 * controller. Launch and stop behaviour is tested by running the main class as a separate JVM in a
 * temporary copy of the application folder, with output captured in izlaz.txt. Tests that change
 * config or insert rows restore them in finally blocks.
 */
package isvu.app.epotvrda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.validation.AdvancedSignature;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.validation.SignedDocumentValidator;

import hr.fer.zpm.app.standalone.LoggingContext;
import hr.fer.zpm.app.standalone.db.NodeConfigManager;
import hr.fer.zpm.app.standalone.ssl.client.ClientTunnelManager;
import hr.fer.zpm.app.standalone.update.UpdateComponentManager;
import hr.fer.zpm.common.CustomException;
import hr.fer.zpm.db.util.DbManager;
import hr.fer.zpm.db.wrapper.DbStatement;

import isvu.app.epotvrda.obradazahtjeva.GeneriranjeEPotvrda;
import isvu.app.epotvrda.obradazahtjeva.quartzjob.UpdateComponentsJob;
import isvu.app.epotvrda.util.epecat.ISVUePecat;
import isvu.app.epotvrda.util.epecat.PKCS12Auth;

import java.io.File;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger.TriggerState;
import org.quartz.TriggerKey;
import org.quartz.impl.JobExecutionContextImpl;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.spi.OperableTrigger;
import org.quartz.spi.TriggerFiredBundle;

/**
 * Servis se pokreće kao u GeneriranjeEPotvrdaMain, u kopiji mape aplikacije (target/app),
 * nad zamjenama iz stubs/ (MariaDB iza stunnela).
 */
class GeneriranjeEPotvrdaTest {

	/**
	 * Started once in pokreni and shared by all tests; tests that change its config Properties
	 * must put the old values back, because later tests read the same object.
	 */
	private static GeneriranjeEPotvrda servis;

	/**
	 * Runs once before any test; standby must come after start(), because the service creates and
	 * starts the scheduler that standby then pauses.
	 */
	@BeforeAll
	static void pokreni() throws Exception {
		LoggingContext.init();
		servis = new GeneriranjeEPotvrda();
		servis.start();
		// posao svakih 5 minuta ne smije se izvoditi usporedo s testovima
		new StdSchedulerFactory().getScheduler().standby();
	}

	@Test
	void pokretanjeOtvaraTunelIPlaniraObaPosla() throws Exception {
		// A fresh StdSchedulerFactory returns the same named default scheduler the service
		// started, and isStarted() stays true even while it is in standby.
		final Scheduler scheduler = new StdSchedulerFactory().getScheduler();
		assertTrue(scheduler.isStarted());
		// The two jobs are request processing and component updating, whose trigger keys are used
		// in neuspjeloAzuriranjeNeZaustavljaObraduZahtjeva.
		assertEquals(2, scheduler.getJobKeys(GroupMatcher.anyJobGroup()).size());
		// broj uses DbManager's default connection, so the controller must fetch it first.
		servis.getConnectionController().fetchConnection();
		// Only the first row is read; 101 is the same sifVU used by the inserted test requests.
		assertEquals(101, broj("SELECT sifVU FROM modulEPotvrda"));
		servis.getConnectionController().closeConnection();
		assertTrue(new File(PKCS12Auth.P12_PROP).exists());
		assertFalse(new File(PKCS12Auth.P12_TXT).exists());
	}

	@Test
	void tunelPrimaSamoLokalneKonekcijeIProvjeravaHost() throws Exception {
		// Local listening port of the tunnel the service opened for node "isvu", service "db".
		final int port = Integer.parseInt(ClientTunnelManager.getLocalPort("isvu", "db"));
		// First non-loopback IPv4 address of this machine; get() throws if there is none.
		final InetAddress mrezna = NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
				.filter(a -> a instanceof Inet4Address && !a.isLoopbackAddress()).findFirst().get();
		// A refused connection on that address shows the tunnel listens only on loopback.
		assertThrows(ConnectException.class, () -> new Socket(mrezna, port).close());

		// certifikat kraja tunela izdan je za localhost, ne za 127.0.0.1
		final Path cvorovi = Path.of(NodeConfigManager.NODES_FILENAME);
		final String izvorni = Files.readString(cvorovi);
		try {
			Files.writeString(cvorovi, "node.ip.tunnel.db=127.0.0.1:9443\n");
			NodeConfigManager.init();
		} finally {
			Files.writeString(cvorovi, izvorni);
		}
		// Opens a second tunnel under the name "ip" from that node's db tunnel settings.
		ClientTunnelManager.createTunnel("ip", (NodeConfigManager.Tunnel) ((NodeConfigManager.DistributionNode) NodeConfigManager
				.getNodes().get(0)).getTunnels().get("db"));
		try (Socket s = new Socket("localhost", Integer.parseInt(ClientTunnelManager.getLocalPort("ip", "db")))) {
			// read() returning -1 means the tunnel closed the local socket without sending data,
			// which is the outcome expected when the host check fails.
			assertEquals(-1, s.getInputStream().read());
		}
	}

	@Test
	void drugoPokretanjeIPrazanIdSuOdbijeni() throws Exception {
		// A second launch in the working directory, where the in-process service already runs,
		// must exit with a non-zero code and print the message checked here.
		assertTrue(zavrsiProces(pokreniProces(new File(".")), new File(".")).contains("Servis za generiranje e-Potvrda je ve"));

		// This copy holds no lock or pid files, so the failure below can come only from the empty
		// id.
		final File mapa = kopijaMape("fop.xconf", "log4j.properties", "generiranjeEPotvrda.config");
		final Path config = mapa.toPath().resolve("generiranjeEPotvrda.config");
		// (?m) makes ^ and $ match at every line, so each id= line loses its value and the rest of
		// the file stays as it is.
		Files.writeString(config, Files.readString(config).replaceAll("(?m)^id=.*$", "id="));
		assertTrue(zavrsiProces(pokreniProces(mapa), mapa).contains("Molimo evidentirajte vrijednost u property: id"));
	}

	@Test
	void stopGasiServisIOtpustaLock() throws Exception {
		// Copies everything the service needs to reach a running scheduler, including stop.sh and
		// the PKCS12 file named in the live config.
		final File mapa = kopijaMape("fop.xconf", "log4j.properties", "generiranjeEPotvrda.config", "nodes.properties",
				"auth.properties", "stop.sh", PKCS12Auth.P12_PROP, servis.getConfProperties().getProperty(GeneriranjeEPotvrda.CONFIG_PKCS12));
		final Process proces = pokreniProces(mapa);
		// Polls the captured output every 100 ms, at most 600 times (about 60 s), for Quartz's
		// startup line. On timeout the loop just ends and the lock assertion decides.
		for (int i = 0; i < 600 && !Files.readString(mapa.toPath().resolve("izlaz.txt")).contains("scheduler is running"); i++) {
			Thread.sleep(100);
		}
		assertTrue(new File(mapa, "generiranjeEPotvrda.lock").exists());
		// stop.sh must itself exit 0; the service process then ends with a non-zero code, checked
		// in zavrsiProces, and must leave no pid or lock file.
		assertEquals(0, new ProcessBuilder("sh", "stop.sh").directory(mapa).start().waitFor());
		assertTrue(zavrsiProces(proces, mapa).contains("enje servisa..."));
		assertFalse(new File(mapa, "generiranjeEPotvrda.pid").exists());
		assertFalse(new File(mapa, "generiranjeEPotvrda.lock").exists());
	}

	@Test
	void obradaZahtjevaIzdajePecatirnePotvrdeIBiljeziGreske() throws Exception {
		// XX is a language with no texts, so that request is expected to fail while HR and EN
		// succeed.
		final int prijeId = noviZahtjevi("'HR'", "'EN'", "'XX'");
		// Called directly because the scheduler is in standby.
		servis.obradiZahtjeveJob();

		servis.getConnectionController().fetchConnection();
		// LEFT JOIN keeps the failed request, whose document columns are null. ORDER BY idZahtjev
		// returns the rows in insertion order: HR, EN, XX.
		final PreparedStatement ps = DbManager.getDefaultConnection().prepareStatement("SELECT z.oznJezik, z.status, "
				+ "z.tekstGreske, i.brojDokumenta, i.kontrolniBroj, i.dokumentEPotvrda FROM zahtjevEPotvrda z "
				+ "LEFT JOIN izdanaEPotvrda i ON i.idZahtjev = z.idZahtjev WHERE z.idZahtjev > ? ORDER BY z.idZahtjev");
		ps.setInt(1, prijeId);
		final ResultSet rs = ps.executeQuery();
		final String pecat = servis.getConfProperties().getProperty(GeneriranjeEPotvrda.CONFIG_PKCS12);
		for (String jezik : new String[] { "HR", "EN" }) {
			assertTrue(rs.next());
			assertEquals(jezik, rs.getString(1));
			// Both successful requests must end with status 3, and the failed one with status 4.
			assertEquals(3, rs.getInt(2));
			assertTrue(rs.getString(4).startsWith("101-"));
			// The control number is 10 characters long and must also appear in the PDF text.
			assertEquals(10, rs.getString(5).length());
			final byte[] pdf = rs.getBytes(6);
			try (PDDocument dokument = PDDocument.load(pdf)) {
				final String tekst = new PDFTextStripper().getText(dokument);
				// The text must contain the student's JMBAG from noviZahtjevi, a fixed date from
				// the test data and this row's control number.
				assertTrue(tekst.contains("0036000001") && tekst.contains("14.05.2003.") && tekst.contains(rs.getString(5)));
				if (jezik.equals("HR")) {
					// Croatian letters are written as Unicode escapes so the check does not depend
					// on the source file's encoding; on failure the full extracted text is shown.
					assertTrue(tekst.contains("Potvr\u0111uje") && tekst.contains("elektroni\u010dkim pe\u010datom")
							&& tekst.contains("pla\u0107anja") && tekst.contains("\u0161to se mo\u017ee"), tekst);
				}
			}
			// DSS reads the PDF signature. get(0) throws if the document is unsigned, then
			// integrity and cryptographic validity are checked, and the signer must be the first
			// key of the configured PKCS12 token.
			final SignedDocumentValidator validator = SignedDocumentValidator.fromDocument(new InMemoryDocument(pdf));
			validator.setCertificateVerifier(new CommonCertificateVerifier());
			final AdvancedSignature potpis = validator.getSignatures().get(0);
			potpis.checkSignatureIntegrity();
			assertTrue(potpis.getSignatureCryptographicVerification().isSignatureValid());
			assertEquals(ISVUePecat.getSignatureToken(pecat).getKeys().get(0).getCertificate(),
					potpis.getSigningCertificateToken());
		}
		// The third row is the XX request: status 4, an error naming the missing texts in
		// lowercase 'xx', and no issued document number.
		assertTrue(rs.next());
		assertEquals(4, rs.getInt(2));
		assertTrue(rs.getString(3).contains("Nedostaju tekstovi na jeziku 'xx': naslov.1, uvod"), rs.getString(3));
		assertEquals(null, rs.getString(4));
		servis.getConnectionController().closeConnection();
	}

	@Test
	void nepoznatiModulIIstekaoPecatPreskacuObradu() throws Exception {
		// This is the service's own Properties object, so setProperty changes what the next
		// obradiZahtjeveJob() reads; finally restores both keys and deletes the inserted rows.
		final Properties conf = servis.getConfProperties();
		final String id = conf.getProperty(GeneriranjeEPotvrda.CONFIG_ID);
		final String pecat = conf.getProperty(GeneriranjeEPotvrda.CONFIG_PKCS12);
		final int prijeId = noviZahtjevi("'HR'");
		try {
			conf.setProperty(GeneriranjeEPotvrda.CONFIG_ID, "NEPOSTOJECI");
			servis.obradiZahtjeveJob();
			// With an unknown id the request is not processed and keeps status 1.
			assertEquals(1, statusZadnjeg());

			conf.setProperty(GeneriranjeEPotvrda.CONFIG_ID, id);
			final File istekao = File.createTempFile("istekao", ".p12");
			// Only the unused temp path is kept; the empty file is deleted so keytool creates a
			// new keystore there instead of trying to open an empty file.
			istekao.delete();
			// -startdate -10d with -validity 1 gives a certificate valid for one day starting ten
			// days ago, so it is already expired. The store password is taken from PKCS12Auth so
			// the service can open the file.
			final Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "istekao", "-keyalg", "RSA",
					"-startdate", "-10d", "-validity", "1", "-storetype", "PKCS12", "-keystore", istekao.getPath(),
					"-storepass", new String(PKCS12Auth.getPassword()), "-dname", "CN=Istekao").inheritIO().start();
			assertEquals(0, keytool.waitFor());
			conf.setProperty(GeneriranjeEPotvrda.CONFIG_PKCS12, istekao.getPath());
			servis.obradiZahtjeveJob();
			// An expired seal also leaves the request unprocessed at status 1.
			assertEquals(1, statusZadnjeg());
		} finally {
			conf.setProperty(GeneriranjeEPotvrda.CONFIG_ID, id);
			conf.setProperty(GeneriranjeEPotvrda.CONFIG_PKCS12, pecat);
			servis.getConnectionController().fetchConnection();
			DbStatement.executeUpdateAndRelease("DELETE FROM zahtjevEPotvrda WHERE idZahtjev > " + prijeId);
			servis.getConnectionController().closeConnection();
		}
	}

	@Test
	void azuriranjeKomponentiPripremaTempIBrisanje() throws Exception {
		final File temp = new File(UpdateComponentManager.TEMP_DIR);
		final File zaBrisanje = new File(UpdateComponentManager.TO_BE_DELETED_FILENAME);
		final Path komponente = Path.of(UpdateComponentManager.COMPONENTS_FILENAME);
		// The local list has run.sh and stari.txt at version 1; the table below offers only run.sh
		// at version 2 with content "novi".
		Files.writeString(komponente, "run.sh=1\nstari.txt=1\n");
		servis.getConnectionController().fetchConnection();
		try {
			DbStatement.executeUpdateAndRelease("DELETE FROM komponenta");
			DbStatement.executeUpdateAndRelease("INSERT INTO komponenta VALUES ('generiranjeEPotvrda', 'run.sh', '2', 'novi')");
			UpdateComponentManager.init();
			// Returns true when something changed. The new run.sh goes to the temp folder,
			// stari.txt, which is missing from the table, is listed for deletion, and the temp
			// component list contains only run.sh=2.
			assertTrue(UpdateComponentManager.updateApplicationComponents(false));
			assertEquals("novi", Files.readString(temp.toPath().resolve("run.sh")));
			assertEquals("stari.txt", Files.readString(zaBrisanje.toPath()).trim());
			final Properties nove = new Properties();
			nove.load(Files.newInputStream(temp.toPath().resolve(UpdateComponentManager.COMPONENTS_FILENAME)));
			assertEquals("{run.sh=2}", nove.toString());

			// kad Restarter primijeni nove verzije, nema više ničega za ažurirati
			Files.copy(temp.toPath().resolve(UpdateComponentManager.COMPONENTS_FILENAME), komponente,
					java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			UpdateComponentManager.init();
			assertFalse(UpdateComponentManager.updateApplicationComponents(false));
		} finally {
			DbStatement.executeUpdateAndRelease("DELETE FROM komponenta");
			servis.getConnectionController().closeConnection();
			// listFiles() assumes the temp folder exists and contains no subfolders.
			for (File f : temp.listFiles()) f.delete();
			temp.delete();
			zaBrisanje.delete();
			Files.delete(komponente);
		}
	}

	@Test
	void neuspjeloAzuriranjeNeZaustavljaObraduZahtjeva() throws Exception {
		final Scheduler scheduler = new StdSchedulerFactory().getScheduler();
		servis.getConnectionController().fetchConnection();
		// komponenta bez sadržaja: ažuriranje pada s iznimkom
		DbStatement.executeUpdateAndRelease("INSERT INTO komponenta VALUES ('generiranjeEPotvrda', 'prazna.txt', '1', NULL)");
		try {
			// Builds a fired bundle from the job and trigger the service registered, so execute()
			// can run outside the scheduler; the remaining nulls are the calendar and the fire
			// times.
			final TriggerFiredBundle okidanje = new TriggerFiredBundle(scheduler.getJobDetail(JobKey.jobKey("updateComponentsName",
					"groupUpdateComponents")), (OperableTrigger) scheduler.getTrigger(TriggerKey.triggerKey("updateComponentsTriggerName",
					"groupUpdateComponents")), null, false, null, null, null, null);
			assertThrows(RuntimeException.class, () -> new UpdateComponentsJob().execute(new JobExecutionContextImpl(scheduler, okidanje, null)));
			// NORMAL means the failed update left the processing trigger neither paused nor
			// blocked.
			assertEquals(TriggerState.NORMAL, scheduler.getTriggerState(TriggerKey.triggerKey("obradaZahtjevaTriggerName", "groupObradaZahtjeva")));
		} finally {
			servis.getConnectionController().fetchConnection();
			DbStatement.executeUpdateAndRelease("DELETE FROM komponenta");
			servis.getConnectionController().closeConnection();
			// Deletes the temp folder only if the failed update left it empty.
			new File(UpdateComponentManager.TEMP_DIR).delete();
		}
	}

	/** Zaprimljeni zahtjevi studenta 0036000001 na zadanim jezicima; vraća zadnji ID prije njih. */
	private static int noviZahtjevi(String... jezici) throws CustomException, java.sql.SQLException {
		// Inserts requests for student 0036000001 at institution 101. Languages are passed as
		// quoted SQL literals and concatenated into the statement.
		servis.getConnectionController().fetchConnection();
		// COALESCE yields 0 on an empty table. Example: with max id 41, the call returns 41 and
		// callers select idZahtjev > 41 to see only the new rows, which relies on ids growing.
		final int prije = broj("SELECT COALESCE(MAX(idZahtjev), 0) FROM zahtjevEPotvrda");
		for (String jezik : jezici) {
			DbStatement.executeUpdateAndRelease("INSERT INTO zahtjevEPotvrda (JMBAG, sifVU, sifPotvrda, oznJezik, "
					+ "ispisPotvrdaBezPristojbe) VALUES ('0036000001', 101, 1, " + jezik + ", 'D')");
		}
		servis.getConnectionController().closeConnection();
		return prije;
	}

	private static int statusZadnjeg() throws Exception {
		servis.getConnectionController().fetchConnection();
		// Status of the highest id, which is the latest row from noviZahtjevi as long as nothing
		// else inserts in between.
		final int status = broj("SELECT status FROM zahtjevEPotvrda ORDER BY idZahtjev DESC LIMIT 1");
		servis.getConnectionController().closeConnection();
		return status;
	}

	/**
	 * The caller must have fetched the connection; only the first column of the first row is
	 * returned.
	 */
	private static int broj(String sql) throws java.sql.SQLException {
		try (ResultSet rs = DbManager.getDefaultConnection().createStatement().executeQuery(sql)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/** Servis kao zaseban proces u zadanoj mapi, s ispisom u izlaz.txt. */
	private static Process pokreniProces(File mapa) throws Exception {
		// Same java binary and classpath as the tests. Working directory mapa makes the service
		// resolve its relative config files there, and stderr is merged into izlaz.txt.
		return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), GeneriranjeEPotvrdaMain.class.getName()).directory(mapa)
				.redirectErrorStream(true).redirectOutput(new File(mapa, "izlaz.txt")).start();
	}

	/** Ispis procesa, koji mora završiti s greškom (System.exit(-1) ili SIGTERM). */
	private static String zavrsiProces(Process p, File mapa) throws Exception {
		// A zero exit code fails the test before the output is read.
		assertNotEquals(0, p.waitFor());
		return Files.readString(mapa.toPath().resolve("izlaz.txt"));
	}

	/** Privremena mapa aplikacije sa zadanim datotekama iz ove. */
	private static File kopijaMape(String... imena) throws Exception {
		// Each name is copied from the current directory under the same name; a missing source
		// makes Files.copy throw.
		final File mapa = Files.createTempDirectory("epotvrda").toFile();
		for (String ime : imena) {
			Files.copy(Path.of(ime), mapa.toPath().resolve(ime));
		}
		return mapa;
	}
}
