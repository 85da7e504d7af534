/*
 * Static helpers that run stored procedures and inserts for request processing. They resolve the
 * institution code for a module ID, save an issued certificate, and move requests into processing
 * or error status. SQL errors are caught and logged rather than thrown, and a failed certificate
 * save marks its request as errored through the same class.
 */
package isvu.app.epotvrda.obradazahtjeva.sql;

import hr.fer.zpm.db.util.DbManager;
import hr.fer.zpm.db.wrapper.CharField;
import hr.fer.zpm.db.wrapper.DbStatement;
import hr.fer.zpm.db.wrapper.IntegerField;
import hr.fer.zpm.db.wrapper.WrapperField;

import isvu.db.wrapper.basic.IzdanaEPotvrdaWrapper;

import java.sql.SQLException;

import org.apache.log4j.Logger;

public class ObradaZahtjevaSql {
	private static Logger logger = Logger.getLogger(ObradaZahtjevaSql.class);
	
	public static IntegerField getSifVU(String IDmodulEPotvrda) {
		// A null or blank ID logs an error and returns null. A database failure instead still
		// returns the unfilled IntegerField, so callers must handle both outcomes.
		if (IDmodulEPotvrda == null || IDmodulEPotvrda.isBlank()) {
			logger.error("Nije definiran ID modula.");
			return null;
		}
		// Single quotes are doubled so the ID stays a single SQL string literal; for example, O'X
		// becomes O''X.
		String dohvatFakultetaProc = "EXECUTE PROCEDURE getSifVUZaIDmodulEPotvrda('"
				+ IDmodulEPotvrda.replace("'", "''") + "')";
		IntegerField sifVUIntegerField = new IntegerField();
		try {
			DbStatement.executeSelectIntoAndRelease(dohvatFakultetaProc, new WrapperField[] {sifVUIntegerField});
		} catch (SQLException e) {
			logger.error("Greška prilikom povezivanja modula " + IDmodulEPotvrda + " sa sustavom:"
					+ DbManager.interpret(e));
		}
		return sifVUIntegerField;
	}
	
	public static void evidentirajPotvrdu(IntegerField idZahtjev, CharField brojDokumenta, CharField kontrolniBroj, byte[] potvrda) {
		IzdanaEPotvrdaWrapper izdanaEPotvrdaWrapper = new IzdanaEPotvrdaWrapper();
		izdanaEPotvrdaWrapper.setModRecording(true);
		
		izdanaEPotvrdaWrapper.idZahtjev.setValue(idZahtjev.getIntValue());
		izdanaEPotvrdaWrapper.brojDokumenta.setValue(brojDokumenta.getString());
		izdanaEPotvrdaWrapper.kontrolniBroj.setValue(kontrolniBroj.getString());
		izdanaEPotvrdaWrapper.dokumentEPotvrda.setValue(potvrda);
		
		try {
			izdanaEPotvrdaWrapper.insert();
		} catch (SQLException e) {
			String errorText = "Greška prilikom zapisivanja potvrde " + idZahtjev.getIntValue() + " u bazu: "
					+ DbManager.interpret(e);
			logger.error(errorText);
			// A failed insert is not rethrown; instead the request's status becomes error, with
			// the interpreted message.
			postaviStatusGreskaZaZahtjev(idZahtjev, errorText);
		}
	}
	
	public static boolean postaviStatusUObraduZaZahtjev(IntegerField sifVU, int brojZahtjeva) {
		try {
			// A count of zero or less skips the database call and returns false, the same result
			// as a failed update.
			if(brojZahtjeva <= 0) {
				return false;
			}
			// Postavljanje ZahtjevEPotvrda.status u status za obradu zahtjeva u bazi za zadani broj zahtjeva
			DbStatement.executeUpdateAndRelease("EXECUTE PROCEDURE postaviStatusUObraduZaZahtjev("
					+ sifVU.getIntValue() + ", " + brojZahtjeva + ")");
			return true;
		} catch (SQLException e) {
			logger.error("Greška prilikom postavljanja statusa zahtjeva za obradu: "
					+ DbManager.interpret(e));
			return false;
		}
	}
	

	/**
	 * Sets one request to error status with the message. A null message is concatenated as the
	 * text null inside the quotes.
	 */
	public static void postaviStatusGreskaZaZahtjev(IntegerField idZahtjev, String errorText) {
		try {
			// Postavljanje ZahtjevEPotvrda.status zahtjev u status statusGreska u bazi za
			// predani zahtjev; navodnici u tekstu greške se udvostručuju
			String escapedErrorText = errorText == null ? null : errorText.replace("'", "''");
			DbStatement.executeUpdateAndRelease("EXECUTE PROCEDURE postaviStatusGreskaZaZahtjev("
					+ idZahtjev.getIntValue() + ", '" + escapedErrorText + "')");
		} catch (SQLException e) {
			logger.error("Greška prilikom postavljanja statusa zahtjeva " + idZahtjev.getIntValue() + ": "
					+ DbManager.interpret(e));
		}
	}
}
