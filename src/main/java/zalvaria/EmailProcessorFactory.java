/*
 * Holds only the processType value that marks a Graph processor.
 */
package zalvaria;

public class EmailProcessorFactory {

    /**
     * processType of a Microsoft Graph processor. Other processors keep the default 0.
     */
    public static final int GRAPH = 1;
}
