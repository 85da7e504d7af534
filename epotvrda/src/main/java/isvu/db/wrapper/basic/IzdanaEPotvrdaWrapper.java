/*
 * Inserts one row into izdanaEPotvrda from four public typed fields. When recording is enabled, it
 * also stores the static author name and the current time.
 */
package isvu.db.wrapper.basic;

import hr.fer.zpm.db.util.DbManager;
import hr.fer.zpm.db.wrapper.BlobField;
import hr.fer.zpm.db.wrapper.CharField;
import hr.fer.zpm.db.wrapper.IntegerField;
import hr.fer.zpm.db.wrapper.WrapperField;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Redak tablice izdanaEPotvrda.
 */
public class IzdanaEPotvrdaWrapper {

	/** Ime koje se evidentira kao autor zapisa. */
	private static String dbModel;

	public IntegerField idZahtjev = new IntegerField();
	public CharField brojDokumenta = new CharField();
	public CharField kontrolniBroj = new CharField();
	public BlobField dokumentEPotvrda = new BlobField();

	private boolean modRecording;

	public static void setDbModel(String model) {
		dbModel = model;
	}

	/** Kad je uključeno, insert() evidentira i autora (dbModel) i vrijeme zapisa. */
	public void setModRecording(boolean modRecording) {
		this.modRecording = modRecording;
	}

	public void insert() throws SQLException {
		// Recording adds two columns and two placeholders, six in all.
		final String sql = "INSERT INTO izdanaEPotvrda (idZahtjev, brojDokumenta, kontrolniBroj, dokumentEPotvrda"
				+ (modRecording ? ", modKorisnik, modVrijeme) VALUES (?, ?, ?, ?, ?, ?)" : ") VALUES (?, ?, ?, ?)");
		// This order must match placeholders 1 to 4 in the SQL above.
		final WrapperField[] polja = { idZahtjev, brojDokumenta, kontrolniBroj, dokumentEPotvrda };
		try (PreparedStatement ps = DbManager.getDefaultConnection().prepareStatement(sql)) {
			for (int i = 0; i < polja.length; i++) {
				ps.setObject(i + 1, polja[i].getValue());
			}
			if (modRecording) {
				// The static name is shared by all instances and is null if setDbModel was never
				// called.
				ps.setString(5, dbModel);
				ps.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
			}
			ps.executeUpdate();
		}
	}
}
