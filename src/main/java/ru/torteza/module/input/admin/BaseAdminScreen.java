/*
 * Builds the service-menu screen from one AdminPanel and turns its button clicks into calls on
 * registered AdminListener objects. The constructor attaches a single shared LocalActionListener
 * to every button on the sub-panels. That listener finds which button fired and calls the matching
 * callback on each listener in the set. The money collection table uses its own mouse listener,
 * which records the clicked record in selectedMoneyCollection and turns the print button on or
 * off; the print callback later receives that record. init must run before the tables are filled,
 * because it supplies the locale and the column headers that the table models are built with.
 */
package ru.torteza.module.input.admin;

import i18n.B;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import ru.torteza.gui.useraction.UserAction;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.module.input.admin.panels.CashPanel;
import ru.torteza.module.input.admin.panels.CoffeMachinePanel;
import ru.torteza.module.input.admin.panels.CollectionPanel;
import ru.torteza.module.input.admin.panels.KkmOnlinePanel;
import ru.torteza.module.input.admin.panels.KkmPanel;
import ru.torteza.module.input.admin.panels.MainPanel;
import ru.torteza.module.input.admin.panels.PaymentsPanel;
import ru.torteza.module.input.admin.panels.StatesPanel;

public class BaseAdminScreen implements AdminScreen{

	private AdminPanel panel = new AdminPanel();
	/**
	 * A HashSet, so adding the same listener twice registers it once, and the order in which
	 * listeners are called is not defined.
	 */
	private Set<AdminListener> listeners = new HashSet<AdminListener>();
	
	private MoneyCollectionModel collectionModel;
	/**
	 * Set only by a click on a table row, and cleared by a click outside the rows or by
	 * setMoneyCollections; it is the value passed to onPrintMoneyCollections.
	 */
	private MoneyCollection selectedMoneyCollection;
	private MainPanel mainPanel;
	private KkmPanel kkmPanel;
	private KkmOnlinePanel kkmOnlinePanel;
	private CollectionPanel collectionPanel;
    private PaymentsPanel paymentsPanel;
	private StatesPanel statesPanel;
    private CashPanel cashPanel;
	private CoffeMachinePanel coffeMachinePanel;
	private Locale locale;
	//labels for table
	private String number;
	/**
	 * These header texts stay null until init runs, and setMoneyCollections reads them each time
	 * it builds a new table model.
	 */
	private String date;
    private String sum;

    /**
     * Tested in setPaymentsCollection to choose between building a new table model and updating
     * the existing one.
     */
    private PaymentsCollectionModel paymentsModel;

