/*
 * Sets up and runs a standalone service that turns pending requests into signed PDF documents. The
 * constructor loads the configuration file, and start() then runs a fixed chain of setup steps:
 * single-instance lock, JVM version check, FOP, required config keys, keystore password, node
 * config, credentials, SSL tunnel, connection controller and component update. Any fatal failure
 * ends the process with -1. Two Quartz jobs get this instance through their job data map: request
 * processing every five minutes and a component update once a day. obradiZahtjeveJob reads the
 * signing token, finishes requests already in processing, reserves new ones up to the remaining
 * quota and processes them, sharing the brojRezervacijaZaObradu counter across both passes.
 */
package isvu.app.epotvrda.obradazahtjeva;

import eu.europa.esig.dss.token.Pkcs12SignatureToken;

import hr.fer.zpm.app.standalone.AppPropertyManager;
import hr.fer.zpm.app.standalone.ApplicationContext;
import hr.fer.zpm.app.standalone.db.NodeConfigManager;
import hr.fer.zpm.app.standalone.ssl.client.ClientTunnelManager;
import hr.fer.zpm.app.standalone.update.UpdateComponentManager;
import hr.fer.zpm.app.standalone.update.console.ConsoleMessageHandler;
import hr.fer.zpm.common.ArrayMap;
import hr.fer.zpm.common.CustomException;
import hr.fer.zpm.common.PropertyManager;
import hr.fer.zpm.db.util.DbManager;
import hr.fer.zpm.db.wrapper.CharField;
import hr.fer.zpm.db.wrapper.DbCursor;
import hr.fer.zpm.db.wrapper.IntegerField;
import hr.fer.zpm.db.wrapper.WrapperField;
import hr.fer.zpm.xml.XML2HTMLConverter;

import isvu.app.epotvrda.obradazahtjeva.quartzjob.ObradaZahtjevaJob;
import isvu.app.epotvrda.obradazahtjeva.quartzjob.UpdateComponentsJob;
import isvu.app.epotvrda.obradazahtjeva.sql.EPotvrdaFactory;
import isvu.app.epotvrda.obradazahtjeva.sql.ObradaZahtjevaSql;
import isvu.app.epotvrda.util.ConnectionController;
import isvu.app.epotvrda.util.SingleInstanceController;
import isvu.app.epotvrda.util.UpdateComponents;
import isvu.app.epotvrda.util.epecat.ISVUePecat;
import isvu.app.epotvrda.util.epecat.PKCS12Auth;
import isvu.app.epotvrda.util.fop.Fop25Services;
import isvu.db.wrapper.basic.IzdanaEPotvrdaWrapper;
import isvu.util.MultiLangXMLException;
import isvu.util.ResourceManager;
import isvu.util.potvrda.EPotvrda;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Properties;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.w3c.dom.Document;

/**
 * Glavna klasa programa GeneriranjeEPotvrda. 
 * Klasa se bavi inicijalizacijom programa te planiranjem poslovnih procesa.
 * 
 */
public class GeneriranjeEPotvrda {

	private static Logger logger = Logger.getLogger(GeneriranjeEPotvrda.class);
	/**
	 * Fatal startup errors and job scheduling failures go to this named logger; ordinary progress
	 * messages go to the class logger above.
	 */
	private static Logger unhLogger = Logger.getLogger("UNHANDEXC_LOGGER");
	
