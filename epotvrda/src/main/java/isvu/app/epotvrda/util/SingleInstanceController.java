package isvu.app.epotvrda.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import org.apache.log4j.Logger;

//Klasa koja provjerava postoji li već aktivan servis
public class SingleInstanceController {
	
	private static Logger logger = Logger.getLogger(SingleInstanceController.class);
	
	//Imena datoteka za identifikaciju aktivnog servisa (pidFileName) i zaključavanja (lockFileName)
	private static final String pidFileName = "generiranjeEPotvrda.pid";
	private static final String lockFileName = "generiranjeEPotvrda.lock";
	
	private File pidFile;
	private File lockFile;
	private RandomAccessFile randomAccessFile;
	private FileLock fileLock;
	
	//dohvatit trenutačni pid
	private long pid = ProcessHandle.current().pid();
	
	public SingleInstanceController() {
	}
	
	
	//Pokušava zaključati lock datoteku i zapisati trenutačni pid; vraća false ako je servis već aktivan
	public  boolean tryToLock() {
		 
		try {
			
			//Lock datoteka
			lockFile = new File(lockFileName);
			randomAccessFile = new RandomAccessFile(lockFileName, "rw");
			// tryLock returns null while another process holds the lock, and then the method
			// returns false. The lock stays held as long as randomAccessFile is open, until
			// tryReleaseLock or process exit.
			fileLock = randomAccessFile.getChannel().tryLock();
			
			if(fileLock != null) {
				
				//Pid datoteka, ako je slucajno vec tu
				pidFile = new File(pidFileName);
				if (pidFile.exists()) {
					// Any old pid file is replaced, so it always holds this process's pid.
					pidFile.delete();
				}
				
				FileWriter myWriter = new FileWriter(pidFileName); 
				//zapisi trenutačni pid
			    myWriter.write(Long.toString(pid));
			    myWriter.close();
			    return true;
			}

		}
		catch(IOException e) {
			logger.error(e.getMessage());
			
		}
		return false;
	}
	
	/**
	 * Valid only after tryToLock returned true; before that, fileLock and pidFile are null.
	 */
	public boolean tryReleaseLock() {
		
		try {
			fileLock.release();
			randomAccessFile.close();
			
			lockFile.delete();
			pidFile.delete();
			return true;
		}
		catch(IOException e) {
			logger.error(e.getMessage());
		}
		return false;	
	}
	
	
}
