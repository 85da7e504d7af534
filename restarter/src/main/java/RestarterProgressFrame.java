/*
 * Small progress window for the Restarter. Callers move the bar with setValueProgressBar, change
 * the caption above it with setTitleOfBorder, and close the window with ugasi.
 */
import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.TitledBorder;

/**
 * Mali prozor s trakom napretka (0-100) Restartera.
 */
public class RestarterProgressFrame extends JFrame
{
    /**
     * The bar's model keeps values within 0 to 100.
     */
    private final JProgressBar progressBar = new JProgressBar(0, 100);
    private final TitledBorder border = new TitledBorder("Brisanje suvišnih datoteka...");
    private final JPanel panel = new JPanel(new BorderLayout());

    public RestarterProgressFrame(String title)
    {
        super(title);
        progressBar.setStringPainted(true);
        panel.setBorder(border);
        panel.add(progressBar);
        add(panel);
        setSize(360, 90);
        setLocationRelativeTo(null);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    public void setValueProgressBar(int value)
    {
        progressBar.setValue(value);
    }

    public void setTitleOfBorder(String title)
    {
        border.setTitle(title);
        // Changing a TitledBorder's title does not redraw the panel, so repaint is called
        // explicitly.
        panel.repaint();
    }

    public void ugasi()
    {
        dispose();
    }
}