	/**
	 * Loaded by the constructor as a bare name, while the FOP and auth files below are resolved
	 * with AppPropertyManager.getApplicationPath.
	 */
	public static final String CONFIG_FILENAME = "generiranjeEPotvrda.config";
	/**
	 * Must be non-blank for startup to continue, and each job run uses it to look up the VU code
	 * that the processed requests belong to.
	 */
	public static final String CONFIG_ID = "id";
	public static final String CONFIG_PKCS12 = "pkcs12";
	/**
	 * The three wakeup keys set the daily component update time; missing, blank or non-numeric
	 * values fall back to 2, 0 and 0.
	 */
	public static final String CONFIG_WAKEUP_HOUR = "wakeup.hour";
	public static final String CONFIG_WAKEUP_MINUTE = "wakeup.minute";
	public static final String CONFIG_WAKEUP_SECOND = "wakeup.second";
	/**
	 * An empty node.name is accepted only when exactly one distribution node is configured, and
	 * that node is then used.
	 */
	public static final String NODE_NAME = "node.name";
	/**
	 * Also passed to IzdanaEPotvrdaWrapper.setDbModel during startup.
	 */
	public static final String APP_NAME = "generiranjeEPotvrda";
	public static final String FOP_CONFIG = "fop.xconf";
	/**
	 * Supplies the username and password copied into the connection properties.
	 */
	public static final String AUTH_FILENAME = "auth.properties";
	
	/** Ova instanca se koristi za generiranje PDF dokumenta iz XSL-FO dokumenta. */
	private Fop25Services fop25Services;
	/** Svojstva potrebna za autentifikaciju na poslužiteljsku bazu podataka. */
	private Properties authProps;
	/** Stvarna svojstva korištena za otvaranje konekcije prema poslužiteljskoj bazi podataka. */
	private Properties connProps;
	/** Svojstva iz datoteke generiranjeEPotvrda.config. */
	private Properties confProps;
	/** Quartz framework za planiranje poslovnih procesa. */
	private Scheduler scheduler = null;
	/** Kontroler koji se koristi za upravljanje konekcijom prema bazi. */
	private ConnectionController connectionController = null;
	/** Kontroler koji se koristi za provjeru postojeceg lokalnog zakljucavanja aplikacije. */
	private SingleInstanceController singleInstanceController;
	
	/**
	 * Caps how many requests one job run handles, counted across both processing passes.
	 */
	private final int maxBrojZahtjeva = 100;
	/**
	 * Reset to the cap at the start of each job run and decremented for every fetched row. What is
	 * left after the first pass is the number of new requests reserved: with 30 requests already
	 * in processing, 70 new ones are reserved.
	 */
	private int brojRezervacijaZaObradu;
	
	/**
	 * Config loading exits the JVM on failure, so an instance never exists with unloaded
	 * confProps.
	 */
	public GeneriranjeEPotvrda() {
		singleInstanceController = new SingleInstanceController();
		loadProperties(CONFIG_FILENAME);
	}
	
	/**
	 * Both missing and unreadable files are fatal and stop the process before any other setup is
	 * done.
	 */
	private void loadProperties(String configFilename) {
		logger.info("Loading configuration properties...");
		confProps = new Properties();
		try {
			AppPropertyManager.loadProperties(configFilename, confProps, false);
		} catch (FileNotFoundException e) {
			unhLogger.fatal("Loading configuration properties failed; e=" + e);
			System.exit(-1);
		} catch (IOException e) {
			unhLogger.fatal("Loading configuration properties failed; e=" + e);
			System.exit(-1);
		}
	}
	
	public Properties getConfProperties() {
		return confProps;
	}
	
	/**
	 * Null until startModul has loaded the auth file.
	 */
	public Properties getAuthProperties() {
		return authProps;
	}
	
	/**
	 * Null until startModul has built it; the scheduled jobs are started only after that.
	 */
	public ConnectionController getConnectionController() {
		return connectionController;
	}

	public void start() {
		startModul();
	}

