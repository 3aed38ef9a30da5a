/*
 * Lists six function groups, each carrying the fixed protocol label given to its constructor.
 */
package app.codes;

/**
 * Function groups with their protocol labels.
 */
public enum FunctionGroup {

	STATUS ("Status"),
	ADMIN ("Admin"),
	FIN_TRANSACTION ("FinTransaction"),
	NON_FIN_TRANSACTION ("NonFinTransaction"),
	DIALOG ("Dialog"),
	REMOTE ("Remote");

	public final String label;

    private FunctionGroup(String label) {
        this.label = label;
    }

}