	/**
	 * The sub-panels come from the panel field, which exists before the body runs, so the buttons
	 * can be wired here; the screen can still be built and wired before any locale is known.
	 */
	public BaseAdminScreen()
	{
		ActionListener actionListener = new LocalActionListener();

		mainPanel = panel.getMainPanel();
		mainPanel.getCashMoneyCollection().addActionListener(actionListener);
		mainPanel.getCoinMoneyCollection().addActionListener(actionListener);
		mainPanel.getCoinMoneyCollectionNominal().addActionListener(actionListener);
		mainPanel.getCheckBalance().addActionListener(actionListener);
		mainPanel.getCloseSoftware().addActionListener(actionListener);
		mainPanel.getMinimizeSoftware().addActionListener(actionListener);
		mainPanel.getPoweroffTerminal().addActionListener(actionListener);
		mainPanel.getRebootTerminal().addActionListener(actionListener);
		mainPanel.getRestartSoftware().addActionListener(actionListener);
		mainPanel.getStartConfig().addActionListener(actionListener);
		mainPanel.getTestNetwork().addActionListener(actionListener);
		mainPanel.getTestPrinter().addActionListener(actionListener);
		mainPanel.getCloseServiceMenu().addActionListener(actionListener);
		mainPanel.getUpdateButton().addActionListener(actionListener);
		mainPanel.getLocalUpdateButton().addActionListener(actionListener);
		mainPanel.getCalibrateButton().addActionListener(actionListener);
		mainPanel.getControlPanelButton().addActionListener(actionListener);
		mainPanel.getCoinHopperButton().addActionListener(actionListener);
		mainPanel.getFlowDownHopperButton().addActionListener(actionListener);
		mainPanel.getDispenserCollectionButton().addActionListener(actionListener);
		mainPanel.getStartCMSetupButton().addActionListener(actionListener);
		mainPanel.getStartGSM().addActionListener(actionListener);
		mainPanel.getUnloadPaymentsButton().addActionListener(actionListener);
		mainPanel.getzReportService().addActionListener(actionListener);
		
		coffeMachinePanel = panel.getCoffeePanel();
		coffeMachinePanel.getPrintCoffeeFullness().addActionListener(actionListener);
		coffeMachinePanel.getUpdateCoffeeFullness().addActionListener(actionListener);
		coffeMachinePanel.getMakeCoffeeDrink().addActionListener(actionListener);
		coffeMachinePanel.getCloseServiceMenu().addActionListener(actionListener);

		kkmPanel = panel.getKkmPanel();
		kkmPanel.getxReport().addActionListener(actionListener);
		kkmPanel.getzReport().addActionListener(actionListener);
		kkmPanel.getzReportMem().addActionListener(actionListener);
		kkmPanel.getReportByRangeButton().addActionListener(actionListener);
		kkmPanel.getCloseServiceMenu().addActionListener(actionListener);
		kkmPanel.getTestFiscalServer().addActionListener(actionListener);
		
		kkmOnlinePanel = panel.getKkmOnlinePanel();
		kkmOnlinePanel.getxReport().addActionListener(actionListener);
		kkmOnlinePanel.getzReport().addActionListener(actionListener);
		kkmOnlinePanel.getzReportCopy().addActionListener(actionListener);
		kkmOnlinePanel.getCloseServiceMenu().addActionListener(actionListener);
		kkmOnlinePanel.getTestFiscalServer().addActionListener(actionListener);
		
		collectionPanel = panel.getCollectionPanel();
		collectionPanel.getRequestMoneyCollections().addActionListener(actionListener);
		collectionPanel.getPrintMoneyCollection().addActionListener(actionListener);
		// The collection table gets a mouse listener rather than the action listener, because
		// selecting a row has to record which money collection was picked.
		collectionPanel.getMoneyCollectionTable().addMouseListener(new
				MoneyCollectionTableMouseListener(collectionPanel.getMoneyCollectionTable()));
		collectionPanel.getCloseServiceMenu().addActionListener(actionListener);
        paymentsPanel = panel.getPaymentsPanel();
        paymentsPanel.getCloseServiceMenu().addActionListener(actionListener);
		statesPanel = panel.getStatesPanel();
		statesPanel.getRefreshNetworkInfoButton().addActionListener(actionListener);
		statesPanel.getRefreshModemSignalButton().addActionListener(actionListener);
		statesPanel.getCloseServiceMenu().addActionListener(actionListener);
        cashPanel = panel.getCashPanel();
        cashPanel.getCashMoneyCollection().addActionListener(actionListener);
        cashPanel.getCoinMoneyCollection().addActionListener(actionListener);
        cashPanel.getCloseServiceMenu().addActionListener(actionListener);
    }
	
	/**
	 * Stores the locale for setPaymentsCollection, reads the three collection table headers, then
	 * rebuilds the collection table with no data so it shows the new headers.
	 */
	public void init(Locale locale) {
		this.locale = locale;
		panel.init(locale);
		//labels for table
		number = B.get("AdminPanel.collectionPanel.table.number",locale);
		date = B.get("AdminPanel.collectionPanel.table.date",locale);
		sum = B.get("AdminPanel.collectionPanel.table.sum",locale);		
		setMoneyCollections(null);
	}

