/*
 * Public typed fields for a student's enrolment data, filled and read by callers. Integer fields
 * can be null when a column is NULL.
 */
package isvu.db.wrapper.stud;

import hr.fer.zpm.db.wrapper.CharField;
import hr.fer.zpm.db.wrapper.IntegerField;

/**
 * Upisni podaci studenta, redoslijedom stupaca procedure getUpisniPodaciNaJeziku.
 */
public class UpisniPodaciWrapper {

	public CharField oznNacIzvStudij = new CharField();
	public IntegerField akGodinaOd = new IntegerField();
	public IntegerField akGodinaDo = new IntegerField();
	public IntegerField nastGodina = new IntegerField();
	public IntegerField ukupnoElUstNast = new IntegerField();
	public CharField nazElUstNastUk = new CharField();
	public IntegerField upisanElUstNast = new IntegerField();
	public CharField nazElUstNastUpisan = new CharField();
}
