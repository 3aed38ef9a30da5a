/*
 * Immutable pair of an activation's receipt data and its sequence counter; toString prints both
 * after the class name.
 */
package app.config;

/**
 * Result of an activation: the print data and the activation sequence counter.
 * 
 */
public class ActivationInfo {
	
  private final Receipt printData;
  private final int actSeqCounter;
	
  public ActivationInfo(Receipt printData, int sequenceCounter) {
    this.printData = printData;
    this.actSeqCounter = sequenceCounter;
  }

  public Receipt getPrintData() {
    return printData;
  }

  @Override
  public String toString() {
    StringBuilder str = new StringBuilder();

    // getCanonicalName is taken from the runtime class, so a subclass prints its own name here.
    str.append( this.getClass().getCanonicalName() )
      .append("(")
      .append("printData=" + printData )
      .append(" actSeqCounter=" + actSeqCounter )
      .append(")");

    return str.toString();
  }
}