	private void startModul() {
		// The lock is taken before anything else, so a second instance exits without touching the
		// tunnel, database or scheduler; the shutdown hook releases it.
		if (!singleInstanceController.tryToLock()) {
			unhLogger.fatal("Servis za generiranje e-Potvrda je ve\u0107 pokrenut");
			System.exit(-1);
		}
		
		logger.info("Pokretanje servisa...");
		
		// provjera minimalne JVM verzije
		final String requiredJVM = "11.0.0";
		if (!ApplicationContext.isSufficientVMVersion(requiredJVM)) {
			unhLogger.fatal("Servis nije mogu\u0107e pokrenuti jer na ra\u010dunalu nije instalirana odgovaraju\u0107a verzija Java Virtual Machine-a."
			+ "\nPostoje\u0107a verzija: " + System.getProperty("java.version")
			+ "\nPotrebna verzija (minimum): " + requiredJVM);
			System.exit(-1);
		}
		
		ApplicationContext.setApplicationName(APP_NAME);
		logger.info("Pokretanje servisa kao sistemski korisnik '" + System.getProperty("user.name") + "'");
		
		// Registered before the remaining setup steps so that System.exit(-1) in any later step
		// still runs it, shutting down the scheduler if one exists and releasing the lock.
		Runtime.getRuntime().addShutdownHook(
				new Thread() {
					@Override
					public void run() {
						logger.info("Ga\u0161enje servisa...");
						if (!shutDownScheduler()) {
							unhLogger.error("Shut down of quartz scheduler failed.");
						}
						singleInstanceController.tryReleaseLock();
					}
				}
		);
		
		try {
			logger.info("FOP initialization...");
			// The PDF renderer is built once here and reused for every document; on failure the
			// log shows both the message and the nested exception.
			fop25Services = new Fop25Services(AppPropertyManager.getApplicationPath(FOP_CONFIG));
		} catch (CustomException e) {
			unhLogger.fatal("FOP initialization failed. " + e.getMessage() + ": " + e.getNextException());
			System.exit(-1);
		}
		
		// provjera modula
		final String id = confProps.getProperty(CONFIG_ID);
		// String.isBlank exists only from Java 11, which matches the minimum version checked
		// above.
		if (id == null || id.isBlank()) {
			unhLogger.fatal("ID modula nije prona\u0111en u datoteci " + CONFIG_FILENAME + ". Molimo evidentirajte vrijednost u property: " + CONFIG_ID);
			System.exit(-1);
		}
		// provjera je li zadana putanja do keystore datoteke
		final String pkcs12 = confProps.getProperty(CONFIG_PKCS12);
		if (pkcs12 == null || pkcs12.isBlank()) {
			unhLogger.fatal("Putanja do pkcs12 keystore nije prona\u0111ena u datoteci " + CONFIG_FILENAME + ". Molimo evidentirajte vrijednost u property: " + CONFIG_PKCS12);
			System.exit(-1);
		}
		// The existence check runs after the encryption call; if it still fails, startup stops and
		// asks for p12.txt to be filled.
		PKCS12Auth.encryptPasswordFile();
		if (!PKCS12Auth.existsEncryptPasswordFile()) {
			unhLogger.fatal("Ne postoji lozinka za pkcs12 keystore. Molimo popunite p12.txt datoteku prije pokretanja servisa.");
			System.exit(-1);
		}
		
		logger.info("Loading node configuration...");
		try {
			// Must run before the NodeConfigManager.getNodes calls below.
			NodeConfigManager.init();
		} catch (CustomException e) {
			final String mess = e.getMessage() + ": " + e.getNextException();
			unhLogger.fatal("node init failed; cause=" + mess); 
			System.exit(-1);
		}
		
		logger.info("Loading authentification properties...");
		authProps = new Properties();
		try {
			AppPropertyManager.loadProperties(AppPropertyManager.getApplicationPath(AUTH_FILENAME), authProps, true);
		} catch (Exception e) {
			unhLogger.fatal("auth.properties loading failed; cause=" + e.getMessage());
			System.exit(-1);
		}
		
		logger.info("Initializing SSL tunnel...");
		String nodeName = PropertyManager.getProperty(confProps, NODE_NAME);
		NodeConfigManager.DistributionNode node = null;
		// Node choice: an empty name with exactly one node takes that node and its name; an empty
		// name with zero or several nodes, or a name with no matching node, leaves node null and
		// stops startup.
		if (nodeName.equals("")) {
			if (NodeConfigManager.getNodes().size() == 1) {
				node = (NodeConfigManager.DistributionNode)NodeConfigManager.getNodes().get(0);
				nodeName = node.getName();
			}
		}
		else {
			node = (NodeConfigManager.DistributionNode)NodeConfigManager.getNodes().get(nodeName);
		}
		if (node == null) {
			unhLogger.fatal("Default node not defined");
			System.exit(-1);
		}
		NodeConfigManager.Database databaseDef = node.getDatabase();
		// The database properties become defaults of a new Properties object, so the credentials,
		// host and port set below override them without changing the node's own object.
		connProps = new Properties(databaseDef.getProps());
		connProps.setProperty("username", PropertyManager.getProperty(authProps, "username"));
		connProps.setProperty("password", PropertyManager.getProperty(authProps, "password"));	
		try {
			// The database is reached through a local SSL tunnel named "db"; after the tunnel is
			// created, host is set to the localhost address and port to the tunnel's local port.
			ClientTunnelManager.init();
			ArrayMap tunnels = node.getTunnels();
			NodeConfigManager.Tunnel tunnel = (NodeConfigManager.Tunnel)tunnels.get("db");
			if (tunnel == null) {
				unhLogger.fatal("Tunnel db not found");
				System.exit(-1);
			}				
			ClientTunnelManager.createTunnel(node.getName(), tunnel);
			try {
				connProps.setProperty("host", InetAddress.getByName("localhost").getHostAddress());
			} catch (UnknownHostException e) {
				unhLogger.fatal(e);
			}
			connProps.setProperty("port", ClientTunnelManager.getLocalPort(nodeName, tunnel.getTunnelName()));
		} 
		catch (CustomException e) {
			unhLogger.fatal("Tunnel init failed; e=" + e.getMessage());
			System.exit(-1);
		}
		try {
			// Built from the tunnel-adjusted properties; the jobs reach it through
			// getConnectionController.
			connectionController = new ConnectionController(connProps);
		} catch (CustomException e) {
			unhLogger.fatal("ConnectionController init failed; e=" + e.getMessage());
			System.exit(-1);
		}
		
		logger.info("Initializing UpdateComponentManager...");
		UpdateComponentManager.setMessageHandler(new ConsoleMessageHandler(logger));
		UpdateComponentManager.init();
		
		logger.info("Updating components during startup...");
		// Components are updated once at startup, before any job is scheduled; the daily job
		// repeats this.
		UpdateComponents.updateComponentsJob(connectionController);
		
		// Set before the scheduler starts, so it is in place before any job runs.
		IzdanaEPotvrdaWrapper.setDbModel(APP_NAME);
		
		/** Pokretanje obrade zahtjeva. */
		logger.info("Pokretanje obrade zahtjeva...");
		logger.debug("Quartz scheduler init started...");
		// Order matters: the scheduler is created, both jobs are registered and only then started,
		// so no trigger fires before both jobs exist.
		if (!initScheduler()) {
			unhLogger.fatal("Quartz scheduler init failed.");
			System.exit(-1);
		}
		logger.debug("Quartz scheduler init finished.");
		logger.debug("UpdateComponentsJob scheduling started...");
		if (!scheduleUpdateComponents(this)) {
			unhLogger.fatal("UpdateComponentsJob scheduling failed.");
			System.exit(-1);
		}
		logger.debug("UpdateComponentsJob scheduling finished.");
		logger.debug("ObradaZahtjevaJob scheduling started...");
		if (!scheduleObradaZahtjeva(this)) {
			unhLogger.fatal("ObradaZahtjevaJob scheduling failed.");
			System.exit(-1);
		}
		logger.debug("ObradaZahtjevaJob scheduling finished.");
		
		logger.debug("Quartz scheduler starting...");
		if (!runScheduler()) {
			unhLogger.fatal("Starting of quartz scheduler failed.");
			System.exit(-1);
		}
		logger.debug("Quartz scheduler is running.");
	}

