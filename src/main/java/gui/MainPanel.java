/*
 * Builds the Swing control panel where a user picks a power-stage topology and a compensator type,
 * edits their properties, and plots the loop frequency response on a shared chart. Property fields
 * are generated from each model's state map and kept as ComponentBinding lists; the button
 * handlers in actionPerformed copy those fields back into the map, call calculate, and solve the
 * models over the fixed 400-point sweep in freqs. The power-stage response is cached in responses,
 * and refreshErrPlot multiplies it point by point with the compensator response before deriving
 * crossover and margins. The pwrComputed and errComputed flags decide which follow-up steps run
 * and which BOM table is filled on a tab change. The listening flag stops the paired PWM fields
 * from clearing each other while they are filled programmatically.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.Document;

import compensation.CompensationType;
import compensation.Schematic;
import converter.Topology;
import converter.PwmSettings;
import converter.PwmConverterModel;
import core.CircuitException;
import core.Complex;
import core.ESeries;
import core.Parameter;
import core.PropertyItem;
import core.Component2;
import core.Units;
import core.ValueMap;

/**
 Control panel for the converter controller and compensator.
*/

final class MainPanel extends JComponent
	implements ActionListener,ChangeListener,DocumentListener {
/**
 Default 45 degrees.
*/
	private static double minPhaseMargin = 45.0;
/**
 Default 6 dB.
*/
	private static double minGainMargin = 6.0;

	/**
	 * Series colors in chart order: index 0 is the total loop, 1 the power stage, 2 the
	 * compensator. The check boxes, setData and the visibility toggles all use this same index
	 * order.
	 */
	private static final Color gainTotalColor = new Color(0xC0,0x0,0x0);
	private static final Color phaseTotalColor = new Color(0x0,0x0,0xFF);
	private static final Color gainPwrColor = new Color(0x0,0x60,0x0);
	private static final Color phasePwrColor = new Color(0x0,0x0,0x0);
	private static final Color gainErrAmpColor = new Color(0x0,0x60,0x60);
	private static final Color phaseErrAmpColor = new Color(0x80,0x0,0x80);

/**
 Currently selected power stage.
*/
	PwmConverterModel converter = null;
/**
 Currently selected compensator.
*/
	Schematic schematic = null;
/**
 PWM parameters of the selected power stage.
*/
	private PwmSettings pwrParams = null;

	/**
	 * Each box lists every constant of its enum; a new selection builds a fresh model through
	 * actionPerformed.
	 */
	private final JComboBox pwrTypeBox,errTypeBox;
	/**
	 * The selected index of each box is passed to ESeries.getSeriesValues when compensator part
	 * values are chosen.
	 */
	final JComboBox rBox,cBox;
	/**
	 * Shown in the toolbar above bodeGraph.
	 */
	final JCheckBox valuesErrAmpCheck;

	/**
	 * Holds the scrolling power-stage field panel with the design button fixed beneath it.
	 */
	private final JPanel pwrFieldsBox;

/**
 Provides parameter editing for the selected power stage.
*/
	private final JPanel pwrFieldsPanel;
/**
 Provides PWM settings editing for the selected power stage.
*/
	private final JPanel pwrSettingsPanel;
/**
 Provides parameter editing for the selected compensator.
*/
	private final JPanel errFieldsPanel;

	/**
	 * pwrGraph and errGraph draw the power-stage and compensator schematics, and their listeners
	 * receive this panel; bodeGraph shows the compensator plot shapes and value labels.
	 */
	final GraphPanel pwrGraph,errGraph,bodeGraph;
/**
 Listens to editing of the power stage fields.
*/
	private final DocumentListener pwrDocListener;
/**
 Listens to editing of the compensator fields.
*/
	private final DocumentListener errDocListener;
	/**
	 * Shared chart for both tabs. stateChanged reaches the vertical split pane as its grandparent,
	 * so it must stay directly inside chartBox.
	 */
	private final ChartPanel chartPanel;
	/**
	 * applyPwrButton is enabled only after a successful design and is disabled again on a topology
	 * change.
	 */
	private final JButton designButton,applyPwrButton;
/**
 Selects PWM sensing model: current mode or voltage mode.
*/
	private final JComboBox modeBox;

/**
 Prevents recursive update of PWM parameters; cleared while the
 fields are filled programmatically.
*/
	private boolean listening = true;

/**
 PWM sense resistance, shown scaled by 1000.
*/
	private final JTextField pwmRsField;
	/**
	 * Transconductance and gain form a pair: editing one blanks the other, and only one of them is
	 * passed on to derive.
	 */
	private final JTextField pwmGmField;
	private final JTextField pwmAsField;
/**
 Slope compensation, in percent.
*/
	private final JTextField slopeCompField;
	/**
	 * Slope voltage, paired with slopeCompField in the same way.
	 */
	private final JTextField slopeVslField;

/**
 PWM ramp setting used in voltage mode.
*/
	private final JTextField vrampField;

	/**
	 * Receives the formatted output voltage in updateDesignValues.
	 */
	private final JTextField outputVoltageField;

	/**
	 * Like applyPwrButton, compensateButton is enabled only after a successful power-stage design.
	 * applyErrButton only redraws the combined plot with the current parts.
	 */
	private final JButton compensateButton;
	private final JButton applyErrButton;

	/**
	 * Visibility toggles for the six chart curves; only the total gain and phase start selected.
	 */
	private final JCheckBox gainTotalCheck;
	private final JCheckBox phaseTotalCheck;
	private final JCheckBox gainPwrCheck;
	private final JCheckBox phasePwrCheck;
	private final JCheckBox gainErrAmpCheck;
	private final JCheckBox phaseErrAmpCheck;

	/**
	 * Display-only results written by refreshErrPlot and emptied by clearResults.
	 */
	private final JTextField crossoverFreqField;
	private final JTextField phaseMarginField;
	private final JTextField minPhaseMarginField;
	private final JTextField gainMarginField;
	private final JTextField valuesField;

	/**
	 * The tables are named "PWR" and "ERR" below so that stateChanged can tell which one to fill.
	 */
	private final JTable pwrBomTable;
	private final JTable errBomTable;

/**
 400 log-spaced sample frequencies covering 10 Hz to 1 MHz
*/
	double[] freqs = null;

/**
 Frequency response of the power stage.
*/
	Complex[] responses = null;

/**
 True when the frequency response of the power stage is available but
 still without compensator.
*/
	boolean pwrComputed = false;
/**
 True when the frequency response of the compensated power stage
 is available.
*/
	boolean errComputed = false;

/**
 Contains converter properties as (text field|combo box) widgets
*/
	final ArrayList pwrFields;
/**
 Contains compensator properties as (text field|combo box) widgets
*/
	final ArrayList errFields;

/**
 Sets up the UI and initializes the frequency sweep
*/
	MainPanel() {

		// One binding per visible property is added by buildFieldPanel; 4 is only the starting
		// capacity.
		pwrFields = new ArrayList(4);
		errFields = new ArrayList(4);

		pwrTypeBox = new JComboBox(Topology.values());
		errTypeBox = new JComboBox(CompensationType.values());
		rBox = new JComboBox(ESeries.seriesLabels);
		cBox = new JComboBox(ESeries.seriesLabels);
		valuesErrAmpCheck = new JCheckBox(TheApp.translate("ChkManValuesErrAmp"),false);

		pwrFieldsBox = new JPanel(new BorderLayout());
		pwrFieldsPanel = new JPanel(new GridBagLayout());
		pwrSettingsPanel = new JPanel();
		errFieldsPanel = new JPanel(new GridBagLayout());

		pwrGraph = new GraphPanel(new ApplyChangeListener(this));
		errGraph = new GraphPanel(new ApplyErrChangeListener(this));
		bodeGraph = new GraphPanel(null);

		// Attached to every text field that buildFieldPanel creates for the respective model.
		pwrDocListener = new FieldSyncListener(this);
		errDocListener = new ErrFieldSyncListener(this);

		chartPanel = new ChartPanel();

		designButton = new JButton(TheApp.translate("BtnDesign"));
		applyPwrButton = new JButton(TheApp.translate("BtnApply"));
		modeBox = new JComboBox(PwmMode.values());

		pwmRsField = new JTextField(5);
		pwmGmField = new JTextField(5);
		pwmAsField = new JTextField(5);
		slopeCompField = new JTextField(5);
		slopeVslField = new JTextField(5);

		// Starts at "1" and is laid out only when updateModeFields shows voltage mode.
		vrampField = new JTextField("1",5);

		outputVoltageField = new JTextField(5);

		compensateButton = new JButton(TheApp.translate("BtnCompensate"));
		applyErrButton = new JButton(TheApp.translate("BtnApply"));

		gainTotalCheck = new JCheckBox(TheApp.translate("ChkGainTotal"),true);
		phaseTotalCheck = new JCheckBox(TheApp.translate("ChkPhaseTotal"),true);
		gainPwrCheck = new JCheckBox(TheApp.translate("ChkGainPwr"),false);
		phasePwrCheck = new JCheckBox(TheApp.translate("ChkPhasePwr"),false);
		gainErrAmpCheck = new JCheckBox(TheApp.translate("ChkGainErrAmp"),false);
		phaseErrAmpCheck = new JCheckBox(TheApp.translate("ChkPhaseErrAmp"),false);

		crossoverFreqField = new JTextField();
		phaseMarginField = new JTextField();
		minPhaseMarginField = new JTextField();
		gainMarginField = new JTextField();
		valuesField = new JTextField();

		pwrBomTable = new JTable(new ReadOnlyTableModel(new String[] {TheApp.translate("BomHdrName"),TheApp.translate("BomHdrValue"),TheApp.translate("BomHdrDescr")}));
		errBomTable = new JTable(new ReadOnlyTableModel(new String[] {TheApp.translate("BomHdrName"),TheApp.translate("BomHdrValue"),TheApp.translate("BomHdrDescr")}));

		setPreferredSize(new Dimension(800,600));
		setMinimumSize(new Dimension(800,480));

		pwrSettingsPanel.setLayout(new BoxLayout(pwrSettingsPanel,BoxLayout.Y_AXIS));

		pwrTypeBox.setMaximumRowCount(pwrTypeBox.getItemCount());
		errTypeBox.setMaximumRowCount(errTypeBox.getItemCount());

		// Keeps the box's own preferred height and sets only widths on the one Dimension.
		Dimension pref = pwrTypeBox.getPreferredSize();
		pref.setSize(450,pref.height);
		pwrTypeBox.setPreferredSize(pref);
		pref.setSize(150,pref.height);
		pwrTypeBox.setMinimumSize(pref);
		pref.setSize(80,pref.height);
		errTypeBox.setMinimumSize(pref);

		// Fields scroll vertically only, and the design button stays below the scroll area.
		pwrFieldsPanel.setMinimumSize(new Dimension(150,220));
		pwrFieldsBox.add(
			new JScrollPane(pwrFieldsPanel,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER),
			BorderLayout.CENTER);
		pwrFieldsBox.add(designButton,BorderLayout.SOUTH);

		gainTotalCheck.setForeground(gainTotalColor);
		phaseTotalCheck.setForeground(phaseTotalColor);
		gainPwrCheck.setForeground(gainPwrColor);
		phasePwrCheck.setForeground(phasePwrColor);
		gainErrAmpCheck.setForeground(gainErrAmpColor);
		phaseErrAmpCheck.setForeground(phaseErrAmpColor);

		// Results are computed, never typed, so these fields reject editing.
		crossoverFreqField.setEditable(false);
		phaseMarginField.setEditable(false);
		minPhaseMarginField.setEditable(false);
		gainMarginField.setEditable(false);
		valuesField.setEditable(false);

//		Layout
		setLayout(new BorderLayout());

		// Tabs are power stage, power BOM, compensator, compensator BOM and help. stateChanged
		// tells them apart by component type, not by index.
		JTabbedPane pane = new JTabbedPane();
		pane.setMinimumSize(new Dimension(480,220));
		pane.setFocusable(false);

		String pwrTitle = TheApp.translate("TabPwr");
		Icon pwrIcon = IconLoader.loadIcon("ico_pwr");

		// Starting content only; updateModeFields replaces it whenever the topology or the mode
		// changes.
		pwrSettingsPanel.add(buildSensePanel());
		pwrSettingsPanel.add(buildSlopePanel());

		JPanel pwrSettingsBox = new JPanel(new BorderLayout());
		pwrSettingsBox.add(modeBox,BorderLayout.NORTH);
		pwrSettingsBox.add(
			new JScrollPane(pwrSettingsPanel,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER),
			BorderLayout.CENTER);
		pwrSettingsBox.add(applyPwrButton,BorderLayout.SOUTH);

		JPanel pwrMainBox = new JPanel(new BorderLayout());
		pwrMainBox.add(pwrTypeBox,BorderLayout.NORTH);
		pwrMainBox.add(pwrFieldsBox,BorderLayout.WEST);
		pwrMainBox.add(pwrGraph,BorderLayout.CENTER);

		JPanel pwrTab = new JPanel(new BorderLayout());
		pwrTab.add(pwrMainBox,BorderLayout.CENTER);
		pwrTab.add(pwrSettingsBox,BorderLayout.EAST);

		pane.addTab(pwrTitle,pwrIcon,pwrTab);

		pane.addTab(
			TheApp.translate("TabBomPwr"),
			IconLoader.loadIcon("ico_pwr"),
			new JScrollPane(pwrBomTable));

		String errTitle = TheApp.translate("TabErrAmp");
		Icon errIcon = IconLoader.loadIcon("ico_comp");

		JPanel seriesBox = new JPanel();
		JLabel rLabel = new JLabel("R:");
		rLabel.setLabelFor(rBox);
		seriesBox.add(rLabel);
		seriesBox.add(rBox);
		JLabel cLabel = new JLabel("C:");
		cLabel.setLabelFor(cBox);
		seriesBox.add(cLabel);
		seriesBox.add(cBox);

		JPanel errTypeRow = new JPanel();
		errTypeRow.setLayout(new BoxLayout(errTypeRow,BoxLayout.X_AXIS));
		errTypeRow.add(errTypeBox);
		errTypeRow.add(seriesBox);

		JPanel errFieldsBox = new JPanel(new BorderLayout());
		errFieldsBox.add(
			new JScrollPane(errFieldsPanel,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER),
			BorderLayout.CENTER);
		errFieldsBox.add(compensateButton,BorderLayout.SOUTH);

		JPanel errMainBox = new JPanel(new BorderLayout());
		errMainBox.add(errTypeRow,BorderLayout.NORTH);
		errMainBox.add(errFieldsBox,BorderLayout.WEST);
		errMainBox.add(errGraph,BorderLayout.CENTER);

		JPanel bodeBox = new JPanel(new BorderLayout());
		JPanel bodeToolbar = new JPanel();
		bodeToolbar.setLayout(new BoxLayout(bodeToolbar,BoxLayout.X_AXIS));
		bodeToolbar.add(valuesErrAmpCheck);
		bodeToolbar.add(Box.createHorizontalGlue());
		bodeToolbar.add(applyErrButton);
		bodeBox.add(bodeToolbar,BorderLayout.NORTH);
		bodeBox.add(bodeGraph,BorderLayout.CENTER);

		// The compensator schematic gets 80% of the width and keeps 80% of any extra width on
		// resize.
		JSplitPane errSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,true,errMainBox,bodeBox);
		errSplit.setDividerLocation(0.8);
		errSplit.setResizeWeight(0.8);

		pane.addTab(errTitle,errIcon,errSplit);

		pane.addTab(
			TheApp.translate("TabBomErr"),
			IconLoader.loadIcon("ico_comp"),
			new JScrollPane(errBomTable));

		pane.addTab(
			TheApp.translate("TabHelp"),
			IconLoader.loadIcon("ico_help"),
			new HelpPanel());

		JPanel checkBox = new JPanel();
		checkBox.setBorder(BorderFactory.createTitledBorder(""));
		checkBox.setLayout(new BoxLayout(checkBox,BoxLayout.Y_AXIS));
		checkBox.add(gainTotalCheck);
		checkBox.add(phaseTotalCheck);
		checkBox.add(gainPwrCheck);
		checkBox.add(phasePwrCheck);
		checkBox.add(gainErrAmpCheck);
		checkBox.add(phaseErrAmpCheck);

		// The orange background shows only when refreshErrPlot makes a field opaque, which it does
		// when that margin misses its limit.
		phaseMarginField.setOpaque(false);
		minPhaseMarginField.setOpaque(false);
		gainMarginField.setOpaque(false);
		phaseMarginField.setBackground(Color.ORANGE);
		minPhaseMarginField.setBackground(Color.ORANGE);
		gainMarginField.setBackground(Color.ORANGE);

		// A width of 32767 lets the fields stretch across the BoxLayout column, while the height
		// stays at one text line.
		Dimension d = new Dimension(32767,crossoverFreqField.getPreferredSize().height);
		crossoverFreqField.setMaximumSize(d);
		phaseMarginField.setMaximumSize(d);
		minPhaseMarginField.setMaximumSize(d);
		gainMarginField.setMaximumSize(d);
		valuesField.setMaximumSize(d);

		JPanel resultBox = new JPanel();
		resultBox.setBorder(BorderFactory.createTitledBorder(""));
		resultBox.setLayout(new BoxLayout(resultBox,BoxLayout.Y_AXIS));

		JLabel fcLabel = new JLabel(TheApp.translate("ChartLblFc"),SwingConstants.CENTER);
		Font bold = fcLabel.getFont().deriveFont(Font.BOLD);
		fcLabel.setFont(bold);
		fcLabel.setLabelFor(crossoverFreqField);
		resultBox.add(fcLabel);
		resultBox.add(crossoverFreqField);

		JLabel pmLabel = new JLabel(TheApp.translate("ChartLblPM"),SwingConstants.CENTER);
		pmLabel.setFont(bold);
		pmLabel.setLabelFor(phaseMarginField);
		resultBox.add(pmLabel);
		resultBox.add(phaseMarginField);

		JLabel minPmLabel = new JLabel(TheApp.translate("ChartLblMinPM"),SwingConstants.CENTER);
		minPmLabel.setFont(bold);
		minPmLabel.setLabelFor(minPhaseMarginField);
		resultBox.add(minPmLabel);
		resultBox.add(minPhaseMarginField);

		JLabel gmLabel = new JLabel(TheApp.translate("ChartLblGM"),SwingConstants.CENTER);
		gmLabel.setFont(bold);
		gmLabel.setLabelFor(gainMarginField);
		resultBox.add(gmLabel);
		resultBox.add(gainMarginField);

		JLabel vuLabel = new JLabel(TheApp.translate("ChartLblVu"),SwingConstants.CENTER);
		vuLabel.setFont(bold);
		vuLabel.setLabelFor(valuesField);
		resultBox.add(vuLabel);
		resultBox.add(valuesField);

		resultBox.add(Box.createVerticalGlue());

		JPanel sideBox = new JPanel();
		sideBox.setLayout(new BoxLayout(sideBox,BoxLayout.Y_AXIS));
		sideBox.add(checkBox);
		sideBox.add(resultBox);

		JPanel chartBox = new JPanel(new BorderLayout());
		chartBox.add(chartPanel,BorderLayout.CENTER);
		chartBox.add(sideBox,BorderLayout.EAST);

		// Tabs on top, chart below; the one-touch arrows let either side be collapsed.
		JSplitPane mainSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT,true,pane,chartBox);
		mainSplit.setDividerLocation(0.5);
		mainSplit.setResizeWeight(0.5);
		mainSplit.setOneTouchExpandable(true);

		add(mainSplit,BorderLayout.CENTER);

