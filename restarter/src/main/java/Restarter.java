/*
 * Restarts an application in place: after a wait, it runs a platform stop script, deletes the
 * files listed one per line in to_be_deleted.txt, copies everything from ./temp over the working
 * directory, empties ./temp, then launches a run script. main picks the Windows or Linux commands
 * from os.name, then writes a three-byte marker file in the system temp directory. It waits 2.5 s
 * if that write succeeded or 15 s if not, then passes the commands to one of two routines that
 * share the same step order, one of them showing a progress frame. All paths are relative, so the
 * working directory must be the application folder, and every path ends the JVM with
 * System.exit(0).
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Restarter
{
    private static final String OS_WIN        = "Windows";
    private static final String OS_LINUX      = "Linux";
    /**
     * Windows copy and del are cmd built-ins, so they run through cmd /c; the Linux forms go
     * through sh -c so the shell expands the glob and the redirections.
     */
    private static final String[] copy_win    = new String[] {"cmd", "/c", "copy", "/y", ".\\temp\\*.*", "."};
    private static final String[] del_win     = new String[] {"cmd", "/c", "del", "/q", ".\\temp\\*.*"};
    private static final String[] copy_linux  = new String[] {"sh", "-c", "cp ./temp/* . >/dev/null 2>/dev/null"};
    private static final String[] del_linux   = new String[] {"sh", "-c", "rm ./temp/* >/dev/null 2>/dev/null"};

    public static void main(String[] args)
     {
        try
        {
            int mode = 1; //1-sa guijem, 0-bez guja
            // Only a single argument equal to -noGui selects the headless path; any other argument
            // list keeps the GUI.
            if (args.length == 1 && args[0].equals("-noGui")) mode = 0;
            String tmpd = System.getProperty("java.io.tmpdir") + System.getProperty("file.separator") + "x_x_x";
            String os = System.getProperty("os.name");
            String[] copy = null;
            String[] del = null;
            String stop = "";
            String run = "";
            // Matching is by prefix, so an os.name such as "Windows 10" selects the Windows
            // command set.
            if (os.startsWith(OS_WIN))
            {
                copy = copy_win;
                del = del_win;
                stop = "stop.bat";
                run = "run.bat";
            }
            else if (os.startsWith(OS_LINUX))
            {
                copy = copy_linux;
                del = del_linux;
                stop = "./stop.sh";
                run = "./run.sh";
            }
            int timeToWait = 2500; //2.5 sekunde
            // The marker lands in x_x_x under the system temp directory, and its result only
            // chooses the wait: true keeps 2500 ms, while a failed write gives 15000 ms.
            boolean ok = Restarter.writeToFile(tmpd, new byte[] { 0x01, 0x02, 0x03 });
            if (!ok) timeToWait = 15000; //15 sekundi
            Thread.sleep(timeToWait); //cekamo da se glavna aplikacija ugasi
            if (mode == 1)
                restarterWithGui(stop, run, copy, del);
            else
                 restarterNoGui(stop, run, copy, del);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        System.exit(0);
    }
    
    /**
     * Follows the same step order as restarterWithGui's headless twin while driving the progress
     * frame, first with a per-file percentage during deletion and then with 0, 50 and 100 around
     * the copy and delete commands; it ends the JVM instead of returning.
     */
    private static void restarterWithGui(String stop, String run, String[] copy, String[] del)
    {
        try
        {
            //najpre uklanjamo suvisne fajlove
            long k = 0, i = 0;
            RestarterProgressFrame pf = new RestarterProgressFrame("Restarter");
            pf.setVisible(true);        
            BufferedReader reader = null;
            String line;
            if (new File(stop).exists())
            {
                // exec does not wait for the stop script, so it runs at the same time as the
                // deletions below.
                Runtime.getRuntime().exec(stop); // gasimo aplikaciju
            }
            File toBeDeletedFile = new File("to_be_deleted.txt");
            if (toBeDeletedFile.exists())
            {
                // The line count is taken first so each deleted entry can report a share of the
                // list; with 4 lines the third entry gives 3/4*100 = 75.
                k = Files.lines(Paths.get(toBeDeletedFile.getAbsolutePath())).count();
                // An empty list file is left in place, because its removal happens only inside
                // this check.
                if (k > 0)
                {
                    reader = new BufferedReader(new FileReader(toBeDeletedFile));
                    while ((line = reader.readLine()) != null)
                    {
                        // Each entry is resolved against the working directory, and the result of
                        // delete is not checked, so a missing file still advances the count.
                        new File(".", line).delete();
                        i++;
                        //drugi progress indikator
                        float f = (float)i / k * 100f;
                        pf.setValueProgressBar(Math.round(f));
                    }
                    reader.close();
                    //uklanjamo i fajl
                    toBeDeletedFile.delete();
                }
            }
            //optimisticno pretpostavljamo da se desilo : na ovom mestu nema exceptiona
            pf.setValueProgressBar(0);
            pf.setTitleOfBorder("Kopiranje i brisanje temp direktorija...");
            Runtime rt = Runtime.getRuntime();
            Process p = rt.exec(copy);
            //sacekajmo da se ovo zavrsi pre pocetka brisanja
            p.waitFor();
            //progress na pola
            pf.setValueProgressBar(50);
            // This step clears ./temp only after waitFor has confirmed the copy out of it
            // finished.
            p = rt.exec(del);
            p.waitFor();
            //optimisticno pretpostavljamo uspesno brisanje
            pf.setValueProgressBar(100);
            pf.setTitleOfBorder("Pokretanje aplikacije...");
            Thread.sleep(2000); //2 sekunde na paneju da budem bas siguran
            // The run script is started without waiting for it.
            Runtime.getRuntime().exec(run);
            pf.ugasi(); //10 sekundi nakon pokretanja
            // Keeps this process alive for ten seconds after the launch, before System.exit ends
            // it.
            Thread.sleep(10_000);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        System.exit(0);  
    }
    
    /**
     * Runs the same sequence as restarterWithGui, with no window and no progress updates.
     */
    private static void restarterNoGui(String stop, String run, String[] copy, String[] del)
    {
        try
        {
            //najpre uklanjamo suvisne fajlove
            long k = 0, i = 0;
                    
            BufferedReader reader = null;
            String line;
            if (new File(stop).exists())
            {
                Runtime.getRuntime().exec(stop); // gasimo aplikaciju
            }
            File toBeDeletedFile = new File("to_be_deleted.txt");
            if (toBeDeletedFile.exists())
            {
                k = Files.lines(Paths.get(toBeDeletedFile.getAbsolutePath())).count();
                if (k > 0)
                {
                    reader = new BufferedReader(new FileReader(toBeDeletedFile));
                    while ((line = reader.readLine()) != null)
                    {
                        new File(".", line).delete();
                        i++;
                    }
                    reader.close();
                    //uklanjamo i fajl
                    toBeDeletedFile.delete();
                }
            }
            //optimisticno pretpostavljamo da se desilo : na ovom mestu nema exceptiona
            
            Runtime rt = Runtime.getRuntime();
            Process p = rt.exec(copy);
            //sacekajmo da se ovo zavrsi pre pocetka brisanja
            p.waitFor();
            
            p = rt.exec(del);
            p.waitFor();
            //optimisticno pretpostavljamo uspesno brisanje
            
            Thread.sleep(2000); //2 sekunde na paneju da budem bas siguran
            Runtime.getRuntime().exec(run);
            Thread.sleep(10_000);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        System.exit(0);  
    }
    
    /**
     * Creates or truncates fileName and writes all bytes. A FileNotFoundException or IOException
     * is swallowed and yields false, so callers learn only whether the write succeeded.
     */
    public static boolean writeToFile(String fileName, byte[] data)
    {
        try
        {
            FileOutputStream o = new FileOutputStream(fileName);
            o.write(data);
            o.close(); 
            return true;
        }
        catch (FileNotFoundException e) {}
        catch (IOException e) {}
        return false;
    }
}
