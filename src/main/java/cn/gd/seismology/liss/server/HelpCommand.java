/*
 * Serves help text for the server's text commands from a fixed table of name and syntax pairs. The
 * constructor copies the table into a static lookup keyed by command name, so getHelp finds
 * nothing until one instance exists. help lays the names out five per row.
 */
package cn.gd.seismology.liss.server;

import cn.gd.convert.cs_printf;

import java.util.Hashtable;

public class HelpCommand {
	public static final String cvsid="$Id: HelpCommand.java,v 1.6 2003/07/10 12:00:13 devuser Exp $";
	/**
     * All the help commands.<br>
     * lissHelp[*][0]: command name, lissHelp[*][1]: command help string<br>
     */
	private static String lissHelp[][]={
		{"USER"," USER<SP><userName><CRLF>"},
		{"PASS"," PASS<SP><password><CRLF>"},
		{"QUIT"," logout"},
		{"PORT"," PORT<SP>{RT | NRT}<SP><host-port><CRLF>"},
		{"PASV"," PASV<SP>{RT | NRT}<CRLF>"},
		{"ADDB"," ADDB<SP>stnCode<CRLF>"},
		{"DELB"," DELB<SP>stnCode<CRLF>"},
		{"SETS"," SETS<SP>stnCode<CRLF>"},
		{"GETS"," GETS<SP>stnCode<CRLF>"},
		{"SETR"," SETR<SP>stnCode<SP>chanCode<CRLF>"},
		{"GETR"," GETR<SP>stnCode<SP>chanCode<CRLF>"},
		{"CPAS"," CPAS<SP>user<SP>password<CRLF>"},
		{"ADDU"," ADDU<SP>user<SP>password<CRLF>"},
		{"DELU"," DELU<SP>user<CRLF>"},
		{"SHUT"," SHUT<CRLF>"},
		{"REBT"," REBT<CRLF>"},
		{"STOR"," STOR<SP>{APPEND}<SP>stn[…<SP>stn]<CRLF>"},
		{"RETR"," RETR<SP>{APPEND}{ALL|SEISMIC|STRONG}<SP>stn[…<SP>stn]<CRLF"},
		{"ABOR"," ABOR<CRLF>\r\n     Abort Real Time data Transmition"},

		{"GETB"," GETB<SP>stn1<SP>stn2<SP>...<SP>stnn<SP>yyyy-MM-dd<SP>HH:mm:ss.s<SP>second<CRLF> {NRT RT} "},
		{"SETB"," SETB<CRLF>"},

		{"RCVR"," RCVR<SP>{ LOC | KINETICS | INTENSITY | MONITOR}<CRLF>"},
		{"SNDR"," SNDR<SP>{ LOC | KINETICS | INTENSITY | MONITOR}<CRLF>"},


		{"GETI"," GETI<SP>stnCode<CRLF>\r\n     Get Buffer info"},
		{"GETL"," GETL<SP>stnCode>\r\n     Get lost buffer info"},

		{"SLST"," SLST<CRLF>\r\n     List all station code."},

		{"STAT"," STAT<SP>{ACTIVE | UPLOAD | LASTCOMMAND | THREAD | ALLTHREAD | POOL}<CRLF>"},
		{"NOOP"," NOOP<CRLF>"},
		{"HELP"," Print local help information"}};

	/**
	 * Fixed when the class loads; the table holds 29 entries.
	 */
	private static int cmdCount=lissHelp.length;

	/**
	 * Static and shared by every instance; each constructor puts the same pairs again, overwriting
	 * them with equal values.
	 */
	private static Hashtable cmdTbl=new Hashtable();

	public HelpCommand(){
		for(int i=0;i<cmdCount;i++)
			cmdTbl.put(lissHelp[i][0],lissHelp[i][1]);
	}

	public String getHelp(String cmd){
		// The name is upper-cased first, so "user" finds USER; a null argument throws
		// NullPointerException.
		String disc=(String) cmdTbl.get(cmd.toUpperCase());
		if(disc==null)
			return "    Ambiguous help command "+cmd+"\r\n";
		return "    "+disc+"\r\n";
	}
	/**
	 * One line per requested name, with unknown names reported inline; an empty array gives an
	 * empty string.
	 */
	public String getHelp(String[] cmds){
		StringBuffer sbuf=new StringBuffer();
		for(int i=0;i<cmds.length;i++)
			sbuf.append(getHelp(cmds[i]));
		return sbuf.substring(0);
	}

	public String help(){
		int c=5;
		// With 29 names: r is 5 full rows and L is 4 names on the last row. When the count is a
		// multiple of five, the last row holds only the indent.
		int r=cmdCount/c;
		int L=cmdCount%c;
		StringBuffer buf=new StringBuffer(60);
		cs_printf cp=new cs_printf(buf);
		for(int i=0;i<r;i++){
			cp.printf("    ");
			for(int j=0;j<c;j++)
				cp.printf("%-16s",lissHelp[i*c+j][0]);
			cp.printf("\r\n");
		}
		cp.printf("    ");
		for(int j=0;j<L;j++)
			cp.printf("%-16s",lissHelp[r*c+j][0]);
		cp.printf("\r\n");
		return buf.substring(0);
	}

}