//		Listeners
		pwmGmField.getDocument().addDocumentListener(this);
		pwmAsField.getDocument().addDocumentListener(this);
		slopeCompField.getDocument().addDocumentListener(this);
		slopeVslField.getDocument().addDocumentListener(this);

		// The defaults are set before the action listeners are attached. Otherwise the rBox/cBox
		// handler would call schematic.updateValues while schematic is still null.
		rBox.setSelectedIndex(5);
		cBox.setSelectedIndex(3);

		designButton.addActionListener(this);
		applyPwrButton.addActionListener(this);
		compensateButton.addActionListener(this);
		applyErrButton.addActionListener(this);
		pwrTypeBox.addActionListener(this);
		modeBox.addActionListener(this);
		errTypeBox.addActionListener(this);
		rBox.addActionListener(this);
		cBox.addActionListener(this);
		gainTotalCheck.addActionListener(this);
		phaseTotalCheck.addActionListener(this);
		gainPwrCheck.addActionListener(this);
		phasePwrCheck.addActionListener(this);
		gainErrAmpCheck.addActionListener(this);
		phaseErrAmpCheck.addActionListener(this);

		// One renderer serves the description column of both tables.
		WrappingCellRenderer bomCellRenderer = new WrappingCellRenderer(pwrBomTable);

		pwrBomTable.setName("PWR");
		pwrBomTable.getTableHeader().setReorderingAllowed(false);
		pwrBomTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		pwrBomTable.getColumnModel().getColumn(0).setMinWidth(50);
		pwrBomTable.getColumnModel().getColumn(1).setMinWidth(100);
		pwrBomTable.getColumnModel().getColumn(2).setPreferredWidth(400);
		pwrBomTable.getColumnModel().getColumn(2).setCellRenderer(bomCellRenderer);

		errBomTable.setName("ERR");
		errBomTable.getTableHeader().setReorderingAllowed(false);
		errBomTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		errBomTable.getColumnModel().getColumn(0).setMinWidth(50);
		errBomTable.getColumnModel().getColumn(1).setMinWidth(100);
		errBomTable.getColumnModel().getColumn(2).setPreferredWidth(400);
		errBomTable.getColumnModel().getColumn(2).setCellRenderer(bomCellRenderer);
		pane.addChangeListener(this);

