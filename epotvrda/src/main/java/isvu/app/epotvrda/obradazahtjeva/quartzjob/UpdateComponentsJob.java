package isvu.app.epotvrda.obradazahtjeva.quartzjob;

import isvu.app.epotvrda.obradazahtjeva.GeneriranjeEPotvrda;
import isvu.app.epotvrda.util.UpdateComponents;

import org.apache.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerKey;

/**
 * Quartz never runs two instances of this job at once, so only one pause/resume pair on the
 * request-processing trigger is active at a time.
 */
@DisallowConcurrentExecution
public class UpdateComponentsJob implements Job{
	private static Logger logger = Logger.getLogger(UpdateComponentsJob.class);
	public final static String JOB_UPDATE_COMPONENTS = "JOB_UPDATE_COMPONENTS";

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		// The job data map must hold a GeneriranjeEPotvrda under JOB_UPDATE_COMPONENTS; a missing
		// entry only fails later, when the update is called.
		GeneriranjeEPotvrda generiranjeEPotvrda = (GeneriranjeEPotvrda) context.getJobDetail().getJobDataMap().get(JOB_UPDATE_COMPONENTS);					
		Scheduler scheduler = context.getScheduler();
		TriggerKey obradaZahtjevaTriggerKey = TriggerKey
				.triggerKey("obradaZahtjevaTriggerName", "groupObradaZahtjeva");
		
		try {
			// Pauziramo trigger obrade zahtjeva
			scheduler.pauseTrigger(obradaZahtjevaTriggerKey);
		
			// Koliko najviše minuta čeka da se posao obrade zahtjeva završi
			int maxCekanjeNaPosaoObradeZahtjevaInMin = 10;
			int cekaoMin = 0;
			// Čeka ako ima aktivnog posla obrade zahtjeva
			while (scheduler.getCurrentlyExecutingJobs().size() > 1 && cekaoMin < maxCekanjeNaPosaoObradeZahtjevaInMin) {
				try {
					// Pokušaj čekati 1 minutu da se završi posao obrade zahtjeva
					Thread.sleep(1000 * 60);
					cekaoMin++;
				} catch (InterruptedException e) {
					// An interrupt still counts as a minute, so the loop always ends after at most
					// 10 passes.
					cekaoMin++;
				}
			}
			
			// Checked again after the wait; if another job is still running, the update is skipped
			// for this run.
			if (scheduler.getCurrentlyExecutingJobs().size() > 1) {
				// Ukoliko se posao obrade zahtjeva predugo odgađa nastavi s radom quartz servisa (u finally)
				logger.warn("Ažuriranje komponenti se odgađa zbog aktivnog posla obrade zahtjeva.");
			} else {
				logger.info("Ažuriranje komponenti prema rasporedu...");				
				UpdateComponents.updateComponentsJob(generiranjeEPotvrda.getConnectionController());
			}
		} catch (SchedulerException e) {								
			logger.error("Greška prilikom ažuriranja komponenti prema rasporedu: " + e.getMessage());				
		} finally {
			// Nastavi s radom quartz servisa i kad ažuriranje ne uspije
			try {
				// Runs even if the update throws, so the trigger is never left paused.
				scheduler.resumeTrigger(obradaZahtjevaTriggerKey);
			} catch (SchedulerException e) {
				logger.error("Greška prilikom ažuriranja komponenti prema rasporedu: " + e.getMessage());
			}
		}				
				
	}
	
}
