/*
 * Builds the administrator screen's Swing container: a scrollable tab pane above a status row with
 * a progress bar and a right-aligned homepage label, sized for an 800x480 area. The constructor
 * first creates these three widgets through initComponents and then creates the nine sub-panels,
 * which callers reach through the getters. A separate init(Locale) call, made after construction,
 * localizes the homepage label and passes the locale on to the sub-panels. Switching tabs
 * refreshes the shared UserAction singleton.
 */
package ru.torteza.module.input.admin;

import i18n.B;

import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.module.input.admin.panels.CashPanel;
import ru.torteza.module.input.admin.panels.CoffeMachinePanel;
import ru.torteza.module.input.admin.panels.CollectionPanel;
import ru.torteza.module.input.admin.panels.KkmOnlinePanel;
import ru.torteza.module.input.admin.panels.KkmPanel;
import ru.torteza.module.input.admin.panels.LogPanel;
import ru.torteza.module.input.admin.panels.MainPanel;
import ru.torteza.module.input.admin.panels.PaymentsPanel;
import ru.torteza.module.input.admin.panels.StatesPanel;

public class AdminPanel extends JPanel {

    /**
     * Marked transient so that, because JPanel is Serializable, serializing this panel skips the
     * sub-panels.
     */
    private final transient MainPanel mainPanel;
    private final transient KkmPanel kkmPanel;
    private final transient KkmOnlinePanel kkmOnlinePanel;
    private final transient CollectionPanel collectionPanel;
    private final transient PaymentsPanel paymentsPanel;
    private final transient StatesPanel statesPanel;
    private final transient LogPanel logPanel;
    private final transient CashPanel cashPanel;
    private final transient CoffeMachinePanel coffeePanel;
    /**
     * These three are created in initComponents, not at declaration, so they are not final and
     * stay null until the constructor's first line has run.
     */
    private JProgressBar progressBar;
    private JTabbedPane tabbedPane;
    private JLabel vendorLabel;

    public AdminPanel() {
        // Must run first: it assigns tabbedPane, vendorLabel and progressBar and installs the
        // layout, which init and the getters rely on.
        initComponents();
        mainPanel = new MainPanel();

        kkmPanel = new KkmPanel();
        kkmOnlinePanel = new KkmOnlinePanel();

        collectionPanel = new CollectionPanel();

        paymentsPanel = new PaymentsPanel();

        statesPanel = new StatesPanel();

        logPanel = new LogPanel();

        cashPanel = new CashPanel();
        
        coffeePanel = new CoffeMachinePanel();
    }

    /**
     * Call only after construction, since it overwrites the provisional label text set in
     * initComponents. The application.homepage property wins when configured; otherwise the
     * locale's Application.homepage bundle entry is used.
     */
    public void init(Locale locale) {
        vendorLabel.setText(AppDefaults.getInstance().getProperty("application.homepage",
                B.get("Application.homepage", locale)));

        // Passes the same locale to the sub-panels listed below, one after another.
        mainPanel.init(locale);
        coffeePanel.init(locale);
        kkmPanel.init(locale);
        kkmOnlinePanel.init(locale);
        collectionPanel.init(locale);
        paymentsPanel.init(locale);
        statesPanel.init(locale);
        cashPanel.init(locale);
    }
    
    public CollectionPanel getCollectionPanel() {
        return collectionPanel;
    }

    public KkmPanel getKkmPanel() {
        return kkmPanel;
    }

    public KkmOnlinePanel getKkmOnlinePanel() {
        return kkmOnlinePanel;
    }

    public LogPanel getLogPanel() {
        return logPanel;
    }

    public MainPanel getMainPanel() {
        return mainPanel;
    }

    public StatesPanel getStatesPanel() {
        return statesPanel;
    }

    public CashPanel getCashPanel() {
        return cashPanel;
    }

    /**
     * The returned bar shows its text as well as its fill, because initComponents turns
     * setStringPainted on.
     */
    public JProgressBar getProgressBar() {
        return progressBar;
    }

    public CoffeMachinePanel getCoffeePanel() {
        return coffeePanel;
    }

    public PaymentsPanel getPaymentsPanel() {
        return paymentsPanel;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        // All three widgets exist before any configuration, because the listener and both layout
        // groups below refer to them.
        tabbedPane = new JTabbedPane();
        vendorLabel = new JLabel();
        progressBar = new JProgressBar();

        // Minimum and preferred size are both 800x480, and the layout sizes below are chosen for
        // that area.
        setMinimumSize(new java.awt.Dimension(800, 480));
        setPreferredSize(new java.awt.Dimension(800, 480));

        // Scroll layout keeps the tabs on one row with scroll arrows instead of wrapping them.
        // Font style 0 is Font.PLAIN, at 15 points.
        tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        tabbedPane.setFont(new java.awt.Font("Tahoma", 0, 15));
        tabbedPane.setMinimumSize(new java.awt.Dimension(800, 262));
        tabbedPane.setPreferredSize(new java.awt.Dimension(800, 400));
        // Every change of the selected tab, including one made from code, goes to
        // tabbedPaneStateChanged.
        tabbedPane.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent evt) {
                tabbedPaneStateChanged(evt);
            }
        });

        vendorLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        // Provisional text from the default bundle, shown until init replaces it with the
        // configured or locale-specific value.
        vendorLabel.setText(B.get("Application.homepage"));
        vendorLabel.setBorder(BorderFactory.createEmptyBorder(1, 3, 1, 3));

        progressBar.setStringPainted(true);

        // Horizontally, the tab pane spans the full width between container gaps. Below it, the
        // status row has a fixed 300px progress bar, an 18px gap, then the label, which starts at
        // 472px and stretches to fill the rest.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, 300, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(vendorLabel, GroupLayout.DEFAULT_SIZE, 472, Short.MAX_VALUE))
                .addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Vertically, the tab pane prefers 454px and takes any extra height. A related gap
        // follows, then a row where the label and the bar are both fixed at 20px, and a 5px bottom
        // margin.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, 454, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addComponent(vendorLabel, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(5, 5, 5))
        );

        // Screen readers name the tab pane by the main-panel tab title from the default bundle.
        // init does not relocalize this name, unlike the label.
        tabbedPane.getAccessibleContext().setAccessibleName(B.get("AdminPanel.mainPanel.TabConstraints.tabTitle"));
    }

    /**
     * The event itself is ignored; any tab switch simply asks the UserAction singleton to update.
     */
    private void tabbedPaneStateChanged(ChangeEvent evt) {
        UserAction.getInstance().update();
    }

    public JTabbedPane getTabbedPane() {
        return tabbedPane;
    }   
}