//		Logic
		initFrequencies();

		// JComboBox fires an action event even when the index is already selected. These calls
		// therefore build the first converter and then the first schematic through
		// actionPerformed, in that order.
		pwrTypeBox.setSelectedIndex(0);
		errTypeBox.setSelectedIndex(0);

	}

	/**
	 * Builds a fresh panel on each call, but it reuses the same field instances, so adding them
	 * here moves them out of any previous panel. The rows are sense resistance, gain and
	 * transconductance.
	 */
	private JPanel buildSensePanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createTitledBorder(TheApp.translate("TitlePwmSense")));

		GridBagConstraints con = new GridBagConstraints();
		con.insets = new Insets(2,2,2,2);
		con.anchor = GridBagConstraints.EAST;
		con.gridwidth = 1;
		con.fill = GridBagConstraints.BOTH;
		con.gridx=0;
		con.gridy=0;

		JLabel rsLabel = new JLabel(TheApp.translate("PwrPwmRs"),SwingConstants.TRAILING);
		rsLabel.setLabelFor(pwmRsField);
		panel.add(rsLabel,con);
		con.gridx++;
		panel.add(pwmRsField,con);
		con.gridx=0;
		con.gridy++;
		JLabel asLabel = new JLabel(TheApp.translate("PwrPwmAs"),SwingConstants.TRAILING);
		asLabel.setLabelFor(pwmAsField);
		panel.add(asLabel,con);
		con.gridx++;
		panel.add(pwmAsField,con);
		con.gridx=0;
		con.gridy++;
		JLabel gmLabel = new JLabel(TheApp.translate("PwrPwmGm"),SwingConstants.TRAILING);
		gmLabel.setLabelFor(pwmGmField);
		panel.add(gmLabel,con);
		con.gridx++;
		panel.add(pwmGmField,con);

		return panel;
	}

	/**
	 * Same pattern as buildSensePanel, with rows for slope compensation and slope voltage.
	 */
	private JPanel buildSlopePanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createTitledBorder(TheApp.translate("TitlePwmSlope")));

		GridBagConstraints con = new GridBagConstraints();
		con.insets = new Insets(2,2,2,2);
		con.gridwidth = 1;
		con.fill = GridBagConstraints.BOTH;
		con.gridx=0;
		con.gridy=0;

		JLabel compLabel = new JLabel(TheApp.translate("PwrPwmSlopeComp"),SwingConstants.TRAILING);
		compLabel.setLabelFor(slopeCompField);
		panel.add(compLabel,con);
		con.gridx++;
		panel.add(slopeCompField,con);
		con.gridx=0;
		con.gridy++;
		JLabel vslLabel = new JLabel(TheApp.translate("PwrPwmVsl"),SwingConstants.TRAILING);
		vslLabel.setLabelFor(slopeVslField);
		panel.add(vslLabel,con);
		con.gridx++;
		panel.add(slopeVslField,con);

		return panel;
	}

