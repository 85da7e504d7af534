package isvu.app.epotvrda;

import hr.fer.zpm.app.standalone.LoggingContext;

import isvu.app.epotvrda.obradazahtjeva.GeneriranjeEPotvrda;

/**
 * Ova klasa pokreće modul GeneriranjeEPotvrda.
 * Stvara instancu klase GeneriranjeEPotvrda i poziva njenu metodu start().
 * 
 */
public class GeneriranjeEPotvrdaMain {
	
	public static void main(String[] args) {
		// Logging comes first so the constructor's configuration loading can log.
		LoggingContext.init();
		final GeneriranjeEPotvrda generiranjeEPotvrda = new GeneriranjeEPotvrda();
		generiranjeEPotvrda.start();
	}
	
	public static void stopApplication() {
		// This exit runs the shutdown hook, which stops the scheduler and releases the lock.
		System.exit(0);
	}
	
}