	private boolean initScheduler() {
		// StdSchedulerFactory with no arguments uses Quartz's default configuration lookup.
		final SchedulerFactory sf = new StdSchedulerFactory();
		try {
			scheduler = sf.getScheduler();
			return true;
		} catch (SchedulerException e) {
			logger.error(e);
			return false;
		}
	}

	private boolean runScheduler() {
		try {
			scheduler.start();
			return true;
		} catch (SchedulerException e) {
			logger.error(e);
			return false;
		}
	}

	/**
	 * Passing false means running jobs are not awaited. A null scheduler counts as success, so the
	 * hook works when startup fails before the scheduler is created.
	 */
	private boolean shutDownScheduler() {
		try {
			if (scheduler != null) {
				scheduler.shutdown(false);
			}
			return true;
		} catch (SchedulerException e) {
			logger.error(e);
			return false;
		}
	}
	
	/**
	 * The cron expression "0 0/5 * * * ?" fires at second 0 of every fifth minute: 00:00, 00:05,
	 * 00:10 and so on, every day.
	 */
	private boolean scheduleObradaZahtjeva(final GeneriranjeEPotvrda generiranjeEPotvrda) {
		// The return value of initScheduler is ignored here; in startModul the scheduler already
		// exists by this point.
		if (scheduler == null) initScheduler();
		final int min = 5; // svakih nekoliko minuta 
		// job na svakih pet minuta Mon-Sun - 0 0/5 * * * ?
		final Trigger trigger = TriggerBuilder.newTrigger()
				.withIdentity("obradaZahtjevaTriggerName", "groupObradaZahtjeva")
				.withSchedule(CronScheduleBuilder.cronSchedule("0 0/" + min + " * * * ?"))
				.build();
		final JobDetail job = JobBuilder.newJob(ObradaZahtjevaJob.class)
				.withIdentity("obradaZahtjevaName", "groupObradaZahtjeva")
				.build();
		// The job receives this service instance under its key in the job data map.
		job.getJobDataMap().put(ObradaZahtjevaJob.JOB_OBRADA_ZAHTJEVA, generiranjeEPotvrda);
		try {
			scheduler.scheduleJob(job, trigger);
			return true;
		} catch (SchedulerException e) {
			logger.error(e);
			return false;
		}
	}
	