	/**
	 * A null listener is ignored, so the dispatch loops never meet a null element.
	 */
	public void addListener(AdminListener listener) {
		if(listener != null) {
			listeners.add(listener);
		}
	}

	public void afterShow() {
	}

	public void afterHide() {
	}

	public JPanel getPanel() {
		return panel;
	}

	/**
	 * Gives the same object as getPanel, but typed as AdminPanel rather than JPanel.
	 */
	public AdminPanel getAdminPanel() {
		return panel;
	}

	/**
	 * Each call replaces the whole table model instead of changing the old one.
	 */
	public void setMoneyCollections(MoneyCollection[] moneyCollections) {
		collectionModel = new MoneyCollectionModel(moneyCollections, number, date, sum);
		collectionPanel.getMoneyCollectionTable().setModel(collectionModel);
		// The old selection refers to rows of the replaced model, so print is turned off and the
		// selection is dropped until the user clicks a row again.
		collectionPanel.getPrintMoneyCollection().setEnabled(false);
		selectedMoneyCollection = null;
	}
	
	/**
	 * Synchronized, so two callers cannot run the null check and the model setup at the same time.
	 */
	public synchronized void setPaymentsCollection(PaymentsCollectionRecord[] records) {
        // On this branch, five header texts are read for the locale stored by init, and a new
        // model holding the records is set on the operations table.
        if(paymentsModel == null) {
            String number = B.get("AdminPanel.paymentsPanel.table.number", locale);
            String type = B.get("AdminPanel.paymentsPanel.table.type", locale);
            String id = B.get("AdminPanel.paymentsPanel.table.id", locale);
            String date = B.get("AdminPanel.paymentsPanel.table.date", locale);
            String sum = B.get("AdminPanel.paymentsPanel.table.sum", locale);
            PaymentsCollectionModel paymentsCollectionModel = new PaymentsCollectionModel(records, number, type, id, date, sum);
            paymentsPanel.getOperationsTable().setModel(paymentsCollectionModel);
        } else {
            paymentsModel.updateRecords(records);
        }
	}
	