/**
 Fills the compensator fields with starting values derived from the
 power stage.
*/
	final void updateDesignValues() {

		// Requires a designed converter; it is called only once pwrComputed is true.
		outputVoltageField.setText(
			Units.formatVoltage(converter.getOutputVoltage()));

		// Both lists are sorted ascending so index 0 is the lowest, then scaled by 0.8 in place.
		// Each list needs at least one entry, or the index-0 reads below throw.
		double[] z1 = converter.getZeroFrequencies();
		double[] z2 = converter.getPoleFrequencies();
		Arrays.sort(z1);
		Arrays.sort(z2);

		for (int i = 0; i < z1.length; i++) {
			z1[i] *= 0.8;
		}
		for (int i = 0; i < z2.length; i++) {
			z2[i] *= 0.8;
		}

		// When the lowest scaled zero is not above the lowest scaled pole, that pole is replaced
		// by half the zero. Example: zeros {1000}, poles {2000} scale to 800 and 1600; 800 ≤ 1600,
		// so the pole becomes 400.
		if (z1[0] <= z2[0]) {
			z2[0] = z1[0] / 2;
		}

		// Target frequency is a sixth of the lowest scaled zero, capped at a tenth of the
		// switching frequency. Example: a zero at 800 Hz gives about 133 Hz; at 100 kHz switching
		// the 10 kHz cap does not apply.
		double f = z1[0] / 6;
		if (f > converter.getSwitchingFrequency() / 10) {
			f = converter.getSwitchingFrequency() / 10;
		}

		// Reciprocal of the power-stage magnitude at f, so gain times stage is 1 (0 dB) there.
		// Example: a magnitude of 0.25 gives gain 4.
		double gain = 1.0 /
			converter.solve(new double[] {f},new Complex[1])[0].magnitude();

		// Only text-field bindings are filled, and keys not named here keep their values. Z1/Z2
		// receive the scaled pole list and P1/P2 the scaled zero list; with a single entry the
		// second field repeats the first. Vo takes the absolute output voltage.
		for (ComponentBinding p : (ArrayList<ComponentBinding>)(errFields)) {
			if (p.component instanceof JTextField) {

				if (p.key.equals("Vo")) {
					((JTextField)p.component)
						.setText(
							Units.formatGeneral(
								Math.abs(converter.getOutputVoltage())));
				}
				if (p.key.equals("F")) {
					((JTextField)p.component)
						.setText(Units.formatGeneral(f));
				}
				if (p.key.equals("Gain")) {
					((JTextField)p.component)
						.setText(Units.formatGeneral(gain));
				}
				if (p.key.equals("Z1")) {
					((JTextField)p.component)
						.setText(Units.formatGeneral(z2[0]));
				}
				if (p.key.equals("Z2")) {
					((JTextField)p.component)
						.setText(Units.formatGeneral(z2.length > 1 ? z2[1] : z2[0]));
				}
				if (p.key.equals("P1")) {
					((JTextField)p.component)
						.setText(Units.formatGeneral(z1[0]));
				}
				if (p.key.equals("P2")) {
					((JTextField)p.component)
						.setText(Units.formatGeneral(z1.length > 1 ? z1[1] : z1[0]));
				}
			}
		}
	}

/**
 Scans the <a>PropertyItem</a> elements of the
 <a>Component2#getState</a> of the model, and builds a set of labeled
 fields bound to each property.
*/
/**
 @param model Power stage or compensator model.
 @param fields GUI fields.
 @param panel Receiver panel.
 @param listener Update to be executed in case of field editing.
*/
	private void buildFieldPanel(Component2 model,
		ArrayList fields,JPanel panel,DocumentListener listener) {

		// The old widgets and bindings are discarded before rebuilding, so their document
		// listeners go with them.
		panel.removeAll();
		fields.clear();

		GridBagConstraints con = new GridBagConstraints();
		con.insets = new Insets(2,2,2,2);
		con.anchor = GridBagConstraints.EAST;
		con.gridwidth = 1;

		// One row per property, in keySet order. Column 0 holds the label; column 1 holds the
		// widget, which takes the spare width.
		ValueMap state = model.getState();

		int r = 0;
		JTextField firstField = null;

		for (Object key : state.keySet()) {
			PropertyItem i = (PropertyItem)(state.get(key));

			// Properties with a negative kind get no row and no binding, so the design handlers
			// leave their map values untouched.
			if (i.kind < 0) {
				continue;
			}
			JLabel label = new JLabel(i.label + ":",SwingConstants.TRAILING);
			con.gridy=r;
			con.gridx=0;
			con.weightx=0;
			con.fill = GridBagConstraints.NONE;
			panel.add(label,con);

			JComponent comp;
			// Kind 5 becomes a SizedComboBox carrying the key; actionPerformed recognizes it by
			// class. Every other kind becomes a text field showing value.toString().
			switch (i.kind) {
				case 5: {
					JComboBox box = new SizedComboBox(i.options,key);
					box.setSelectedItem(i.value);
					box.addPopupMenuListener(new ComboPopupResizer());
					box.addActionListener(this);
					comp = box;
				} break;
				default: {
					JTextField f1 = IconLoader.newTextField();
					f1.setText(i.value.toString());
					comp = f1;
					f1.getDocument().addDocumentListener(listener);
					if (firstField == null)
						firstField = f1;
				}
			}
			label.setLabelFor(comp);
			con.gridx++;
			con.weightx=1;
			con.fill = GridBagConstraints.BOTH;
			panel.add(comp,con);

			// The binding pairs the state key with its widget; the design and compensate handlers
			// use it to write back through map.get(key).
			fields.add(new ComponentBinding(key,comp));
			r++;
		}
		// The parent is the scroll pane's viewport; revalidating it lays out the rebuilt rows.
		panel.getParent().revalidate();
		panel.getParent().repaint();
	}

	/**
	 * Clears listening so the programmatic setText calls don't make syncSlopeFields blank the
	 * partner fields. Sense resistance is shown ×1000 and slope compensation ×100, and
	 * applyPwrButton divides by the same factors; 0.05 shows as "50".
	 */
	private void loadParams() {
		listening = false;
		pwmRsField.setText(Units.formatGeneral(1000.0 * pwrParams.senseResistance));
		pwmAsField.setText(Units.formatGeneral(pwrParams.gain));
		pwmGmField.setText(Units.formatGeneral(pwrParams.transconductance));
		slopeCompField.setText(Units.formatGeneral(100.0 * pwrParams.slopeCompensation));
		slopeVslField.setText(Units.formatGeneral(pwrParams.slopeVoltage));
		vrampField.setText(Units.formatGeneral(converter.getRampVoltage()));
		listening = true;
	}

	/**
	 * Converts each complex sample to decibels. The loop runs from the last index down; order has
	 * no effect on the result.
	 */
	private static double[] toMagnitudes(Complex[] response) {
		double[] magnitudes = new double[response.length];
		for (int i = magnitudes.length; i-- > 0; ) {
			magnitudes[i] = Units.toDecibels(response[i].magnitude());
		}
		return magnitudes;
	}

	/**
	 * Returns phase() unchanged; refreshErrPlot's 135, 180 and 360 thresholds treat these values
	 * as degrees.
	 */
	private static double[] toPhases(Complex[] response) {
		double[] phases = new double[response.length];
		for (int i = phases.length; i-- > 0; ) {
			phases[i] = response[i].phase();
		}
		return phases;
	}

