/*
 * Maps 'A' to an AsciiRepresentation and 'I' to an ImageRepresentation, both created once when the
 * class loads and shared by all callers. Any other character, including lowercase, gets null.
 */
package cn.gd.seismology.liss.server;

public abstract class RepresentationFactory {
  public static final String cvsid = "$Id: RepresentationFactory.java,v 1.4 2002/12/11 14:55:40 hwh Exp $";
  private static Representation asciiRepresentation = 
	new AsciiRepresentation();
  private static Representation imageRepresentation = 
	new ImageRepresentation();

  private RepresentationFactory() {
  }

  public static Representation getRepresentation(char type) {
    switch(type) {
      case 'A': return asciiRepresentation;
      case 'I': return imageRepresentation;
      default:  return null;
    }
  }
}
