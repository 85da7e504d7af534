package hr.fer.zpm.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Mapa koja čuva redoslijed umetanja; vrijednosti se čitaju po ključu i po indeksu.
 */
public class ArrayMap extends LinkedHashMap<Object, Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * Each call copies all values, so the cost is linear. An index out of range throws
	 * IndexOutOfBoundsException.
	 */
	public Object get(int index) {
		return new ArrayList<Object>(values()).get(index);
	}
}