/**
 Initializes <a>freqs</a> to an arithmetically linear sequence in
 log2 based logarithmic space from 10 Hz to 1 MHz, and sets all responses in
 <a>responses</a> to unity.
*/

	private void initFrequencies() {
		// The endpoints are expressed in log2 space and divided into 399 equal steps; result[i] =
		// 2^(start + step·i) gives 10 Hz at i=0 and 1 MHz at i=399, up to rounding. That is about
		// 80 points per decade over five decades.
		final double a = Math.log(2);
		final int num = 400;
		final double start = Math.log(10) / a;
		final double end = Math.log(1000000) / a;
		final double step = (end - start) / (num - 1);

		double[] result = new double[num];

		for (int i = 0; i < result.length; i++) {
			result[i] = Math.exp(a * (step * i + start));
		}

		freqs = result;
		responses = new Complex[num];

		// Every slot refers to the same unity Complex, which plots as 0 dB and zero phase.
		Arrays.fill(responses,new Complex(1,0));
	}

/**
 Renders magnitudes and phases of the <a>responses</a> into
 <a>chartPanel</a>.
*/
	final void refreshPwrPlot() {

		// Only the power stage is known here: the total series aliases the power-stage arrays, and
		// the compensator series is all zeros, i.e. 0 dB and zero phase.
		double[][] gains = new double[3][];
		double[][] phases = new double[3][];

		gains[1] = toMagnitudes(responses);
		phases[1] = toPhases(responses);

		gains[2] = new double[freqs.length];
		phases[2] = new double[freqs.length];

		gains[0] = gains[1];
		phases[0] = phases[1];

		chartPanel.setData(freqs,gains,phases,
			new Color[] {gainTotalColor,gainPwrColor,gainErrAmpColor},
			new Color[] {phaseTotalColor,phasePwrColor,phaseErrAmpColor},
			new boolean[] {gainTotalCheck.isSelected(),
				gainPwrCheck.isSelected(),
				gainErrAmpCheck.isSelected()},
			new boolean[] {phaseTotalCheck.isSelected(),
				phasePwrCheck.isSelected(),
				phaseErrAmpCheck.isSelected()});
	}

/**
 Marks the power stage poles and zeros on the chart.
*/
	final void markPwrPolesAndZeros() {
		// Evaluates the power stage at its own pole and zero frequencies and puts a labelled
		// marker at each resulting gain on series 1. The local freqs hides the sweep field, and
		// each name array is read at the same indices.
		double[] freqs = converter.getPoleFrequencies();
		String[] labels = converter.getPoleNames();
		Complex[] r = converter.solve(freqs,new Complex[freqs.length]);

		for (int i = 0; i < r.length; i++) {
			Complex c = r[i];
			chartPanel.addLabeledGainMarker(freqs[i],Units.toDecibels(c.magnitude()),labels[i],1);
		}
		freqs = converter.getZeroFrequencies();
		labels = converter.getZeroNames();
		r = converter.solve(freqs,new Complex[freqs.length]);

		for (int i = 0; i < r.length; i++) {
			Complex c = r[i];
			chartPanel.addLabeledGainMarker(freqs[i],Units.toDecibels(c.magnitude()),labels[i],1);
		}
	}

