/*
 * Quartz job that hands each scheduled run to the GeneriranjeEPotvrda instance stored in its job
 * data map, which processes the pending requests.
 */
package isvu.app.epotvrda.obradazahtjeva.quartzjob;

import isvu.app.epotvrda.obradazahtjeva.GeneriranjeEPotvrda;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

@DisallowConcurrentExecution
public class ObradaZahtjevaJob implements Job{
	
	public final static String JOB_OBRADA_ZAHTJEVA = "JOB_OBRADA_ZAHTJEVA";

	public void execute(JobExecutionContext context) throws JobExecutionException {
		// The map entry must be set when the job is registered, because a missing entry makes this
		// call fail with a NullPointerException.
		GeneriranjeEPotvrda generiranjeEPotvrda = (GeneriranjeEPotvrda) context.getJobDetail().getJobDataMap().get(JOB_OBRADA_ZAHTJEVA);		
		generiranjeEPotvrda.obradiZahtjeveJob();		
	}
	
}