	/**
	 * With the defaults, the expression is "0 0 2 * * ?", firing daily at 02:00:00. With
	 * wakeup.hour=23 and the other keys blank, it becomes "0 0 23 * * ?".
	 */
	private boolean scheduleUpdateComponents(final GeneriranjeEPotvrda generiranjeEPotvrda) {
		if (scheduler == null) initScheduler();
		int wakeupHour = 2;
		int wakeupMinute = 0;
		int wakeupSecond = 0;
		String valHour = confProps.getProperty(CONFIG_WAKEUP_HOUR);
		String valMinute = confProps.getProperty(CONFIG_WAKEUP_MINUTE);
		String valSecond = confProps.getProperty(CONFIG_WAKEUP_SECOND);
		if (valHour != null && !valHour.isBlank()) {
			try {	wakeupHour = Integer.parseInt(valHour);	} catch (NumberFormatException e) { /** NOP */	}
		}
		if (valMinute != null && !valMinute.isBlank()) {
			try {	wakeupMinute = Integer.parseInt(valMinute);	} catch (NumberFormatException e) { /** NOP */	}
		}
		if (valSecond != null && !valSecond.isBlank()) {
			try {	wakeupSecond = Integer.parseInt(valSecond);	} catch (NumberFormatException e) { /** NOP */	}
		}
		// job se pokreće jednom dnevno u zadano vrijeme
		final Trigger trigger = TriggerBuilder.newTrigger()
				.withIdentity("updateComponentsTriggerName", "groupUpdateComponents")
				.withSchedule(CronScheduleBuilder.cronSchedule(wakeupSecond + " " + wakeupMinute + " " + wakeupHour + " * * ?"))
				.build();
		final JobDetail job = JobBuilder.newJob(UpdateComponentsJob.class)
				.withIdentity("updateComponentsName", "groupUpdateComponents")
				.build();
		job.getJobDataMap().put(UpdateComponentsJob.JOB_UPDATE_COMPONENTS, generiranjeEPotvrda);
		try {
			scheduler.scheduleJob(job, trigger);
			return true;
		} catch (SchedulerException e) {
			logger.error(e);
			return false;
		}
	}
	
