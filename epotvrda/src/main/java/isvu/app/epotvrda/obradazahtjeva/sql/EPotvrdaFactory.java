/*
 * Builds an EPotvrda for one request from two database reads. A SELECT fetches the student's birth
 * data and the issuing institution's country and postal code, and a stored procedure then fetches
 * enrolment data in the requested language. The results land in wrapper fields, which are passed
 * to the EPotvrda constructor along with the caller's request fields and certificate strings.
 */
package isvu.app.epotvrda.obradazahtjeva.sql;

import hr.fer.zpm.common.CustomException;
import hr.fer.zpm.db.wrapper.CharField;
import hr.fer.zpm.db.wrapper.DateField;
import hr.fer.zpm.db.wrapper.DbStatement;
import hr.fer.zpm.db.wrapper.IntegerField;
import hr.fer.zpm.db.wrapper.WrapperField;

import isvu.db.wrapper.stud.UpisniPodaciWrapper;
import isvu.util.potvrda.EPotvrda;

import java.sql.SQLException;

import org.apache.log4j.Logger;

public class EPotvrdaFactory {

	private static Logger logger = Logger.getLogger(EPotvrdaFactory.class);
	
	public static EPotvrda getEPotvrda(IntegerField idZahtjev, CharField probnaPotvrda, CharField JMBAG, IntegerField sifVU,
			CharField paralelniStudij, IntegerField sifPotvrda, CharField oznJezik, CharField ispisNepolozPredmeta, 
			CharField ispisPotvrdaBezPristojbe, CharField dopunskiTekst, String izdavateljCertifikata, String vlasnikCertifikata, 
			String serijskiBroj, String algoritam, String elPecat) throws SQLException, CustomException {
		
		// These start empty and are filled by the first query, in the same order as the wLoc
		// array.
		DateField datRodStud = new DateField();
		CharField oznDrzavaRodStud = new CharField();
		CharField postOznRodStud = new CharField();
		CharField oznDrzavaIzdavanja = new CharField();
		CharField postOznIzdavanja = new CharField();

		UpisniPodaciWrapper upisniPodaci = new UpisniPodaciWrapper();
		// The procedure fills these eight enrolment fields in column order, but only the study
		// mode and starting academic year are passed on to EPotvrda.
		WrapperField[] wfields = { upisniPodaci.oznNacIzvStudij, upisniPodaci.akGodinaOd, upisniPodaci.akGodinaDo, 
				upisniPodaci.nastGodina, upisniPodaci.ukupnoElUstNast, upisniPodaci.nazElUstNastUk,
				upisniPodaci.upisanElUstNast, upisniPodaci.nazElUstNastUpisan};


		// Dohvati podatke o rođenju studenta
		String query = "SELECT stud.datRodj, stud.oznDrzavaRodj, stud.postOznRodj, orgJed.oznDrzava, orgJed.postOzn "
				+ " FROM studVU, stud, orgJed "
				+ " WHERE studVU.JMBAG=" + JMBAG.getQuotedFormatted() 
				+ "    AND studVU.sifVU=" + sifVU.getQuotedFormatted() 
				+ "    AND studVU.sifVU=orgJed.sifOrgJed"
				+ "    AND studVU.JMBAG=stud.JMBAG" 
				;

		WrapperField[] wLoc = { datRodStud, oznDrzavaRodStud, postOznRodStud, oznDrzavaIzdavanja, postOznIzdavanja };

		// The selected columns are copied into wLoc by position, so the SELECT list and the array
		// must stay in the same order.
		DbStatement.executeSelectIntoAndRelease(query, wLoc);

		// sifVU goes in unquoted as a number, while the character arguments are quoted.
		query = "EXECUTE PROCEDURE getUpisniPodaciNaJeziku ( " + JMBAG.getQuotedFormatted() + ", "
				+ sifVU.getString() + ", " + paralelniStudij.getQuotedFormatted() + ", "
				+ oznJezik.getQuotedFormatted() + ")";

		DbStatement.executeSelectIntoAndRelease(query, wfields);

		return new EPotvrda(idZahtjev, JMBAG, sifVU, paralelniStudij, sifPotvrda, oznJezik, ispisNepolozPredmeta, 
				ispisPotvrdaBezPristojbe, dopunskiTekst, datRodStud, oznDrzavaRodStud, postOznRodStud, 
				oznDrzavaIzdavanja, postOznIzdavanja, upisniPodaci.oznNacIzvStudij, upisniPodaci.akGodinaOd, 
				probnaPotvrda, izdavateljCertifikata, vlasnikCertifikata, serijskiBroj, algoritam, elPecat);
		
	}
	
}
