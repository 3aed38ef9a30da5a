package app.config;

	/**
	 * Only talteza has a getter. hardware and payment are reachable only through toString.
	 */
	public class TerminalMessage {
		
		    private final HardwareInfo hardware; 

		    private final PaymentInfo payment;
			
			private final TerminalConfiguration talteza;
			
		    public TerminalMessage(HardwareInfo hardware, PaymentInfo payment, TerminalConfiguration talteza) {
		        super();
		        this.hardware = hardware;
		        
		        this.payment = payment;
				
				this.talteza = talteza;
		    }
		    
		    /**
		     * @return the talteza
		     */
		    public TerminalConfiguration getTalteza() {
		        return this.talteza;
		    }

			public String toString() {
				return getClass().getCanonicalName() + "(hardware=" + hardware + " payment=" + payment
						+ " talteza=" + talteza + ")";
			}

		}