	/**
	 * One instance serves every wired button. It compares the event source by reference with each
	 * panel's getter, and only the first branch that matches runs. A source that matches no branch
	 * causes only the UserAction update.
	 */
	private class LocalActionListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			// Called first for every click, whichever button fired it, before any callback runs.
			UserAction.getInstance().update();
			// Every sub-panel has its own close button, and each of them leads to the same
			// onExitConfigurator callback. The X report, Z report, cash and coin collection, and
			// fiscal server test buttons are likewise duplicated across panels.
			if(e.getSource() == mainPanel.getCloseServiceMenu() ||
					e.getSource() == kkmPanel.getCloseServiceMenu() ||
					e.getSource() == kkmOnlinePanel.getCloseServiceMenu() ||
					e.getSource() == collectionPanel.getCloseServiceMenu() ||
					e.getSource() == statesPanel.getCloseServiceMenu() ||
					e.getSource() == cashPanel.getCloseServiceMenu() ||
					e.getSource() == coffeMachinePanel.getCloseServiceMenu() ||
					e.getSource() == paymentsPanel.getCloseServiceMenu()) {
				for(AdminListener l : listeners) {
					l.onExitConfigurator();
				}
			} else if(e.getSource() == kkmPanel.getxReport() ||
					e.getSource() == kkmOnlinePanel.getxReport()) {
				for(AdminListener l : listeners) {
					l.onReportX();
				}
			} else if(e.getSource() == kkmPanel.getzReport() ||
					e.getSource() == kkmOnlinePanel.getzReport()) {
				for(AdminListener l : listeners) {
					l.onReportZ();
				}
			} else if(e.getSource() == kkmPanel.getzReportMem()) {
				for(AdminListener l : listeners) {
					l.onReportZMem();
				}
			} else if(e.getSource() == kkmOnlinePanel.getzReportCopy()) {
				for(AdminListener l : listeners) {
					// The copy count is read from the panel again for each listener, so every
					// listener gets the value the panel shows at click time.
					l.onReportZCopy(kkmOnlinePanel.getZrepCount());
				}
			} else if(e.getSource() == mainPanel.getzReportService()) {
				for(AdminListener l : listeners) {
					l.onReportZService();
				}
			} else if(e.getSource() == mainPanel.getCashMoneyCollection() ||
					e.getSource() == cashPanel.getCashMoneyCollection()) {
				for(AdminListener l : listeners) {
					l.onCashMoneyCollection();
				}
			} else if(e.getSource() == mainPanel.getCoinMoneyCollection() ||
					e.getSource() == cashPanel.getCoinMoneyCollection()) {
                for(AdminListener l : listeners) {
                    l.onCoinMoneyCollection();
                }
            } else if (e.getSource() == mainPanel.getCoinMoneyCollectionNominal()) {
				for(AdminListener l : listeners) {
					l.onCoinMoneyCollectionNominal();
				}
			} else if(e.getSource() == mainPanel.getFlowDownHopperButton()) {
				for(AdminListener l : listeners) {
					l.onFlowDownCoinMoneyCollection();
				}
			} else if(e.getSource() == mainPanel.getDispenserCollectionButton()) {
				for(AdminListener l : listeners) {
					l.onDispenserMoneyCollection();
				}
			} else if(e.getSource() == mainPanel.getStartCMSetupButton()) {
				for(AdminListener l : listeners) {
					l.onStartCMSetup();
				}
			} else if(e.getSource() == mainPanel.getCloseSoftware()) {
				for(AdminListener l : listeners) {
					l.onCloseSoftware();
				}
			} else if(e.getSource() == mainPanel.getCheckBalance()) {
				for(AdminListener l : listeners) {
					l.onCheckDealerBalance();
				}
			} else if(e.getSource() == mainPanel.getMinimizeSoftware()) {
				for(AdminListener l : listeners) {
					l.onMinimizeSoftware();
				}
			} else if(e.getSource() == mainPanel.getPoweroffTerminal()) {
				for(AdminListener l : listeners) {
					l.onPowerOffTerminal();
				}
			} else if(e.getSource() == mainPanel.getRebootTerminal()) {
				for(AdminListener l : listeners) {
					l.onRebootTerminal();
				}
			} else if(e.getSource() == mainPanel.getRestartSoftware()) {
				for(AdminListener l : listeners) {
					l.onRestartSoftware();
				}
			} else if(e.getSource() == mainPanel.getStartConfig()) {
				for(AdminListener l : listeners) {
					l.onStartConfig();
				}
			} else if(e.getSource() == mainPanel.getStartGSM()) {
				for(AdminListener l : listeners) {
					l.onStartGSM();
				}
			} else if(e.getSource() == mainPanel.getTestNetwork()) {
				for(AdminListener l : listeners) {
					l.onTestNetwork();
				}
			} else if(e.getSource() == mainPanel.getTestPrinter()) {
				for(AdminListener l : listeners) {
					l.onTestPrinter();
				}
			} else if(e.getSource() == mainPanel.getUpdateButton()) {
				for(AdminListener l : listeners) {
					l.onNetworkUpdate();
				}
			} else if(e.getSource() == mainPanel.getLocalUpdateButton()) {
				for(AdminListener l : listeners) {
					l.onLocalUpdate();
				}
			} else if(e.getSource() == mainPanel.getCalibrateButton()) {
				for(AdminListener l : listeners) {
					l.onCalibrate();
				}
			} else if(e.getSource() == mainPanel.getUnloadPaymentsButton()) {
				for(AdminListener l : listeners) {
					l.onUnloadPayments();
				}
			} else if(e.getSource() == collectionPanel.getRequestMoneyCollections()) {
				for(AdminListener l : listeners) {
					l.onRequestMoneyCollections();
				}
			} else if(e.getSource() == collectionPanel.getPrintMoneyCollection()) {
				for(AdminListener l : listeners) {
					// Passes the record chosen by the last click on a table row; the button is
					// enabled only after such a click.
					l.onPrintMoneyCollections(selectedMoneyCollection);
				}
			} else if(e.getSource() == statesPanel.getRefreshNetworkInfoButton()) {
				for(AdminListener l : listeners) {
					l.onRefreshNetworkInfo();
				}
			} else if(e.getSource() == statesPanel.getRefreshModemSignalButton()) {
				for(AdminListener l : listeners) {
					l.onSignalModemUpdate();
				}
			} else if(e.getSource() == kkmPanel.getReportByRangeButton()) {
				for(AdminListener l : listeners) {
					// The two dates and the detail flag are read from the KKM panel widgets when
					// the button is clicked.
					l.onReportByRange(kkmPanel.getBeginDatePicker().getDate(), kkmPanel.getEndDatePicker().getDate(),
							kkmPanel.getDetailCheckBox().isSelected());
				}
			} else if(e.getSource() == mainPanel.getControlPanelButton()) {
				for(AdminListener l : listeners) {
					l.onOpenControlPanel();
				}
			} else if(e.getSource() == mainPanel.getCoinHopperButton()) {
				for(AdminListener l : listeners) {
					l.onFillCoinHopper();
				}
			} else if(e.getSource() == kkmPanel.getTestFiscalServer()
					|| e.getSource() == kkmOnlinePanel.getTestFiscalServer()) {
				for(AdminListener l : listeners) {
					l.onTestFiscalClient();
				}
			} else if(e.getSource() == coffeMachinePanel.getPrintCoffeeFullness()) {
				for(AdminListener l : listeners) {
					l.onPrintCoffeeFullness();
				}
			} else if(e.getSource() == coffeMachinePanel.getUpdateCoffeeFullness()) {
				for(AdminListener l : listeners) {
					l.onUpdateCoffeeFullness();
				}
			} else if(e.getSource() == coffeMachinePanel.getMakeCoffeeDrink()) {
				for(AdminListener l : listeners) {
					l.onMakeCoffeeDrink();
				}
			}
		}
		
	}
	
	/**
	 * Holds the table it was built for and casts that table's model to MoneyCollectionModel, which
	 * setMoneyCollections always installs.
	 */
	private class MoneyCollectionTableMouseListener extends MouseAdapter {

		private JTable table;
		
		public MoneyCollectionTableMouseListener(JTable table) {
			this.table = table;
		}
		
		@Override
		public void mouseClicked(MouseEvent e) {
			// Only single clicks are handled. During a double click, the second event has a count
			// of 2 and is skipped.
			if (e.getClickCount() == 1) {
		        // rowAtPoint returns -1 for a click below the last row, which takes the else
		        // branch.
		        int row = table.rowAtPoint(e.getPoint());
		        if(row >= 0) {
		        	ListSelectionModel model = table.getSelectionModel();
		        	// The row is selected by hand so the highlight matches the record stored
		        	// below.
		        	model.setSelectionInterval( row, row );

		        	MoneyCollectionModel moneyCollectionModel = (MoneyCollectionModel) table.getModel();
		        	// The view row is used as the index into the model's array, for example a
		        	// click on the third row picks element 2. This agrees only while the table
		        	// shows rows in model order.
		        	selectedMoneyCollection = moneyCollectionModel.getMoneyCollections()[row];
		        	collectionPanel.getPrintMoneyCollection().setEnabled(true);
		        }
		        else {
		        	// A click on empty table space clears the stored record and turns print off,
		        	// but it leaves the table's own selection highlight as it was.
		        	selectedMoneyCollection = null;
		        	collectionPanel.getPrintMoneyCollection().setEnabled(false);
		        }
		    }
		}
	}

}