	/**
	 * Each early return after the connection is fetched closes it first; a failed fetch just logs
	 * and returns. The VU code and a valid signing token are required before any request is
	 * touched.
	 */
	public void obradiZahtjeveJob() {
		try {
			getConnectionController().fetchConnection();
		} catch (CustomException e) {
			logger.error(e.getMessage());
			return;
		}
		
		final IntegerField sifVUZaUpit = ObradaZahtjevaSql.getSifVU(confProps.getProperty(GeneriranjeEPotvrda.CONFIG_ID));
		if (sifVUZaUpit.isNull()) {
			logger.error("Nije mogu\u0107e odrediti kojem VU pripada modul. Preska\u010de se obrada zahtjeva.");
			getConnectionController().closeConnection();
			return;
		}
		Pkcs12SignatureToken signingToken = null;
		try {
			signingToken = ISVUePecat.getSignatureToken(confProps.getProperty(GeneriranjeEPotvrda.CONFIG_PKCS12));
		} catch (CustomException e) {
			logger.error(e.getMessage() + ": " + e.getNextException() + ". Preska\u010de se obrada zahtjeva.");
			getConnectionController().closeConnection();
			return;
		}
		if (signingToken == null) {
			logger.error("Nije mogu\u0107e pro\u010ditati podatke iz .p12/.pfx datoteke. Preska\u010de se obrada zahtjeva.");
			getConnectionController().closeConnection();
			return;
		}
		// An unreadable keystore and an invalid certificate both skip the whole run instead of
		// producing unsigned documents.
		if (!ISVUePecat.isTokenValid(signingToken)) {
			logger.error("Certifikat vi\u0161e nije valjan. Preska\u010de se obrada zahtjeva.");
			getConnectionController().closeConnection();
			return;
		}

		brojRezervacijaZaObradu = maxBrojZahtjeva;
		
		/** Prvo obradi zahtjeve koji su već u obradi. */
		if (!obradiZahtjeve(sifVUZaUpit, signingToken)) {
			getConnectionController().closeConnection();
			return;
		}
		
		/** Postavi preostale zahtjeve u obradu. */
		if (!ObradaZahtjevaSql.postaviStatusUObraduZaZahtjev(sifVUZaUpit, brojRezervacijaZaObradu)) {
			getConnectionController().closeConnection();
			return;
		}
		
		/** Obradi zahtjeve. */
		obradiZahtjeve(sifVUZaUpit, signingToken);
		
		getConnectionController().closeConnection();
	}
	
