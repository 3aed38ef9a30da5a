package app.config;

import app.model.AddressMode;
import app.model.PrintMode;
import app.model.ReceiptRecipient;
import app.model.ReceiptSuppression;
import app.model.SoftwareComponent;
import app.model.TransactionKind;
import app.receipt.ReceiptFormatter;
import app.receipt.ReceiptPrinter;
import app.terminal.MultiTerminal;
import app.terminal.TerminalEventDispatcher;
import app.terminal.TimTerminalConnection;

import com.six.timapi.TimException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A payment terminal: provides listener registration, transaction support,
 * associated user data and access to the terminal settings.
 */
public class Terminal {

	/**
   * Root package of the library. A class's logger is named after the terminal's logger and the
   * rest of its package name, e.g. ".state" for app.state.
   */
	public static final String PACKAGE_NAME = "app";

	/**
	 * The fully qualified class name, for logging.
	 */
	private static final String CLASS_NAME = Terminal.class.getCanonicalName();

	/**
	 * Filled by loadBuildInfo on first use and shared by every instance.
	 */
	private static Properties buildInfo = null;

	/**
	 * Backend for this terminal instance, chosen in the constructor from the
	 * given settings.
	 */
	private final TerminalEventDispatcher backend;

	/**
	 * Serial number of this terminal. Default is "0".
	 */
	private String serialNumber = "0";

	/**
	 * Sequence number of this terminal. Default is 0.
	 */
	private int sequenceNumber = 0;

	/**
	 * The list of device information objects for this terminal.
	 */
	private List deviceInfos = new ArrayList();

	/**
	 * The list of receipt print settings.
	 */
	private List merchantConfigs = new ArrayList();

	/**
	 * The list of pending messages.
	 */
	private List pendingMessages = new ArrayList();

	/**
	 * Map to store user data associated with this Terminal instance.
	 */
	private Map attributes = new HashMap();

	/**
	 * Receipt formatter of this terminal.
	 */
	private ReceiptFormatter environment = new ReceiptPrinter();

	/**
	 * Flag to prevent usage of the terminal instance after dispose call.
	 */
	private boolean disposed = false;
	private PrintResult lastResult;

	/**
	 * Set of terminal settings.
	 */
	private final TerminalConfig2 config;

	private TransactionData transactionData;

	private Logger logger = null;

	/**
	 * Creates a new Terminal object with the given configuration.
	 * 
	 * @param settings
	 *          settings the connection and logging settings (must contain the
	 *          connection mode and according identification e.g. Terminal ID
	 *          in case of a broadcast connection mode)
	 * @throws IllegalArgumentException
	 *           if the settings are invalid
	 */
	public Terminal(TerminalConfig settings) {
		// Must run first: logger stays null until initLogging assigns it, and every later step
		// logs through it.
		initLogging(settings);
		logger.entering(CLASS_NAME, "<constructor>", settings);
		logger.info("TimApiBuildInfo: Version='"+ loadBuildInfo().getProperty("buildVersion") 
				+ "' Date='"+ loadBuildInfo().getProperty("buildDate") +"'");
		logger.info("JavaInfo: version='"+ System.getProperty("java.version") 
				+"' vm.name='"+System.getProperty("java.vm.name")
				+"' vm.version='"+System.getProperty("java.vm.version")
				+"' runtime.name='"+System.getProperty("java.runtime.name")
				+"' runtime.version='"+System.getProperty("java.runtime.version")+"'");
		logger.info("settings=" + settings);

		// Settings are checked only after logging is set up, so rejected settings are still
		// written to the log. Broadcast mode needs a terminal ID and fixed-IP mode needs an IP
		// string.
		if (settings.getConnectionMode() == AddressMode.BROADCAST && settings.getTerminalId().isEmpty()) {
			throw new IllegalArgumentException("Terminal ID can not be empty if broadcast connection mode is used");
		}
		if (settings.getConnectionMode() == AddressMode.ON_FIX_IP && settings.getConnectionIPString().isEmpty()) {
			throw new IllegalArgumentException("Connection IP can not be empty if IP connection mode is used");
		}
		this.config = new TerminalConfig2(settings);
		this.transactionData = new TransactionData();

		// initDevices reads getVersion, which loads the build info if it is not already cached.
		initDevices();
		initAccounts();

		// use the multi terminal backend if all Saferpay settings are present
		if(settings.getSaferpayTerminalId() != null && settings.getSaferpayCredentials() != null && settings.getSaferpayCustomerId() != null) {
			backend = new MultiTerminal(this);
		} else {
			backend = new TimTerminalConnection(this);
		}

		logger.exiting(CLASS_NAME, "<constructor>");
	}

