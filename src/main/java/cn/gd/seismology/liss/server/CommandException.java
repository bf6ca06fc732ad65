/*
 * Checked exception holding a numeric reply code and its text; the message is always the code, a
 * space and the text, so code 500 with text x gives "500 x".
 */
package cn.gd.seismology.liss.server;

/** This class throws uppon error
 */
public class CommandException extends Exception{
	public static final String cvsid="$Id: CommandException.java,v 1.5 2003/07/10 12:00:13 devuser Exp $";

	private int code=-1;
	private String text="";

	public CommandException(int code,String text){
		super(code+" "+text);
		this.code=code;
		this.text=text;
	}
	public int getCode() {
		return code;
	}
	public String getText() {
		return text;
	}
	public String getMessage(){
		return code+" "+text;
	}
}