	/**
	 * Certificate data is read from the token once per pass and put into every document. The
	 * wrapper fields are bound to the cursor columns in order, and each fetchNext refills them
	 * with the current row. Errors on a single row mark only that request as failed and the loop
	 * continues. Only a failure to open or iterate the cursor returns false.
	 */
	private boolean obradiZahtjeve(IntegerField sifVUZaUpit, Pkcs12SignatureToken signingToken) {
		final String izdavateljCertifikata = ISVUePecat.getIzdavateljCertifikata(signingToken);
		final String vlasnikCertifikata = ISVUePecat.getVlasnikCertifikata(signingToken);
		final String serijskiBroj = ISVUePecat.getSerijskiBroj(signingToken);
		final String algoritam = ISVUePecat.getAlgoritamPotpisa(signingToken);
		final String elPecat = ISVUePecat.getElPecat(signingToken);
		
		final IntegerField idZahtjev = new IntegerField();
		final CharField probnaPotvrda = new CharField();
		final CharField JMBAG = new CharField();
		final IntegerField sifVU = new IntegerField();
		final CharField paralelniStudij = new CharField();
		final IntegerField sifPotvrda = new IntegerField();
		final CharField oznJezik = new CharField();
		final CharField ispisNepolozPredmeta = new CharField();
		final CharField ispisPotvrdaBezPristojbe = new CharField();
		final CharField dopunskiTekst = new CharField();

		// dohvat zahtjeva u obradi
		String selectStatus2 = "EXECUTE PROCEDURE getZahtjeviUObradi(" + sifVUZaUpit.getIntValue() + ", " + brojRezervacijaZaObradu + ")";
		DbCursor dbc = new DbCursor();
		try {
			dbc.openAndRelease(selectStatus2, new WrapperField[] {idZahtjev, probnaPotvrda, JMBAG, sifVU,
					paralelniStudij, sifPotvrda, oznJezik, ispisNepolozPredmeta, ispisPotvrdaBezPristojbe, dopunskiTekst});
			
			while (dbc.fetchNext()) {
				// Guards against the procedure returning more rows than the remaining quota.
				if (brojRezervacijaZaObradu <= 0) break;
			
				try {
					final EPotvrda ePotvrda = EPotvrdaFactory.getEPotvrda(idZahtjev, probnaPotvrda, JMBAG, sifVU,
							paralelniStudij, sifPotvrda, oznJezik, ispisNepolozPredmeta, ispisPotvrdaBezPristojbe, dopunskiTekst,
							izdavateljCertifikata, vlasnikCertifikata, serijskiBroj, algoritam, elPecat);
					// Each document goes from XSL-FO to an in-memory PDF, is signed with the token
					// and is then stored with its document number and control number.
					final Document xslFo = ePotvrda.createFoXml();
					byte[] potvrda = ISVUePecat.potpisiDokument(fop25Services.createPDFInMemory(xslFo), signingToken);
					
					// evidentiranje potvrde
					ObradaZahtjevaSql.evidentirajPotvrdu(idZahtjev, ePotvrda.getBrojDokumenta(),
							ePotvrda.getKontrolniBroj(), potvrda);
				} catch (SQLException e) {
					final String errorText = "Gre\u0161ka prilikom dohvata podataka za zahtjev " + idZahtjev.getIntValue()
						+ ". " + DbManager.interpret(e) + ": " + e.getMessage();
					logger.error(errorText);
					// postavljanje statusa greske
					ObradaZahtjevaSql.postaviStatusGreskaZaZahtjev(idZahtjev, errorText);
				} catch (CustomException e) {
					final String errorText = "Gre\u0161ka prilikom obrade zahtjeva " + idZahtjev.getIntValue()
						+ ". " + e.getMessage() + ": " + e.getNextException();
					logger.error(errorText);
					// postavljanje statusa greske
					ObradaZahtjevaSql.postaviStatusGreskaZaZahtjev(idZahtjev, errorText);
				} catch (MultiLangXMLException e) {
					final String errorText = "Gre\u0161ka prilikom obrade zahtjeva " + idZahtjev.getIntValue()
						+ ": " + getMultiLangXMLExceptionUnknownNames(e);
					logger.error(errorText);
					// postavljanje statusa greske
					ObradaZahtjevaSql.postaviStatusGreskaZaZahtjev(idZahtjev, errorText);
				} finally {
					// Runs for both successful and failed rows, so failures also count against the
					// quota: three rows in the first pass leave 97 of 100.
					brojRezervacijaZaObradu--;
				}
			}
			
			return true;
		} catch (SQLException e) {
			logger.error("Gre\u0161ka prilikom dohvata zahtjeva: " + DbManager.interpret(e));
			return false;
		}
	}
	
	/**
	 * The unknown names are transformed by an XSL sheet into an HTML file with a fixed temp name,
	 * read back as windows-1250 and reduced to plain text with Jsoup. Any transform or read
	 * failure returns an empty string, so the error text then ends with just ": ".
	 */
	private String getMultiLangXMLExceptionUnknownNames(MultiLangXMLException e) {
		String message = "";
		final String htmlFile = PropertyManager.getTempPath("potvrdaLangErr.html");
		try {
			XML2HTMLConverter.transform(e.getUnknownNames(),
					ResourceManager.getDefaultXSLTStream("katalog/missingLangData.xsl"), htmlFile);
			final Path fileName = Path.of(htmlFile);
			final String html = Files.readString(fileName, Charset.forName("windows-1250"));
			message = Jsoup.parse(html).text();
		} catch (TransformerException | IOException e1) { /** NOP */}
		return message;
	}
	
}