/**
 Renders magnitudes and phases of the frequency response of the
 compensator with the previously computed power stage into
 <a>chartPanel</a>, and evaluates crossover frequency and margins.
*/
	final void refreshErrPlot() {

		// Series follow the chart order: [0] total loop, [1] power stage, [2] compensator.
		double[][] gains = new double[3][];
		double[][] phases = new double[3][];

		gains[1] = toMagnitudes(responses);
		phases[1] = toPhases(responses);

		Complex[] schematicResponse =
			schematic.solve(freqs,new Complex[freqs.length]);

		gains[2] = toMagnitudes(schematicResponse);
		phases[2] = toPhases(schematicResponse);

		// The total loop is the point-by-point product of stage and compensator over the shorter
		// of the two arrays.
		int count = Math.min(responses.length,schematicResponse.length);
		Complex[] totalResponse = new Complex[count];
		for (int i = 0; i < count; i++) {
			totalResponse[i] = Complex.multiply(responses[i],schematicResponse[i]);
		}

		gains[0] = toMagnitudes(totalResponse);
		phases[0] = toPhases(totalResponse);

		chartPanel.setData(freqs,gains,phases,
			new Color[] {gainTotalColor,gainPwrColor,gainErrAmpColor},
			new Color[] {phaseTotalColor,phasePwrColor,phaseErrAmpColor},
			new boolean[] {gainTotalCheck.isSelected(),
				gainPwrCheck.isSelected(),
				gainErrAmpCheck.isSelected()},
			new boolean[] {phaseTotalCheck.isSelected(),
				phasePwrCheck.isSelected(),
				phaseErrAmpCheck.isSelected()});

		// Power-stage markers go on series 1, and the compensator's pole and zero markers below go
		// on series 2.
		markPwrPolesAndZeros();

		double[] poleZeroFreqs = schematic.getPoleFrequencies();
		String[] labels = schematic.getPoleNames();
		Complex[] r = schematic.solve(poleZeroFreqs,new Complex[poleZeroFreqs.length]);

		for (int i = 0; i < r.length; i++) {
			Complex c = r[i];
			chartPanel.addLabeledGainMarker(poleZeroFreqs[i],Units.toDecibels(c.magnitude()),labels[i],2);
		}
		poleZeroFreqs = schematic.getZeroFrequencies();
		labels = schematic.getZeroNames();
		r = schematic.solve(poleZeroFreqs,new Complex[poleZeroFreqs.length]);

		for (int i = 0; i < r.length; i++) {
			Complex c = r[i];
			chartPanel.addLabeledGainMarker(poleZeroFreqs[i],Units.toDecibels(c.magnitude()),labels[i],2);
		}

		// The infinite starting values mark "not found": any first 0 dB crossing is accepted, and
		// gainMargin stays at negative infinity when the phase never crosses zero.
		double crossoverFreq = 0;
		double phaseMarginFreq = 0;
		double gainMarginFreq = 0;
		double phaseMargin = Double.POSITIVE_INFINITY;
		double lowestMargin = Double.POSITIVE_INFINITY;
		double gainMargin = Double.NEGATIVE_INFINITY;

		double[] totalGain = gains[0];
		double[] totalPhase = phases[0];

		// phaseOffset accumulates ±360 corrections, so each later sample is unwrapped against the
		// previous unwrapped one.
		double phaseOffset = 0;
		double prevPhase = totalPhase[0];
		double lowestPhase = Double.MAX_VALUE;

		int length = totalGain.length;
		int minIdx = 1;

		// lowestPhase/minIdx track the minimum unwrapped phase among the samples before i.
		for (int i = 1; i < length; i++) {
			if (lowestPhase > prevPhase) {
				lowestPhase = prevPhase;
				minIdx = i - 1;
			}

			double phase = totalPhase[i] + phaseOffset;

/**
 Unwrap phase jumps larger than 135 degrees.
*/
			double delta = prevPhase - phase;
			// A step of over 135 degrees is taken as a wrap. Example: previous −170, raw +175
			// gives delta −345, so the offset becomes −360 and the phase −185.
			if (delta < -135.0) {
				phaseOffset -= 360.0;
				phase -= 360.0;
			} else if (delta > 135.0) {
				phaseOffset += 360.0;
				phase += 360.0;
			}

/**
 Gain crosses 0 dB downwards: crossover frequency and phase margin.
*/
			if (totalGain[i-1] > 0 && totalGain[i] <= 0) {
				// Among downward 0 dB crossings, one is taken when the sample phase is below the
				// stored margin. The gain ratio p interpolates frequency and phase. Example: 2 dB
				// and −1 dB give p = 2/3; between 1000 and 1100 Hz that is about 1066.7 Hz.
				if (phaseMargin > phase) {
/**
 Linear interpolation for the frequency and phase margin.
*/
					double p = totalGain[i-1] /
						(totalGain[i-1] - totalGain[i]);
					double f = freqs[i-1];
					crossoverFreq = f + (freqs[i] - f) * p;
					phaseMargin = prevPhase + (phase - prevPhase) * p;
				}
				// When the phase dipped below the margin before this crossing, that dip and its
				// frequency are kept as the lowest margin.
				if (lowestPhase < phaseMargin) {
					lowestMargin = lowestPhase;
					phaseMarginFreq = freqs[minIdx];
				}
			}

/**
 Phase crosses zero: remember the highest gain there.
*/
			if (prevPhase * phase <= 0 && prevPhase - phase < 180) {
				// Unwrapped phase changes sign (or touches zero) without a jump of 180 or more.
				// Gain is interpolated at that point, and the highest such gain is kept. Example:
				// 10 then −20 degrees gives p = 1/3.
				double p = prevPhase / (prevPhase - phase);
				double f = freqs[i-1];
				double crossFreq = f + (freqs[i] - f) * p;
				double g = totalGain[i-1];
				double crossGain = g + (totalGain[i] - g) * p;
				if (crossGain > gainMargin) {
					gainMargin = crossGain;
					gainMarginFreq = crossFreq;
				}
			}
			prevPhase = phase;
		}
/**
 Check the zero crossings of the raw phase as well.
*/
		int last = totalGain.length - 1;
		// A second pass looks for the same sign change in the wrapped phase, which can cross zero
		// where the unwrapped curve does not.
		for (int i = 0; i < last; i++) {
			if (totalPhase[i] * totalPhase[i+1] <= 0
				&& Math.abs(totalPhase[i] - totalPhase[i+1]) < 180) {

				double p = totalPhase[i] /
					(totalPhase[i] - totalPhase[i+1]);

				double f = freqs[i] + (freqs[i+1] - freqs[i]) * p;
				double g = totalGain[i] + (totalGain[i+1] - totalGain[i]) * p;

				if (g > gainMargin) {
					gainMargin = g;
					gainMarginFreq = f;
				}
			}
		}
		// Results are written only if a 0 dB crossing was found; otherwise the fields stay
		// unchanged.
		if (crossoverFreq > 0) {
			crossoverFreqField.setText(Units.formatFrequency(crossoverFreq));
			chartPanel.addPointMarker(crossoverFreq);

			phaseMarginField.setText(Units.formatAngle(phaseMargin));
			// Opaque shows the orange background, meaning the margin is below minPhaseMargin (45
			// by default).
			phaseMarginField.setOpaque(phaseMargin < minPhaseMargin);

			// The reported minimum is the lower of the crossover margin and the deepest phase dip
			// before the crossover; the phase marker goes to whichever is used.
			double minPM = phaseMargin;
			if (lowestMargin < phaseMargin) {
				chartPanel.addPhaseMarker(phaseMarginFreq,lowestMargin);
				minPM = lowestMargin;
			} else {
				chartPanel.addPhaseMarker(crossoverFreq,phaseMargin);
			}

			minPhaseMarginField.setText(Units.formatAngle(minPM));
			minPhaseMarginField.setOpaque(minPM < minPhaseMargin);

			// Shows the converter's lossAt and impedanceAt values at the crossover frequency,
			// together with its output current.
			valuesField.setText(
				String.format("%s @ %s, %s",
					Units.formatVoltage(converter.lossAt(crossoverFreq)),
					Units.formatCurrent(converter.getOutputCurrent()),
					Units.formatResistanceWithUnit(
						converter.impedanceAt(crossoverFreq))));

			if (gainMargin > Double.NEGATIVE_INFINITY) {
				gainMarginField.setText(Units.formatDecibels(gainMargin));
				// Highlighted when the gain at the phase zero crossing is at or above
				// −minGainMargin. With the 6 dB default, −4 dB is highlighted and −10 dB is not.
				gainMarginField.setOpaque(gainMargin >= -minGainMargin);

				chartPanel.addGainMarker(gainMarginFreq,gainMargin);
			}
		}
	}

/**
 Used on power stage update.
*/
	private void clearResults() {
		// Also clears the orange highlight by making the margin fields transparent again.
		phaseMarginField.setOpaque(false);
		minPhaseMarginField.setOpaque(false);
		gainMarginField.setOpaque(false);
		crossoverFreqField.setText("");
		phaseMarginField.setText("");
		minPhaseMarginField.setText("");
		gainMarginField.setText("");
		valuesField.setText("");
	}

	/**
	 * CurrentMode calls converter.setEnabled(false) and restores the sense and slope panels.
	 * VoltageMode calls setEnabled(true) and shows only the ramp field. Any other mode leaves the
	 * panel as it is. The shared field instances move into whichever panel is built.
	 */
	private void updateModeFields() {
		switch((PwmMode) modeBox.getSelectedItem()) {
			case CurrentMode: {
				converter.setEnabled(false);
				pwrSettingsPanel.removeAll();
				pwrSettingsPanel.add(buildSensePanel());
				pwrSettingsPanel.add(buildSlopePanel());
				pwrSettingsPanel.getParent().revalidate();
				pwrSettingsPanel.getParent().repaint();
				return;
			}
			case VoltageMode: {
				converter.setEnabled(true);
				pwrSettingsPanel.removeAll();

				JPanel panel = new JPanel(new GridBagLayout());
				panel.setBorder(
					BorderFactory.createTitledBorder(TheApp.translate("TitlePwm")));

				GridBagConstraints con = new GridBagConstraints();
				con.insets = new Insets(2,2,2,2);
				con.gridwidth = 1;
				con.fill = GridBagConstraints.BOTH;
				con.gridx=0;
				con.gridy=0;

				JLabel label = new JLabel(
					TheApp.translate("PwrPwmVramp"),
					SwingConstants.TRAILING);
				label.setLabelFor(vrampField);
				panel.add(label,con);
				con.gridx++;
				panel.add(vrampField,con);

				pwrSettingsPanel.add(panel);
				pwrSettingsPanel.getParent().revalidate();
				pwrSettingsPanel.getParent().repaint();
			} break;
			default:
				break;
		}
	}

