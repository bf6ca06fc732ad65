/*
 * Command-line tool that reads host, port, user, password and reboot options, logs in to a server
 * through LissClient, and asks it to shut down or reboot. Options override the field defaults in
 * the order given. If no password option was given, an AWT window asks for one, and its OK button
 * stores the text and runs the same shutdown() path. A failed connection, login or command is
 * printed and the program still exits with status 0.
 */
package cn.gd.seismology.liss.server.shell;

import cn.gd.seismology.liss.client.LissClient;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class Shutdown {
    public final static String cvsid = "$Id: Shutdown.java,v 1.4 2003/07/10 12:00:11 devuser Exp $";
    String host = "localhost";
    int port = 5000;
    String user = "root";
    /**
     * Null means no -P or --Passwd option was seen; ui() uses this to decide whether to open the
     * password window.
     */
    String password = null;
    boolean reboot = false;

    public void ui(String[] args) throws Exception {
        // The last argument of each LongOpt is the code getopt returns for that long option, so
        // each switch case pairs codes 0 to 5 with the matching short letter.
        LongOpt[] longopts = new LongOpt[6];
        longopts[0] = new LongOpt("help", LongOpt.NO_ARGUMENT, null, 0);
        longopts[1] = new LongOpt("host", LongOpt.REQUIRED_ARGUMENT, null, 1);
        longopts[2] = new LongOpt("port", LongOpt.REQUIRED_ARGUMENT, null, 2);
        longopts[3] = new LongOpt("user", LongOpt.REQUIRED_ARGUMENT, null, 3);
        longopts[4] = new LongOpt("Passwd", LongOpt.REQUIRED_ARGUMENT, null, 4);
        longopts[5] = new LongOpt("reboot", LongOpt.NO_ARGUMENT, null, 5);

        // In the short option string a letter followed by ':' takes an argument. getopt also
        // returns '?' for an unknown option, so a bad option prints usage and exits with status 2,
        // like -?.
        Getopt g = new Getopt("Shutdown", args, "?h:p:u:P:r", longopts);

        int c;
        while ( (c = g.getopt()) != -1) {
            switch (c) {
                case 0:
                case '?':
                    usage();
                    System.exit(2);
                    break;
                case 1:
                case 'h':
                    host = g.getOptarg();
                    break;
                case 2:
                case 'p':
                    try {
                    	// For example, "-p abc" fails to parse and the program exits with status
                    	// -1 before connecting.
                    	port = Integer.parseInt(g.getOptarg());
                    } catch (NumberFormatException nfEx) {
                    	System.err.println("port option must be Integer");
                        System.exit(-1);
                    }
                    break;
                case 3:
                case 'u':
                    user = g.getOptarg();
                    break;
                case 4:
                case 'P':
                	password = g.getOptarg();
                	break;
                case 5:
                case 'r':
                	reboot = true;
                	break;
            }
        }

        if (password == null) {
        	// ui() returns right after showing the window. The shutdown then runs on the AWT event
        	// thread when OK is pressed, and the open window keeps the program running until then.
        	PasswordFrame pwf = new PasswordFrame(this, "Need Password...");
        	pwf.pack();
        	pwf.setVisible(true);
        }
        else {
        	this.shutdown();
        }

        return;
    }

    void shutdown() {

        // Connect to the LissServer
    	try {
	        LissClient lc = new LissClient(this.host, this.port);
	        // Login comes before the reboot or shutdown call, using the password from the options
	        // or the window.
	        lc.login(this.user, this.password);
	
	        if (reboot) {
	        	lc.reboot();
	        }
	        else {
	        	lc.shutdown();
	        }
    	}
    	catch(Exception ex) {
    		ex.printStackTrace();
    	}
        // The exit runs whether or not an Exception was caught, which also closes a password
        // window that may still exist.
        System.exit(0);
    }


    static void usage() {
        System.out.println("Usage: java cn.gd.seismology.liss.server.shell.Shutdown [args]");
        System.out.println();
        System.err.println("command are:");
        System.out.println("  -?, --help                   ---- help messages");
        System.out.println("  -h, --host hostName          ---- NetSeis/IP Host Name");
        System.out.println("  -p, --port socketPort        ---- NetSeis/IP Socket Port");
        System.out.println("  -u, --user userName          ---- User Name");
        System.out.println("  -P, --Passwd password        ---- login password.");
        System.out.println("  -r, --reboot reboot          ---- reboot NetSeis/IP Server.");
        System.err.println();

    }


    static class PasswordFrame extends Frame {
    	final Shutdown shutdown;
    	PasswordFrame(final Shutdown shutdown, String title) {
    		super(title);
    		this.shutdown = shutdown;

    		this.setLayout(new FlowLayout());

    		add(new Label("Please password:"));

    		final TextField tf = new TextField(16);
    		tf.setEchoChar('*');
    		add(tf);
    		Button okBtn = new Button("OK");
    		okBtn.addActionListener(
    				new ActionListener() {
    			public void actionPerformed(ActionEvent e) {
    				// An empty field gives an empty string, not null, so the login is still tried.
    				shutdown.password = tf.getText();
    				PasswordFrame.this.setVisible(false);
    				shutdown.shutdown();
    			}
    		});
    		add(okBtn);
    	}
    }


    public static void main(String[] args) {
        Shutdown shut = new Shutdown();

    	try {
    		shut.ui(args);
    	}
    	catch(Exception ex) {
    		ex.printStackTrace();
    	}
    }

}