	/**
	 * Loads only once. An IOException while reading leaves both buildVersion and buildDate set to
	 * "?".
	 */
	private static Properties loadBuildInfo() {
    if (buildInfo == null) {
    	buildInfo = new Properties();
      try {
      	buildInfo.load(Terminal.class.getResourceAsStream("/resources/buildInfo.properties"));
      } catch (IOException e) {
      	buildInfo.setProperty("buildVersion",  "?");
      	buildInfo.setProperty("buildDate",  "?");
      }
    }
    return buildInfo;
  }

  /**
   * Obtain the version number of this implementation of TIM API.
   * @return version number
   */
  public static final String getVersion() {
    return loadBuildInfo().getProperty("buildVersion");
  }
  
	/**
	 * Clearing first keeps repeated calls from duplicating entries. The list ends with exactly two
	 * entries: the API itself, and the operating system from os.name, os.version and os.arch.
	 */
	private void initDevices() {
		deviceInfos.clear();

		CardInfo2 cInfoPlugin = new CardInfo2();
		cInfoPlugin.setTrack(SoftwareComponent.EFT_API);
		cInfoPlugin.setPan("TIM API");
		cInfoPlugin.setCardholderName(getVersion()); 
		cInfoPlugin.setServiceCode("Java");
		cInfoPlugin.setExpiryDate("Example Vendor Ltd");
		deviceInfos.add(cInfoPlugin);

		CardInfo2 cInfoOs = new CardInfo2();
		cInfoOs.setTrack(SoftwareComponent.OS);
		cInfoOs.setPan(System.getProperty("os.name"));
		cInfoOs.setCardholderName(System.getProperty("os.version"));
		cInfoOs.setServiceCode(System.getProperty("os.arch"));
		deviceInfos.add(cInfoOs);
	}

