/*
 * Checked exception carrying a numeric code and a text; its message is always the code, a space
 * and the text, e.g. 500 and "fail" give "500 fail".
 */
package cn.gd.seismology.liss.box;

class CommandException extends Exception {

    private int code;
    private String text;

    public CommandException(int code, String text) {
        super(code + " " + text);
        this.code = code;
        this.text = text;
    }

    public int getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    public String getMessage() {
        return code + " " + text;
    }
}