/**
 Drives responses to GUI actions
*/
	@Override
	public final void actionPerformed(ActionEvent e) {
		// Order matters: loadParams needs both converter and pwrParams, and updateModeFields needs
		// converter. The stage is reset to unity, and both flags and buttons return to the
		// undesigned state.
		if (e.getSource() == pwrTypeBox) {
			converter =
				((Topology) pwrTypeBox.getSelectedItem()).createModel();

/**
 Place every property of the power stage model into a field.
*/
			buildFieldPanel(converter,pwrFields,pwrFieldsPanel,pwrDocListener);

			pwrParams = converter.toParams();

			loadParams();

			pwrGraph.addLayer(converter.getSchematicShapes());
			pwrGraph.showFrame(-1);

/**
 Cleanup the previous power stage response.
*/
			Arrays.fill(responses,new Complex(1,0));
			refreshPwrPlot();

			updateModeFields();

			clearResults();
			applyPwrButton.setEnabled(false);
			compensateButton.setEnabled(false);

			pwrComputed = false;
			errComputed = false;
		}

		else if (e.getSource() == designButton) {

			try {
/**
 Take current property list
*/
				ValueMap map = converter.getState();
				// Text fields store their raw text and combo boxes their selected item; calculate
				// receives the updated map.
				for (ComponentBinding f : (ArrayList<ComponentBinding>)(pwrFields)) {

/**
 Map the value of each field onto the value map entry.
*/
					if (f.component instanceof JTextField) {
						((PropertyItem) map.get(f.key)).value =
							((JTextField) f.component).getText();
					} else if (f.component instanceof JComboBox) {
						((PropertyItem) map.get(f.key)).value =
							((JComboBox)(f.component)).getSelectedItem();
					}
				}
				converter.calculate(map);

				converter.computeParts(null,null);
				// responses serves as the output buffer for solve, and the returned array replaces
				// it.
				responses = converter.solve(freqs,responses);

				pwrGraph.addLayer(converter.getSchematicShapes());
				pwrGraph.appendToLayer(converter.getParameters(),0);
				pwrGraph.showFrame(-1);
				refreshPwrPlot();
				markPwrPolesAndZeros();

				clearResults();
				applyPwrButton.setEnabled(true);
				compensateButton.setEnabled(true);

				// Set only on success; after a failure it keeps its earlier value, and that value
				// decides whether the design values below are refreshed.
				pwrComputed = true;
			} catch (Exception ex) {
/**
 Pop up an error message.
*/
				IconLoader.showMessage(this,ex.getMessage());
			}

			if (pwrComputed) {
				updateDesignValues();
			}
		} else if (e.getSource() == modeBox) {

			// Switches the settings panel and resets the stage to unity; pwrComputed and the
			// enabled buttons are not changed here.
			updateModeFields();
/**
 Cleanup the previous power stage response.
*/
			Arrays.fill(responses,new Complex(1,0));
			refreshPwrPlot();
			clearResults();
		}

		else if (e.getSource() == applyPwrButton) {

			// A parse failure here is not caught locally, so it aborts the whole apply through the
			// outer handler. For the four paired fields a failure stores −1. Example: "50" becomes
			// 0.05.
			try {
				pwrParams.senseResistance =
					0.001 * Units.parseValue(pwmRsField.getText());

				try {
					pwrParams.gain =
						Units.parseValue(pwmAsField.getText());
				} catch (NumberFormatException e0) {
					pwrParams.gain = -1;
				}
				try {
					pwrParams.transconductance =
						Units.parseValue(pwmGmField.getText());
				} catch (NumberFormatException e0) {
					pwrParams.transconductance = -1;
				}
				try {
					pwrParams.slopeCompensation =
						0.01 * Units.parseValue(slopeCompField.getText());
				} catch (NumberFormatException e0) {
					pwrParams.slopeCompensation = -1;
				}
				try {
					pwrParams.slopeVoltage =
						Units.parseValue(slopeVslField.getText());
				} catch (NumberFormatException e0) {
					pwrParams.slopeVoltage = -1;
				}

/**
 Only one value of each pair is passed on; the other one is derived.
*/
				if (pwrParams.transconductance > 0 && pwrParams.gain > 0) {
					// When both values of a pair are positive, gain and slope voltage are set to
					// −1, so transconductance and slope compensation take precedence.
					pwrParams.gain = -1;
				}
				if (pwrParams.slopeCompensation > 0 && pwrParams.slopeVoltage > 0) {
					pwrParams.slopeVoltage = -1;
				}

				// The returned settings replace pwrParams and are shown again by loadParams.
				pwrParams = converter.derive(pwrParams);

				double rampVoltage;
				try {
					rampVoltage =
						Units.parseValue(vrampField.getText());
				} catch (NumberFormatException e2) {
					// An unparseable ramp is passed on as −1.
					rampVoltage = -1;
				}
				converter.setRampVoltage(rampVoltage);

/**
 Load back
*/
				loadParams();

				// The stage is re-solved with the new settings, and old results are cleared
				// because they no longer match.
				responses = converter.solve(freqs,responses);
				refreshPwrPlot();
				markPwrPolesAndZeros();
				clearResults();
			} catch (CircuitException ex) {
				IconLoader.showMessage(this,ex.getMessage());
			} catch (NumberFormatException ex2) {
				IconLoader.showMessage(this,ex2.getMessage());
			}
		}

		else if (e.getSource() == errTypeBox) {
			// New schematic, schematic layer and field panel. With a designed stage, its fields
			// are prefilled and the chart returns to the stage-only plot; errComputed is reset.
			schematic =
				((CompensationType) errTypeBox.getSelectedItem())
					.createSchematic();
			errGraph.addLayer(schematic.getSchematicShapes());

			buildFieldPanel(schematic,errFields,errFieldsPanel,errDocListener);

			if (pwrComputed) {
				updateDesignValues();
				refreshPwrPlot();
				markPwrPolesAndZeros();
			}
			clearResults();
			bodeGraph.addLayer(schematic.getPlotShapes());

			errComputed = false;
		}
		else if ((e.getSource() == rBox) || (e.getSource() == cBox)) {
			// Re-picks part values from the newly chosen series and refreshes both graph labels;
			// the chart is not recomputed.
			schematic.updateValues(
				ESeries.getSeriesValues(rBox.getSelectedIndex()),
				ESeries.getSeriesValues(cBox.getSelectedIndex()));
			errGraph.appendToLayer(schematic.getParameters(),0);

			errGraph.repaint();
			bodeGraph.appendToLayer(schematic.getValueLabels(),0);
			bodeGraph.repaint();
		}

		else if (e.getSource() == compensateButton) {
			try {

				// Same write-back as the design handler, after which computeParts chooses parts
				// from the selected R and C series.
				ValueMap map = schematic.getState();

				for (ComponentBinding f : (ArrayList<ComponentBinding>)(errFields)) {

					if (f.component instanceof JTextField) {
						((PropertyItem) map.get(f.key)).value =
							((JTextField) f.component).getText();
					} else if (f.component instanceof JComboBox)
						((PropertyItem) map.get(f.key)).value =
							((JComboBox)(f.component)).getSelectedItem();
				}

				schematic.calculate(map);

				schematic.computeParts(
					ESeries.getSeriesValues(rBox.getSelectedIndex()),
					ESeries.getSeriesValues(cBox.getSelectedIndex()));

				errGraph.appendToLayer(schematic.getParameters(),0);
				errGraph.showFrame(-1);
				refreshErrPlot();

				bodeGraph.appendToLayer(schematic.getValueLabels(),0);
				bodeGraph.repaint();
				errComputed = true;
			} catch (CircuitException ex) {
				IconLoader.showMessage(this,ex.getMessage());
			} catch (NumberFormatException ex2) {
				IconLoader.showMessage(this,ex2.getMessage());
			} catch (IllegalArgumentException ex3) {
				IconLoader.showMessage(this,ex3.getMessage());
			}
		}

		else if (e.getSource() == applyErrButton) {
			// Redraws the combined plot and margins from the schematic's current state.
			refreshErrPlot();
		}
/**
 A drop-down property may preset other fields of the power stage.
*/
		else if (e.getSource() instanceof SizedComboBox) {
			// The box carries its property key in value. Matching text fields in the power-stage
			// list are preset from the converter's extra data. Combo boxes from either field panel
			// reach this branch, and the lookup always goes to converter.
			SizedComboBox cb = (SizedComboBox) e.getSource();
			Map extras = converter.getExtraData(
				cb.value,cb.getSelectedItem());
			if (extras != null)
			for (ComponentBinding f : (ArrayList<ComponentBinding>)(pwrFields)) {
				if (f.component instanceof JTextField) {
					Object v;
					if ((v=extras.get(f.key)) != null)
						((JTextField)(f.component)).setText(v.toString());
				}
			}
		}
		else if (e.getSource() == gainTotalCheck) {
			// The toggles change only visibility; no data is recomputed.
			chartPanel.setGainVisible(0,gainTotalCheck.isSelected());
		}
		else if (e.getSource() == phaseTotalCheck) {
			chartPanel.setPhaseVisible(0,phaseTotalCheck.isSelected());
		}
		else if (e.getSource() == gainPwrCheck) {
			chartPanel.setGainVisible(1,gainPwrCheck.isSelected());
		}
		else if (e.getSource() == phasePwrCheck) {
			chartPanel.setPhaseVisible(1,phasePwrCheck.isSelected());
		}
		else if (e.getSource() == gainErrAmpCheck) {
			chartPanel.setGainVisible(2,gainErrAmpCheck.isSelected());
		}
		else if (e.getSource() == phaseErrAmpCheck) {
			chartPanel.setPhaseVisible(2,phaseErrAmpCheck.isSelected());
		}

	}

	/**
	 * Builds the BOM description text: at most one line chosen by code, then the extras entries,
	 * one per line. Label and value are joined by ": " unless the label is empty. Codes 1–2 format
	 * a resistance, 4–6 a capacitance, 8–11 an inductance; other codes add no line.
	 */
	private static String describeIssues(Parameter issue) {
		StringBuilder sb = new StringBuilder();
		ArrayList<String[]> l = new ArrayList<String[]>();
		switch (issue.code) {
			case 1:
			case 2:
				l.add(new String[] {TheApp.translate("ICValExact"),Units.formatResistance(issue.secondaryValue)});
				break;
			case 4:
			case 6:
				l.add(new String[] {TheApp.translate("ICValExact"),Units.formatCapacitanceSpaced(issue.secondaryValue)});
				break;
			case 5:
				l.add(new String[] {TheApp.translate("ICValMin"),Units.formatCapacitanceSpaced(issue.secondaryValue)});
				break;
			case 8:
			case 11:
				l.add(new String[] {TheApp.translate("ICValExact"),Units.formatInductanceSpaced(issue.secondaryValue)});
				break;
			case 9:
				l.add(new String[] {TheApp.translate("ICValMin"),Units.formatInductanceSpaced(issue.secondaryValue)});
				break;
			case 10:
				l.add(new String[] {TheApp.translate("ICValMax"),Units.formatInductanceSpaced(issue.secondaryValue)});
				break;
			default: ;
		}
		// Extras are used only when they are an ArrayList, and each element is read as a String[].
		if (issue.extras != null && (issue.extras instanceof ArrayList))
			l.addAll((ArrayList)issue.extras);
		for (String[] t : l) {
			if (sb.length() != 0) {
				sb.append("\n");
			}
			sb.append((t)[0]);
			if ((t).length > 1) {
				if ((t)[0].length() > 0)
					sb.append(": ");
				sb.append((t)[1]);
			}
		}
		return sb.toString();
	}