	private void initLogging(TerminalConfig settings) {

		String logdirectory = settings.getLogDir();
		int filecount = settings.getLogRetainFileCount();

		// The identity hash in hex makes the name unique per instance, e.g.
		// app.config.Terminal@1b6d3586, so instances do not share handlers.
		logger = Logger.getLogger(String.format("%s@%x", getClass().getName(), this.hashCode())); // one logger per instance
    logger.setLevel(Level.INFO);
		// An empty log directory or a file count of 0 disables file logging. The logger still
		// exists at INFO level.
		if (logdirectory.isEmpty() || filecount == 0) {
			// no log files
		} else {
			// create file logger
			try {
				String startMessage = "TimApiBuildInfo: Version='"+ loadBuildInfo().getProperty("buildVersion") 
					+ "' Date='"+ loadBuildInfo().getProperty("buildDate") +"'"
					+ "\nJavaInfo: version='"+ System.getProperty("java.version") 
					+"' vm.name='"+System.getProperty("java.vm.name")
					+"' vm.version='"+System.getProperty("java.vm.version")
					+"' runtime.name='"+System.getProperty("java.runtime.name")
					+"' runtime.version='"+System.getProperty("java.runtime.version")+"'"
					+ "\nsettings=" + settings;
				
				// remove existing handlers
        while (logger.getHandlers().length > 0) {
          logger.removeHandler(logger.getHandlers()[0]);
        }
        
				String logprefix = "TimApi-";
				switch (settings.getConnectionMode()) {
				case BROADCAST:
					logprefix = "TimApi-" + settings.getTerminalId() + "-";
					break;
				case ON_FIX_IP:
					// Non-alphanumerics become underscores to give a file-name-safe prefix, e.g.
					// term-01.local gives "TimApi-term_01_local-".
					logprefix = "TimApi-" + (settings.getConnectionIPString().replaceAll("[^a-zA-Z0-9]","_")) + "-";
					break;
				default:
					break;
				}
				FileRotationHandler rfohandler = new FileRotationHandler(logdirectory, logprefix, null);
				rfohandler.setRetainFileCount(filecount);
				rfohandler.setMaxEntries(settings.getLogFileCountPerArchive());
				rfohandler.setRetainArchiveCount(settings.getLogRetainArchiveCount());
				rfohandler.setStartMessage(startMessage);
				logger.addHandler(rfohandler);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		
	}


	/**
	 * Clears first, then adds one merchant and one cardholder job, both in normal mode with no
	 * suppressions.
	 */
	private void initAccounts() {

		merchantConfigs.clear();

		// Settings for merchant receipt
		merchantConfigs.add(new PrintJob(ReceiptRecipient.MERCHANT, PrintMode.NORMAL, 40, EnumSet.noneOf(ReceiptSuppression.class)));

		// Settings for cardholder receipt
		merchantConfigs.add(new PrintJob(ReceiptRecipient.CARDHOLDER, PrintMode.NORMAL, 40, EnumSet.noneOf(ReceiptSuppression.class)));

	}

	/**
	 * Registers a terminal listener with this terminal. Registered listeners are
	 * notified about events generated by this terminal.
	 * 
	 * @param listener
	 *          a terminal listener
	 */
	public void addListener(TerminalListener listener) {
	  // Accessors and operations throw IllegalStateException once the instance is disposed;
	  // getLoggerName does not check.
	  if (disposed) {
	    throw new IllegalStateException("Terminal instance has been disposed");
	  }
		logger.entering(CLASS_NAME, "addListener", listener);
		logger.info("listener=" + listener);
		backend.addListener(listener);
		logger.exiting(CLASS_NAME, "addListener");
	}

	/**
	 * Requests the balance from the terminal.
	 * 
	 * @return the balance result
	 * @throws TimException
	 *           in case of an error situation
	 */
	public PrintResult balance() throws TimException {
	  if (disposed) {
	    throw new IllegalStateException("Terminal instance has been disposed");
	  }
		logger.entering(CLASS_NAME, "balance");
		logger.info("called");
		PrintResult retVal = backend.fetchTerminalData();
		lastResult = retVal;
		logger.exiting(CLASS_NAME, "balance", retVal);
		return retVal;
	}

	/** The result of the last balance (end-of-day closing), null before the first. */
	public PrintResult getLastResult() {
		return lastResult;
	}

	/**
	 * Disconnects from this payment terminal.
	 * 
	 * @throws TimException
	 *           in case of an error situation
	 */
	public void disconnect() throws TimException {
	  if (disposed) {
	    throw new IllegalStateException("Terminal instance has been disposed");
	  }
		logger.entering(CLASS_NAME, "disconnect");
		logger.info("called");
		backend.reset();
		logger.exiting(CLASS_NAME, "disconnect");
	}

	/**
	 * Returns the current terminal status.
	 * 
	 * @return the terminal status
	 */
	public MessageBlock getStatus() {
	  if (disposed) {
	    throw new IllegalStateException("Terminal instance has been disposed");
	  }
		return backend.getConfigData();
	}

	/**
	 * Map of user properties assigned to this Terminal instance. The Map is
	 * initially empty.
	 * 
	 * @return the terminal properties
	 */
	public Map getProperties() {
	  if (disposed) {
	    throw new IllegalStateException("Terminal instance has been disposed");
	  }
		// The live map is returned, not a copy, so changes made by callers persist on this
		// instance.
		return attributes;
	}

	/**
	 * Detaches the handlers added in initLogging when the instance is collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		
		if(logger != null) {
			// cleanup logger handlers
			while (logger.getHandlers().length > 0) {
				logger.removeHandler(logger.getHandlers()[0]);
			}
		}
		super.finalize();
	}

	/**
	 * Retrieves the device infos of this Terminal instance: the API itself and
	 * the operating system.
	 * 
	 * @return the list of device info
	 */
	public List getDeviceInfos() {
    if (disposed) {
      throw new IllegalStateException("Terminal instance has been disposed");
    }
		// Returns the live list, so changes made by callers alter this instance's device infos.
		return deviceInfos;
	}

	/**
	 * Returns the terminal info.
	 * 
	 * @return the terminal info
	 */
	public TerminalMessage getTerminalInfo() {
	  if (disposed) {
	    throw new IllegalStateException("Terminal instance has been disposed");
	  }
		return backend.getFeatures();
	}

	/**
	 * Gets the terminal logger name.
	 * 
	 * @return terminal logger name
	 */
	public String getLoggerName() {
		return logger.getName();
	}

	/**
	 * Returns the pending messages.
	 *
	 * @return list of pending messages
	 */
	public List getPendingMessages() {
	  if (disposed) {
	    throw new IllegalStateException("Terminal instance has been disposed");
	  }
		return pendingMessages;
	}

	/**
	 * Gets the serial number of this Terminal.
	 * 
	 * @return terminal serial number
	 */
	public String getSerialNumber() {
	  if (disposed) {
	    throw new IllegalStateException("Terminal instance has been disposed");
	  }
		return serialNumber;
	}

	/**
	 * Gets the receipt print settings.
	 * 
	 * @return list of print jobs
	 */
	public List getMerchantConfigs() {
	  if (disposed) {
	    throw new IllegalStateException("Terminal instance has been disposed");
	  }
		return merchantConfigs;
	}

	/**
	 * Gets the receipt formatter associated with the payment terminal.
	 * 
	 * @return the receipt formatter
	 */
	public ReceiptFormatter getEnvironment() {
	  if (disposed) {
	    throw new IllegalStateException("Terminal instance has been disposed");
	  }
		return environment;
	}

	/**
	 * Returns the terminal settings.
	 * 
	 * @return the terminal settings
	 */
	public TerminalConfig2 getConfig() {
	  if (disposed) {
	    throw new IllegalStateException("Terminal instance has been disposed");
	  }
		return config;
	}

	/**
	 * Returns the connection info of the terminal.
	 * 
	 * @return connection info
	 */
	public PaymentStatus getConnectionInfo() {
	  if (disposed) {
	    throw new IllegalStateException("Terminal instance has been disposed");
	  }
		return backend.getTerminalStatus();
	}

	public TransactionData getTransactionData() {
	  if (disposed) {
	    throw new IllegalStateException("Terminal instance has been disposed");
	  }
		return transactionData;
	}

	public int getSequenceNumber() {
	  if (disposed) {
	    throw new IllegalStateException("Terminal instance has been disposed");
	  }
		return sequenceNumber;
	}

	@Override
	public String toString() {
	  // Even toString throws after dispose, so logging a disposed instance fails.
	  if (disposed) {
	    throw new IllegalStateException("Terminal instance has been disposed");
	  }
		// just make myself unique
		return "Terminal[" + this.hashCode() + "]";
	}

	/**
	 * Removes a given terminal listener object from this terminal instance.
	 * 
	 * @param listener
	 *          terminal listener
	 */
	public void removeListener(TerminalListener listener) {
	  if (disposed) {
	    throw new IllegalStateException("Terminal instance has been disposed");
	  }
		logger.entering(CLASS_NAME, "removeListener", listener);
		logger.info("listener=" + listener);
		backend.removeListener(listener);
		logger.exiting(CLASS_NAME, "removeListener");
	}

	public void setTransactionData(TransactionData transactionData) {
	  if (disposed) {
	    throw new IllegalStateException("Terminal instance has been disposed");
	  }
		logger.entering(CLASS_NAME, "setTransactionData", transactionData);
		logger.info("transactionData=" + transactionData);
		this.transactionData = transactionData;
		logger.exiting(CLASS_NAME, "setTransactionData");
	}

	/**
	 * Starts an asynchronous transaction of the given type and amount.
	 *
	 * @param type
	 *          the transaction type
	 * @param amount
	 *          the amount
	 * @throws TimException
	 *           in case of an error situation
	 */
	public void startTransactionAsync(TransactionKind type, Money amount) throws TimException {
	  if (disposed) {
	    throw new IllegalStateException("Terminal instance has been disposed");
	  }
	  logger.entering(CLASS_NAME, "transactionAsync", new Object[] { type, amount });
		logger.info("called: type="+type+" amount="+amount);
		backend.startSession(type, amount);
		logger.exiting(CLASS_NAME, "transactionAsync");
	}
}
