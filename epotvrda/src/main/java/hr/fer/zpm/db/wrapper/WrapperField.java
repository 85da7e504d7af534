package hr.fer.zpm.db.wrapper;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Polje koje svoju vrijednost čita iz stupca ResultSet-a.
 */
public abstract class WrapperField {

	/**
	 * Set by read through DbCursor or DbStatement, or by a subclass setter.
	 */
	protected Object value;

	/** Vrijednost stupca col retka na kojem stoji rs. */
	abstract Object read(ResultSet rs, int col) throws SQLException;

	public boolean isNull() {
		return value == null;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * This is toString of the value, for example Integer 5 gives "5".
	 */
	public String getString() {
		return value == null ? null : value.toString();
	}

	/** Vrijednost kao SQL literal: 'tekst' s udvostručenim navodnicima, ili NULL. */
	public String getQuotedFormatted() {
		// Example: it's gives 'it''s'.
		return value == null ? "NULL" : "'" + getString().replace("'", "''") + "'";
	}
}