/**
 Adjusts the chart split and fills the BOM tables on tab change
*/
	@Override
	public final void stateChanged(ChangeEvent e) {
		// The help tab pushes the divider to the bottom, hiding the chart. Other tabs restore a
		// half split when less than 50 pixels are left below the divider.
		Component tab = ((JTabbedPane) e.getSource()).getSelectedComponent();
		if (tab instanceof HelpPanel) {
			((JSplitPane)(chartPanel.getParent().getParent())).setDividerLocation(1.0);
		} else {
			JSplitPane sp = (JSplitPane) chartPanel.getParent().getParent();
			if (sp.getHeight() - sp.getDividerLocation() < 50)
			sp.setDividerLocation(0.5);
		}

		if (!(tab instanceof JScrollPane))
			return;

		Component cmp = ((JScrollPane)tab).getViewport().getView();
		if (cmp instanceof JTable) {

			String id = ((JTable)cmp).getName();
			// The table is rebuilt on every switch to it, and only once its model is computed.
			// Only parameters with a positive code get a row.
			if (pwrComputed && "PWR".equals(id)) {
				DefaultTableModel tm = (DefaultTableModel)pwrBomTable.getModel();
				tm.setRowCount(0);
				for (Parameter p : (ArrayList<Parameter>)converter.getParameters()) if (p.isPositiveCode()) {
					tm.addRow(new Object[] {p.name,p.formatRawValue(),describeIssues(p)});
				}
			} else if (errComputed && "ERR".equals(id)) {
				DefaultTableModel tm = (DefaultTableModel)errBomTable.getModel();
				tm.setRowCount(0);
				for (Parameter p : (ArrayList<Parameter>)schematic.getParameters()) if (p.isPositiveCode()) {
					tm.addRow(new Object[] {p.name,p.formatRawValue(),describeIssues(p)});
				}
			}
		}
	}

/**
 Editing one field of a pair clears the other one.
*/
	private void syncSlopeFields(Document d) {
		// Typing into one field of a pair blanks its partner. listening is cleared around that
		// setText so blanking the partner does not in turn clear the field being edited.
		if (!listening)
			return;
		if (d == pwmAsField.getDocument()) {
			listening = false;
			pwmGmField.setText("");
			listening = true;
		} else if (d == pwmGmField.getDocument()) {
			listening = false;
			pwmAsField.setText("");
			listening = true;
		} else if (d == slopeCompField.getDocument()) {
			listening = false;
			slopeVslField.setText("");
			listening = true;
		} else if (d == slopeVslField.getDocument()) {
			listening = false;
			slopeCompField.setText("");
			listening = true;
		}
	}

	/**
	 * Insertions and removals both count as editing the field.
	 */
	@Override
	public final void insertUpdate(DocumentEvent event) {
		syncSlopeFields(event.getDocument());
	}

	@Override
	public final void removeUpdate(DocumentEvent event) {
		syncSlopeFields(event.getDocument());
	}

	/**
	 * Plain text fields report only text changes, which arrive as inserts and removes.
	 */
	@Override
	public final void changedUpdate(DocumentEvent event) {
	}

}
